/*
 * Draws a thin progress bar in two layers: a rounded track across the full width and, when the
 * current value is positive, a rounded fill whose length is the current value's share of the next
 * level. computeLayout caches the fill end and recomputes it on the first draw after either setter
 * clears layoutDirty.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class HulkLevelProgressView extends View {

    private float strokeWidth;
    private float progressY;
    private Paint progressPaint;
    private Paint trackPaint;
    private float progressX;
    private int currentValue;
    private int nextLevel;
    private boolean layoutDirty;

    public HulkLevelProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HulkLevelProgressView);
        // Attribute 0 is the current value (default 80) and attribute 1 is the next-level value
        // (default 100).
        currentValue = a.getInteger(0, 80);
        nextLevel = a.getInteger(1, 100);
        initPaints();
        a.recycle();
    }

    private void computeLayout() {
        if (!layoutDirty) {
            // The bar's centerline sits 3 dp plus one stroke width below the top, inside the 23 dp
            // height that onMeasure forces.
            progressY = DataUtils.dpToPx(getContext(), 3) + strokeWidth;
            // Values above nextLevel are clamped to a full bar. Example: current 80, next 100 and
            // width 200 px give progressX = 160 px.
            progressX = (1f * Math.min(currentValue, nextLevel) / nextLevel) * getWidth();
            // The fill runs from half a stroke to progressX minus half a stroke. This floor of 1.1
            // strokes keeps that segment at least a tenth of a stroke long, so even a tiny value
            // draws as a round dot.
            progressX = (float) Math.max(progressX, strokeWidth * 1.1);
            layoutDirty = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 23), MeasureSpec.EXACTLY);
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(),
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(),
                        MeasureSpec.getSize(heightMeasureSpec)));
    }

    private void initPaints() {
        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.hulk_home_font_green));
        progressPaint.setAntiAlias(true);
        strokeWidth = DataUtils.dpToPx(getContext(), 10);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint = new Paint(progressPaint);
        trackPaint.setColor(getResources().getColor(R.color.divider_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeLayout();
        canvas.drawLine(strokeWidth / 2, progressY, getWidth() - strokeWidth / 2, progressY, trackPaint);
        if (currentValue > 0) {
            canvas.drawLine(strokeWidth / 2, progressY, progressX - strokeWidth / 2, progressY, progressPaint);
        }
    }

    public void setHpvExCurr(int value) {
        currentValue = value;
        layoutDirty = false;
        postInvalidate();
    }

    public void setHpvExNextLevel(int value) {
        nextLevel = value;
        layoutDirty = false;
        postInvalidate();
    }
}

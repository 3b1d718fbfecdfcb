/*
 * Fixed-size gauge drawing a 260-degree ring open at the bottom: a wide outer track, a narrower
 * inner track and a progress arc whose length is energyValue as a fraction of maxValue, with
 * minValue and maxValue printed at the two bottom corners. The setters store values, update the
 * ratio and post a redraw; onDraw recomputes all geometry from the view size on every pass.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class HulkCircleView extends View {

    private Paint arcPaint;
    private Paint innerArcPaint;
    private Paint outerArcPaint;

    private float ringWidth;

    private Paint textPaint;

    private int arcInset;

    private int minValue;

    private int maxValue;

    private float energyRatio;

    private float progressSweep;

    private int energyValue;

    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private float startAngle;
    private float sweepAngle;

    public HulkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    /**
     * Both specs are built EXACTLY and the parent's specs are never consulted, so the view
     * measures 250dp by 225dp unless its suggested minimum is larger.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredHeight = View.MeasureSpec.makeMeasureSpec(
                (int) DataUtils.dpToPx(getContext(), 225), MeasureSpec.EXACTLY);
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                (int) DataUtils.dpToPx(getContext(), 250), MeasureSpec.EXACTLY);

        int width = Math.max(getSuggestedMinimumWidth(),
                getDefaultSize(getSuggestedMinimumWidth(), desiredWidth));
        int height = Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(desiredHeight));
        setMeasuredDimension(width, height);
    }

    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setColor(getResources().getColor(R.color.hulk_risk_low));
        arcPaint.setAntiAlias(true);
        // ringWidth matches the outer track's 27dp stroke and keeps that stroke inside the view;
        // the inner track and progress use 20dp with round ends.
        ringWidth = DataUtils.dpToPx(getContext(), 27);
        arcPaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 20));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStyle(Paint.Style.STROKE);

        innerArcPaint = new Paint(arcPaint);
        innerArcPaint.setColor(getResources().getColor(R.color.hulk_home_circle_bg_1));

        outerArcPaint = new Paint(innerArcPaint);
        outerArcPaint.setColor(getResources().getColor(R.color.hulk_home_circle_bg_2));
        outerArcPaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 27));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.hulk_home_font_green));
        textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Diameter is 225dp less half the ring width, centred horizontally, with the top half a
        // ring width down so the upper half of the 27dp stroke stays inside the view.
        float circleHeight = getCircleHeight() - ringWidth / 2;
        float outerLeft = (getWidth() - circleHeight) / 2;
        float outerTop = ringWidth / 2;

        float dx = DataUtils.dpToPx(getContext(), 7);
        float innerLeft = outerLeft + dx / 2;
        float innerTop = outerTop + dx / 2;

        outerRect.set(outerLeft, outerTop, outerLeft + circleHeight, outerTop + circleHeight);
        innerRect.set(innerLeft, innerTop, innerLeft + circleHeight - dx, innerTop + circleHeight - dx);

        // Angles run clockwise from 3 o'clock, so starting at 140 degrees and sweeping 260 leaves
        // a 100-degree gap centred on the bottom.
        startAngle = 90 + 50;
        sweepAngle = 360 - (50 * 2);
        arcInset = 2;
        progressSweep = energyRatio * sweepAngle;

        canvas.drawArc(outerRect, startAngle, sweepAngle, false, outerArcPaint);
        // Inner arcs are trimmed by arcInset degrees at each end: for energy 30 of 100,
        // progressSweep is 78 degrees and 74 are drawn.
        canvas.drawArc(innerRect, startAngle + arcInset, sweepAngle - arcInset * 2, false, innerArcPaint);
        // No progress arc is drawn at zero or below, even though energyRatio is clamped to at
        // least 0.02.
        if (energyValue > 0) {
            canvas.drawArc(innerRect, startAngle + arcInset, progressSweep - arcInset * 2, false, arcPaint);
        }

        // draw min value and max value
        float minLeftOffset = DataUtils.dpToPx(getContext(), 45);

        String minValueStr = String.valueOf(minValue);
        float minTextWidth = textPaint.measureText(minValueStr);
        // Each value is centred 45dp in from its side, with its baseline 10dp above the bottom.
        float minLeft = minLeftOffset - minTextWidth / 2;

        String maxValueStr = String.valueOf(maxValue);
        float maxTextWidth = textPaint.measureText(maxValueStr);
        float maxLeft = getWidth() - minLeftOffset - maxTextWidth / 2;

        float bottom = getHeight() - DataUtils.dpToPx(getContext(), 10);

        canvas.drawText(minValueStr, minLeft, bottom, textPaint);
        canvas.drawText(maxValueStr, maxLeft, bottom, textPaint);
    }

    private float getCircleHeight() {
        return DataUtils.dpToPx(getContext(), 225);
    }

    public void setMaxValue(int max) {
        this.maxValue = max;
        // The ratio is clamped to 0.02..1, so a small value still shows a stub: 1 of 100 gives
        // 0.01, raised to 0.02, a 5.2-degree sweep before the end trims.
        energyRatio = Math.min(1, Math.max(energyValue * 1.0f / maxValue, 0.02f));
        postInvalidate();
    }

    public void setMinValue(int min) {
        this.minValue = min;
        postInvalidate();
    }

    public void setEnergyValue(int value) {
        this.energyValue = value;
        // Same clamp as setMaxValue, so the two setters can be called in either order.
        energyRatio = Math.min(1, Math.max(value * 1.0f / maxValue, 0.02f));
        postInvalidate();
    }


}

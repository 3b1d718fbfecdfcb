/*
 * Draws one summary row: a title at the left, the value as "N%" at the right, and below them a
 * full-width divider with a coloured bar over it whose length is the value's share of the width.
 * The title and bar colour come from XML attributes, and setTitle and setValue change the data,
 * clear the cached layout and post a redraw. The height is fixed at 23 units.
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

/**
 * 小结单项视图
 */
public class MonthReportItemView extends View {

    private int value;
    private String title, valueText;

    private Paint labelPaint;
    private Paint dividerPaint;
    private Paint barPaint;

    private float strokeWidth;
    private float baselineY;
    private float barY;
    private float barLength;
    /**
     * Read from the second attribute of the WeekReportItem styleable, defaulting to
     * font_common_red; it must be set before initPaints, which copies it into barPaint.
     */
    private int barColor;

    /**
     * Cleared by the setters only; a width change alone does not recompute barLength.
     */
    private boolean layoutDone;

    public MonthReportItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WeekReportItem);
        title = typedArray.getString(0);
        barColor = typedArray.getColor(1, getResources().getColor(R.color.font_common_red));
        initPaints();
        // value is still 0 here, so the row shows "0%" until setValue is called.
        valueText = String.format("%d%%", value);
        typedArray.recycle();
    }

    private void updateLayout() {
        if (layoutDone) {
            return;
        }
        baselineY = DataUtils.dpToPx(getContext(), 14);
        barY = baselineY + DataUtils.dpToPx(getContext(), 3) + strokeWidth;
        // The bar covers value percent of the width, e.g. 40 on a 500 wide view gives 200.
        barLength = value * 1.0f / 100 * getWidth();

        layoutDone = true;
    }

    public void setTitle(String title) {
        this.title = title;
        layoutDone = false;
        postInvalidate();
    }

    public void setValue(int value) {
        this.value = value;
        valueText = String.format("%d%%", value);
        layoutDone = false;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        // The parent's height spec is replaced by an exact 23 units, so layout parameters cannot
        // change the height beyond the suggested minimum.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 23), MeasureSpec.EXACTLY);
        int height = Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    private void initPaints() {
        labelPaint = new Paint();
        labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s4));
        labelPaint.setColor(getResources().getColor(R.color.font_common_black5));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(labelPaint);
        }

        barPaint = new Paint();
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        strokeWidth = DataUtils.dpToPx(getContext(), 4);
        // Stroke width and round caps are shared with dividerPaint, which is copied from this
        // paint and only recoloured.
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);

        dividerPaint = new Paint(barPaint);
        dividerPaint.setColor(getResources().getColor(R.color.divider_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateLayout();

        // 绘制标题
        canvas.drawText(title, 0, baselineY, labelPaint);

        // 百分比文本
        canvas.drawText(valueText, getWidth()
                        - labelPaint.measureText(valueText),
                baselineY, labelPaint);

        // 绘制横线分隔线
        canvas.drawLine(strokeWidth / 2, barY,
                getWidth() - strokeWidth / 2, barY, dividerPaint);

        // 绘制对应的百分比柱线，如果是0不绘制
        if (value > 0) {
            // Endpoints are inset by half the stroke so the round caps end at 0 and barLength; for
            // 0 the end would fall left of the start, so the guard keeps a capped stub off the
            // divider.
            canvas.drawLine(strokeWidth / 2, barY,
                    barLength - strokeWidth / 2, barY, barPaint);
        }
    }
}

/*
 * Draws seven vertical bars scaled against the largest value plus 5, a dashed reference line at 20
 * with its label, solid left and bottom axes, and day names under each bar. setValueData sets the
 * data and the scale, then requests a redraw. onDraw runs updateLayout, which computes positions
 * from the view width only on the first draw, and then drawChart. valueToY converts a value to a y
 * position, and both the reference line and the bars use it.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

/**
 * @Description: 周报柱状图
 * @Class: WeekReportRRViewV2
 */
public class WeekReportRRViewV2 extends View {

    private float originX;
    /**
     * One-pixel offset added only to the reference line; bars use valueToY directly.
     */
    private float topY;
    private float viewWidth;
    private float chartHeight;

    private Paint valuePaint;
    private Paint secondaryTextPaint;
    private Paint barPaint;
    private Paint gridPaint;
    private Paint axisPaint;
    private Paint dayPaint;

    private String[] weekDayNames;

    private int[] values;
    /**
     * Each instance has its own scale, which its setValueData call sets.
     */
    private int maxValue = 60;

    private float columnWidth;
    private float columnGap;
    private float leftPadding;
    private float rightPadding;
    private float labelGap;
    /**
     * After the first draw, layout is never recomputed, so later width changes keep the first
     * column positions.
     */
    private boolean initialized;

    public WeekReportRRViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    private void updateLayout() {
        if (initialized) {
            return;
        }

        originX = 0;
        topY = 1;
        // Read here rather than in the constructor because getWidth() is set only once the view
        // has been laid out; onDraw calls this first.
        viewWidth = getWidth();
        chartHeight = DataUtils.dpToPx(getContext(), 150);
        leftPadding = originX + DataUtils.dpToPx(getContext(), 30);
        rightPadding = originX + DataUtils.dpToPx(getContext(), 5);
        columnWidth = DataUtils.dpToPx(getContext(), 25);
        // The space left after both paddings and seven columns is shared by six gaps; with width
        // 700, paddings 60 and 10 and columns 50, the gap is (700 - 60 - 10 - 350) / 6 ≈ 46.7, and
        // the last bar ends at the right padding.
        columnGap = (viewWidth - leftPadding - rightPadding - 7 * columnWidth) / 6;
        labelGap = DataUtils.dpToPx(getContext(), 5);
        initialized = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for exact and at-most specs, so a wrap_content
        // height fills what the parent offers. Day names below the 150dp plot show only if that
        // height exceeds it.
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec))
        );
    }

    private void initPaints() {
        if (isInEditMode()) {
            weekDayNames = new String[]{"1","2","3","4","5","6","7"};
        } else {
            weekDayNames = getResources().getStringArray(R.array.day_of_week);
        }

        valuePaint = new Paint();
        valuePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        valuePaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(valuePaint);
        }

        secondaryTextPaint = new Paint(valuePaint);
        secondaryTextPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        secondaryTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));



        dayPaint = new Paint();
        dayPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
        dayPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(dayPaint);
        }

        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_line));
        gridPaint.setAntiAlias(true);
        // Grid lines use 10px dashes with 10px gaps; axisPaint copies this paint and clears the
        // effect so the axes are solid.
        gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

        axisPaint = new Paint(gridPaint);
        axisPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        axisPaint.setPathEffect(null);
    }

    public void setValueData(int[] values) {
        this.values = values;

        // Starting at 0 keeps the scale positive for negative values. {12, 30, 8} gives maxValue
        // 35, an empty array gives 5, and until this runs the scale is 60.
        int max = 0;
        for (int value : this.values) {
            max = Math.max(max, value);
        }
        maxValue = max + 5;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateLayout();
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        // 左侧标签和网格
        canvas.drawLine(originX, 0, originX, chartHeight, axisPaint);

        // A single reference level at 20.
        int[] levels = new int[]{20};
        Paint.FontMetrics fontMetrics = valuePaint.getFontMetrics();
        // Font top is negative, so subtracting top+bottom lowers the baseline and the label sits
        // just below the reference line, then 1dp lower.
        float dateOffset = fontMetrics.bottom + fontMetrics.top;
        float textOffset = DataUtils.dpToPx(getContext(), 1);

        for (int i = 0; i < levels.length; i++) {
            // If maxValue is below 20, valueToY clamps and the reference line is drawn at topY.
            float y = topY + valueToY(levels[i]);
            canvas.drawLine(originX, y, originX + viewWidth, y, gridPaint);

            String label = String.valueOf(levels[i]);
            // valuePaint is right-aligned, so anchoring at labelGap plus the text width puts the
            // label's left edge at labelGap.
            canvas.drawText(label, originX + labelGap + valuePaint.measureText(label), y - dateOffset + textOffset, valuePaint);
        }

        canvas.drawLine(originX, chartHeight, originX + viewWidth, chartHeight, axisPaint);

        // 本周柱状图
        for (int i = 0; i < 7; i++) {
            // 星期
            float x = leftPadding + i * columnWidth + i * columnGap;
            float dateWidth = dayPaint.measureText(weekDayNames[i]);
            // dayPaint uses default left alignment, so the name is centred on the column by hand.
            float dateLeft = x + columnWidth / 2 - dateWidth / 2;
            float dateTop = chartHeight + dayPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2);
            canvas.drawText(weekDayNames[i], dateLeft, dateTop, dayPaint);

            // 柱子
            if (values != null && i<values.length &&  values[i] > 0) {
                // Bar runs from its value's y down to the bottom axis at chartHeight.
                canvas.drawRect(
                        x, valueToY(values[i]),
                        x + columnWidth, chartHeight,
                        barPaint);
            }
        }
    }

    private float valueToY(int value) {
        value = Math.max(0, Math.min(maxValue, value));
        // Linear map from 0 at the bottom to maxValue at the top; with chartHeight 300 and
        // maxValue 35, value 30 gives 300 - 30*300/35 ≈ 42.9.
        return chartHeight - (value - 0) * chartHeight / (maxValue - 0);
    }
}

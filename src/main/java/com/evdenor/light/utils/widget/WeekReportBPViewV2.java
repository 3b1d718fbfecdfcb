/*
 * Draws a seven-day blood pressure bar chart: per weekday, a high bar with a low bar painted over
 * it, both rising from the chart bottom, with dashed guide lines at 120 and 80 and weekday names
 * below. setValueData stores the array, rescales the y range to the week's highest bpHigh plus 30,
 * and invalidates. onDraw computes the layout on its first call, then drawChart maps every value
 * through valueToY.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;
import ralviza.WeekReportBP;

import com.evdenor.light.R;

public class WeekReportBPViewV2 extends View {
    /**
     * Each instance keeps its own scale, so setValueData on one view does not rescale the others.
     */
    private int maxValue = 180;
    private float originX;
    private float chartTop;
    private float viewWidth;
    private float chartHeight;
    private Paint axisTextPaint;
    private Paint weekdayPaint;
    private Paint gridPaint;
    private Paint highBarPaint;
    private Paint lowBarPaint;
    private Paint axisLinePaint;
    private Paint valueTextPaint;
    private WeekReportBP[] valueData;
    private String[] weekdayNames;
    private float columnWidth;
    private float columnSpacing;
    private float leftInset;
    private float rightInset;
    private float labelOffset;
    /**
     * Set by the first initLayout; the layout values stay fixed from then on.
     */
    private boolean layoutReady;

    public WeekReportBPViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    /**
     * Runs from onDraw because getWidth() is 0 before layout. Example: at 3px per dp and width
     * 1080, the insets are 90 and 15 and a column is 75, so spacing is (1080 - 90 - 15 - 525) / 6
     * = 75.
     */
    private void initLayout() {
        if (!layoutReady) {
            originX = 0f;

            chartTop = 1;
            viewWidth = getWidth();
            chartHeight = DataUtils.dpToPx(getContext(), 150);

            leftInset = originX + DataUtils.dpToPx(getContext(), 30.0f);
            rightInset = originX + DataUtils.dpToPx(getContext(), 5.0f);
            columnWidth = DataUtils.dpToPx(getContext(), 25.0f);
            columnSpacing = (viewWidth - leftInset - rightInset - 7 * columnWidth) / 6f;
            labelOffset = DataUtils.dpToPx(getContext(), 5.0f);

            layoutReady = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size, or the suggested minimum when unspecified, and never goes below the
        // suggested minimum.
        int width = Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        int height = Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    private void initPaints() {
        if (isInEditMode()) {
            // Placeholder names for the layout editor. drawChart reads indexes 0–6, so the
            // resource array needs at least seven entries.
            weekdayNames = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        } else {
            weekdayNames = getResources().getStringArray(R.array.day_of_week);
        }

        axisTextPaint = new Paint();
        axisTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        axisTextPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(axisTextPaint);
        }

        valueTextPaint = new Paint(axisTextPaint);
        valueTextPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        valueTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

        weekdayPaint = new Paint();
        weekdayPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
        weekdayPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(weekdayPaint);
        }

        highBarPaint = new Paint();
        highBarPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));

        lowBarPaint = new Paint(highBarPaint);
        lowBarPaint.setColor(getResources().getColor(R.color.week_report_detail_bp_low));

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_line));
        gridPaint.setAntiAlias(true);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));

        axisLinePaint = new Paint(gridPaint);
        axisLinePaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
        axisLinePaint.setPathEffect(null);
    }

    /**
     * Example: a highest bpHigh of 150 gives maxValue 180. If data is null, or every entry is null
     * or has bpHigh of 0 or less, maxValue keeps its previous value (180 at first); null data also
     * clears the bars.
     */
    public void setValueData(WeekReportBP[] data) {
        int max = 0;
        this.valueData = data;
        if (this.valueData != null) {
            for (WeekReportBP day : this.valueData) {
                if (day != null) {
                    max = Math.max(max, day.bpHigh);
                }
            }
            // Leave some headroom above the highest bar
            if (max > 0) {
                max += 30;
                maxValue = max;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initLayout();
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        canvas.drawLine(originX, 0, originX, chartHeight, axisLinePaint);

        int[] yLevels = new int[]{120, 80};
        Paint.FontMetrics fm = axisTextPaint.getFontMetrics();
        // This is bottom + top of the font, used as a label offset rather than a height.
        float fontHeight = fm.bottom + fm.top;
        float delta = DataUtils.dpToPx(getContext(), 1);

        for (int i = 0; i < yLevels.length; i++) {
            // Guide lines add chartTop (1px) to valueToY; the bars do not.
            float y = chartTop + valueToY(yLevels[i]);
            canvas.drawLine(originX, y, viewWidth + originX, y, gridPaint);
            String label = String.valueOf(yLevels[i]);

            float labelWidth = axisTextPaint.measureText(label);
            // The label is right-aligned, so it ends at labelOffset plus its own width from the
            // axis.
            canvas.drawText(label, originX + labelOffset + labelWidth, y - fontHeight + delta, axisTextPaint);
        }

        canvas.drawLine(originX, chartHeight, viewWidth + originX, chartHeight, axisLinePaint);
        for (int i = 0; i < 7; i++) {
            float left = leftInset + i * columnWidth;
            // Column i starts at leftInset + i * (columnWidth + columnSpacing).
            float left1 = i * columnSpacing + left;

            float weekWidth = weekdayPaint.measureText(weekdayNames[i]);
            // Centers the weekday name under its column, 2dp plus one text size below the bottom
            // line.
            float weekStartX = columnWidth / 2f + left1 - weekWidth / 2f;
            float weekEndY = chartHeight + weekdayPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2);
            canvas.drawText(weekdayNames[i], weekStartX, weekEndY, weekdayPaint);

            if (valueData != null && i < valueData.length) {
                // A null day maps to 0, which gives a zero-height bar at the chart bottom.
                float highY = valueToY(valueData[i] == null ? 0 : valueData[i].bpHigh);
                float lowY = valueToY(valueData[i] == null ? 0 : valueData[i].bpLow);
                canvas.drawRect(left1, highY, left1 + columnWidth, chartHeight, highBarPaint);
                // The low bar is painted over the high bar, so the high color shows only above
                // bpLow.
                canvas.drawRect(left1, lowY, left1 + columnWidth, chartHeight, lowBarPaint);
            }
        }
    }

    /**
     * Clamps to 0..maxValue and maps linearly, with 0 at chartHeight (bottom) and maxValue at 0
     * (top). With chartHeight 450 and maxValue 180, 120 gives 450 - 120 * 450 / 180 = 150.
     */
    private float valueToY(int value) {
        int clamped = Math.max(0, Math.min(maxValue, value));
        return chartHeight - (clamped + 0) * chartHeight / (maxValue + 0);
    }
}

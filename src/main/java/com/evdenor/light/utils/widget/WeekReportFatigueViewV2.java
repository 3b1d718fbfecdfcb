/*
 * Draws a seven-day stacked bar chart of fatigue levels. Each weekday's column stacks levels 4, 3,
 * 2 and 1 upward, each in its own color, on a 0–1 scale. Guide lines every 0.2 are labeled in
 * percent. setValueData stores the array and invalidates; onDraw computes the layout on its first
 * call, then drawChart turns running level sums into y positions through valueToY.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class WeekReportFatigueViewV2 extends View {
    private String[] weekdayNames;
    /**
     * One row per weekday holding fractions indexed 1–4 by level; index 0 is not read, so each row
     * needs at least five entries.
     */
    private float[][] levelData;
    private boolean layoutReady;
    private float originX;
    private float chartTop;
    private float viewWidth;
    private float chartHeight;
    private float leftInset;
    private float rightInset;
    private float columnWidth;
    private float columnSpacing;
    private float labelOffset;
    private Paint axisTextPaint;
    private Paint valueTextPaint;
    private Paint weekdayPaint;
    /**
     * Index 0 stays null; only levels 1–4 get a color, matching the indexes drawChart reads.
     */
    private Paint[] levelPaints;
    private Paint gridPaint;
    private Paint axisLinePaint;

    public WeekReportFatigueViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    /**
     * Computed once on the first draw, when the width is known: 30dp left and 5dp right insets
     * around seven 25dp columns separated by six equal gaps.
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
        int width = Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        int height = Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    private void initPaints() {
        // Placeholder names for the layout editor; drawChart reads indexes 0–6, so the resource
        // array needs at least seven entries.
        if (isInEditMode()) {
            weekdayNames = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        } else {
            weekdayNames = getResources().getStringArray(R.array.day_of_week);
        }

        axisTextPaint = new Paint();
        axisTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        axisTextPaint.setColor(getResources().getColor(R.color.week_report_detail_fatigue_main));
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        axisTextPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(axisTextPaint);
        }

        valueTextPaint = new Paint(axisTextPaint);
        valueTextPaint.setColor(getResources().getColor(R.color.week_report_detail_fatigue_main));
        valueTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

        weekdayPaint = new Paint();
        weekdayPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
        weekdayPaint.setColor(getResources().getColor(R.color.week_report_detail_fatigue_main));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(weekdayPaint);
        }

        levelPaints = new Paint[5];
        levelPaints[1] = new Paint();
        levelPaints[1].setColor(getResources().getColor(R.color.week_report_detail_fatigue_1));

        levelPaints[2] = new Paint();
        levelPaints[2].setColor(getResources().getColor(R.color.week_report_detail_fatigue_2));

        levelPaints[3] = new Paint();
        levelPaints[3].setColor(getResources().getColor(R.color.week_report_detail_fatigue_3));

        levelPaints[4] = new Paint();
        levelPaints[4].setColor(getResources().getColor(R.color.week_report_detail_fatigue_4));

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_fatigue_back_line));
        gridPaint.setAntiAlias(true);

        axisLinePaint = new Paint(gridPaint);
        axisLinePaint.setColor(getResources().getColor(R.color.week_report_detail_fatigue_bottom_line));
        axisLinePaint.setPathEffect(null);
    }

    /**
     * The array is neither checked nor copied and is read on every draw; null clears the bars.
     */
    public void setValueData(float[][] data) {
        this.levelData = data;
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

        float[] yLevels = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1f};
        // Labels pair with yLevels by index; the top line at 1.0 shows the unit instead of 100.
        String[] yLabels = {"20", "40", "60", "80", "(%)"};
        Paint.FontMetrics fm = axisTextPaint.getFontMetrics();
        // This is bottom + top of the font, used as a label offset rather than a height.
        float fontHeight = fm.bottom + fm.top;
        float delta = DataUtils.dpToPx(getContext(), 1);

        for (int i = 0; i < yLevels.length; i++) {
            float y = chartTop + valueToY(yLevels[i]);
            canvas.drawLine(originX, y, viewWidth + originX, y, gridPaint);
            String label = String.valueOf(yLabels[i]);

            float labelWidth = axisTextPaint.measureText(label);
            canvas.drawText(label, labelOffset + originX + labelWidth, y - fontHeight + delta, axisTextPaint);
        }

        canvas.drawLine(originX, chartHeight, originX + viewWidth, chartHeight, axisLinePaint);
        for (int i = 0; i < 7; i++) {
            // Column i starts at leftInset + i * (columnWidth + columnSpacing), spreading seven
            // columns across the width.
            float left = leftInset + i * columnWidth;
            float left1 = left + i * columnSpacing;

            float weekWidth = weekdayPaint.measureText(weekdayNames[i]);
            float weekStartX = left1 + columnWidth / 2f - weekWidth / 2f;
            float weekEndY = chartHeight + weekdayPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2);
            canvas.drawText(weekdayNames[i], weekStartX, weekEndY, weekdayPaint);

            if (levelData != null && i < levelData.length) {
                // Stack the fatigue levels from 4 down to 1, bottom up
                float startY = chartHeight;
                float level = 0;
                // Example: a row {_, 0.1, 0.2, 0.3, 0.4} stacks level 4 from 0 to 0.4, level 3 to
                // 0.7, level 2 to 0.9 and level 1 to 1.0. Sums above 1 are clamped by valueToY, so
                // bands beyond that point get zero height.
                for (int j = 4; j >= 1; j--) {
                    level = level + levelData[i][j];
                    float endY = valueToY(level);
                    canvas.drawRect(left1,
                            endY,
                            left1 + columnWidth,
                            startY, levelPaints[j]);
                    // The next band starts where this one ended.
                    startY = endY;
                }
            }
        }
    }

    /**
     * Clamps to 0..1 and maps linearly, with 0 at chartHeight (bottom) and 1 at 0 (top). With
     * chartHeight 450, 0.4 gives 450 - 0.4 * 450 = 270.
     */
    private float valueToY(float value) {
        float numberHeight = 1f - 0f;
        value = Math.max(0f, Math.min(1f, value));
        float position = chartHeight - (value - 0) * chartHeight / numberHeight;
        return position;
    }
}

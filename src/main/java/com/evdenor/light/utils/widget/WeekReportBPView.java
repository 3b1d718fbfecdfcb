/*
 * Draws a 24-hour blood pressure chart with gray reference bands, ticks from 20 to 180, and a high
 * and a low marker for each hour that has data. Markers are joined hour to hour and have range
 * bars above and below. setValueData rotates the 24 hourly entries by 12 and invalidates.
 * onMeasure fixes the height and builds the band paths from the width, and onDraw rebuilds the
 * point lists on every pass. Horizontal drags pick the nearest hour column, store it in
 * selectedIndex and redraw, which adds a dashed marker and a high/low readout. onMeasure must run
 * before drawing, since scale, chartTop and both band paths are set only there.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.DataUtils;
import ralviza.WeekReportBPStats;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.List;

public class WeekReportBPView extends View {

    /**
     * -1 means no hour is selected; otherwise a chart column 0–23, set by horizontal drags and
     * cleared by setValueData.
     */
    private int selectedIndex = -1;
    /**
     * 24 entries in chart order after the 12-hour rotation in setValueData; null until the first
     * non-empty call.
     */
    private WeekReportBPStats[] valueData;
    /**
     * Horizontal step between hourly points, so point i sits at leftMargin + i * columnWidth.
     */
    private float columnWidth;
    private float leftMargin;
    private float chartHeight;
    private float chartWidth;
    private float offsetX;
    private Drawable highPointDrawable;
    private Drawable lowPointDrawable;
    /**
     * Intrinsic width of the high marker drawable, used as the side of both marker squares.
     */
    private int pointSize;

    /**
     * Line height of highValuePaint, also used as the baseline y of the selection readout.
     */
    private float textHeight;
    private float labelGap;
    private float labelHeight;

    private Paint timeLabelPaint;
    private Paint unitTextPaint;
    private Paint leftLabelPaint;
    private Paint lowValuePaint;
    private Paint highValuePaint;
    private Paint timeTextPaint;
    private float downX;
    private float downY;
    /**
     * Pixels per value unit, chartHeight / 160, so the value span 20..180 fills the chart height.
     */
    private float scale;
    private Paint bottomLinePaint;
    private Paint lowLineDashPaint2;
    private Paint lowLineDashPaint;
    private Paint highLineDashPaint;
    private float chartTop;
    private Paint lowCurvePaint;
    private Paint highCurvePaint;
    /**
     * Refilled by drawContent on every pass; all four lists gain one entry together per plotted
     * hour, so their indexes line up.
     */
    private List<Point> highPoints = new ArrayList<>();
    private List<Point> pulsePoints = new ArrayList<>();
    private List<Point> lowPoints = new ArrayList<>();
    private List<Point> lowBottomPoints = new ArrayList<>();

    private Paint gridPaint;
    private Paint areaPaint;
    private Path upperAreaPath;
    private Path lowerAreaPath;

    public WeekReportBPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetricsInt fm = highValuePaint.getFontMetricsInt();
        textHeight = fm.bottom - fm.top;

        offsetX = 0f;

        float margin = DataUtils.dpToPx(getContext(), 8f);
        Paint.FontMetrics fm2 = unitTextPaint.getFontMetrics();
        float unitHeight = fm2.bottom - fm2.top;

        Paint.FontMetrics fa = leftLabelPaint.getFontMetrics();
        labelHeight = fa.bottom - fa.top;

        // The chart area starts below an 8dp margin plus room for a unit line and a readout line,
        // plus another 2.5dp.
        chartTop = margin + (unitHeight + textHeight) + DataUtils.dpToPx(getContext(), 2.5f);
        labelGap = DataUtils.dpToPx(getContext(), 15f);

        chartHeight = DataUtils.dpToPx(getContext(), 174f);
        // The height comes from the content alone and ignores heightMeasureSpec: top area, 174dp
        // chart, 15dp gap and the time label row.
        float measuredHeight = chartTop + chartHeight + labelGap + labelHeight;

        leftMargin = DataUtils.dpToPx(getContext(), 29f);

        // The width is whatever super.onMeasure chose, and all of it is used as chartWidth.
        int measuredWidth = getMeasuredWidth();
        chartWidth = measuredWidth;

        // If chartHeight is 522px, scale is 3.2625, so value 120 sits (120 - 20) * 3.2625 =
        // 326.25px above the chart bottom.
        scale = chartHeight / 160f;
        // 24 equal columns between leftMargin and the right edge; hourly points use columns 0–23,
        // while the band paths reach column 24.
        columnWidth = (chartWidth - leftMargin) / 24f;

        // Shaded reference band for the systolic range over the day
        upperAreaPath = new Path();
        // Offsets count up from the chart bottom, which is value 20, so 118 * scale sits at value
        // 138. The band uses the columnWidth set just above, the width between leftMargin and the
        // right edge. drawContent sets columnWidth to this same value.
        upperAreaPath.moveTo(leftMargin, chartTop + chartHeight - 118 * scale);
        // From column 0 to 9 this band covers values 108 to 138; between columns 14 and 16 it
        // drops to 84 to 114, and it is back up by column 21.
        upperAreaPath.lineTo(leftMargin + 9 * columnWidth, chartTop + chartHeight - 118 * scale);
        upperAreaPath.lineTo(leftMargin + 14 * columnWidth, chartTop + chartHeight - 94 * scale);
        upperAreaPath.lineTo(leftMargin + 16 * columnWidth, chartTop + chartHeight - 94 * scale);
        upperAreaPath.lineTo(leftMargin + 21 * columnWidth, chartTop + chartHeight - 118 * scale);
        upperAreaPath.lineTo(leftMargin + 24 * columnWidth, chartTop + chartHeight - 118 * scale);
        upperAreaPath.lineTo(leftMargin + 24 * columnWidth, chartTop + chartHeight - 88 * scale);
        upperAreaPath.lineTo(leftMargin + 21 * columnWidth, chartTop + chartHeight - 88 * scale);
        upperAreaPath.lineTo(leftMargin + 16 * columnWidth, chartTop + chartHeight - 64 * scale);
        upperAreaPath.lineTo(leftMargin + 14 * columnWidth, chartTop + chartHeight - 64 * scale);
        upperAreaPath.lineTo(leftMargin + 9 * columnWidth, chartTop + chartHeight - 88 * scale);
        upperAreaPath.lineTo(leftMargin, chartTop + chartHeight - 88 * scale);
        upperAreaPath.close();

        // Shaded reference band for the diastolic range over the day
        lowerAreaPath = new Path();
        // The lower band spans values 70 to 90 at both ends and 54 to 74 between columns 14 and
        // 16.
        lowerAreaPath.moveTo(leftMargin, chartTop + chartHeight - 70 * scale);
        lowerAreaPath.lineTo(leftMargin + 9 * columnWidth, chartTop + chartHeight - 70 * scale);
        lowerAreaPath.lineTo(leftMargin + 14 * columnWidth, chartTop + chartHeight - 54 * scale);
        lowerAreaPath.lineTo(leftMargin + 16 * columnWidth, chartTop + chartHeight - 54 * scale);
        lowerAreaPath.lineTo(leftMargin + 21 * columnWidth, chartTop + chartHeight - 70 * scale);
        lowerAreaPath.lineTo(leftMargin + 24 * columnWidth, chartTop + chartHeight - 70 * scale);
        lowerAreaPath.lineTo(leftMargin + 24 * columnWidth, chartTop + chartHeight - 50 * scale);
        lowerAreaPath.lineTo(leftMargin + 21 * columnWidth, chartTop + chartHeight - 50 * scale);
        lowerAreaPath.lineTo(leftMargin + 16 * columnWidth, chartTop + chartHeight - 34 * scale);
        lowerAreaPath.lineTo(leftMargin + 14 * columnWidth, chartTop + chartHeight - 34 * scale);
        lowerAreaPath.lineTo(leftMargin + 9 * columnWidth, chartTop + chartHeight - 50 * scale);
        lowerAreaPath.lineTo(leftMargin, chartTop + chartHeight - 50 * scale);
        lowerAreaPath.close();

        setMeasuredDimension(measuredWidth, (int) measuredHeight);
    }

    /**
     * Builds every Paint and drawable once from resources. Paints made with new Paint(other) take
     * over size, color, alignment and font, then change only what differs.
     */
    private void initPaints() {
        highValuePaint = new Paint();
        highValuePaint.setTextSize(getResources().getDimension(R.dimen.size14));
        highValuePaint.setColor(getResources().getColor(R.color.week_report_detail_bp_high));
        highValuePaint.setTextAlign(Paint.Align.RIGHT);

        // Custom font loading is skipped in the layout editor.
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(highValuePaint);
        }

        // Copies the right alignment as well, which drawContent relies on when placing the low
        // readout.
        lowValuePaint = new Paint(highValuePaint);
        lowValuePaint.setColor(getResources().getColor(R.color.week_report_detail_bp_low));

        // Only used to measure text: it sizes the readout labels for the right-edge clamp and is
        // never drawn with.
        timeTextPaint = new Paint(highValuePaint);
        timeTextPaint.setColor(getResources().getColor(R.color.xinlv_view_time_color));
        timeTextPaint.setTextAlign(Paint.Align.LEFT);

        unitTextPaint = new Paint();
        unitTextPaint.setTextSize(getResources().getDimension(R.dimen.size12));
        unitTextPaint.setColor(getResources().getColor(R.color.week_report_detail_bp_init_color1));
        unitTextPaint.setTextAlign(Paint.Align.RIGHT);

        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(unitTextPaint);
        }

        leftLabelPaint = new Paint(unitTextPaint);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);

        timeLabelPaint = new Paint();
        timeLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_bp_init_color1));
        timeLabelPaint.setTextSize(getResources().getDimension(R.dimen.size10));
        timeLabelPaint.setFakeBoldText(true);

        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(timeLabelPaint);
        }

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_bp_line));
        gridPaint.setAntiAlias(true);

        bottomLinePaint = new Paint(gridPaint);
        bottomLinePaint.setColor(getResources().getColor(R.color.week_report_detail_bp_bottom_line));

        highLineDashPaint = new Paint(gridPaint);
        highLineDashPaint.setColor(getResources().getColor(R.color.week_report_detail_high_line));
        highLineDashPaint.setStyle(Paint.Style.STROKE);

        if (!isInEditMode()) {
            // Dash and gap are each 5 times the app density, with phase 3; in the editor no effect
            // is set, so these lines draw solid there.
            DashPathEffect effects = new DashPathEffect(new float[]{LightApplication.getInstance().getDensity() * 5, LightApplication.getInstance().getDensity() * 5}, 3);
            highLineDashPaint.setPathEffect(effects);
        }

        lowLineDashPaint = new Paint(highLineDashPaint);
        lowLineDashPaint.setColor(getResources().getColor(R.color.week_report_detail_low_line));

        // A separate paint with the same color and dash as lowLineDashPaint, used for the 65 line.
        lowLineDashPaint2 = new Paint(highLineDashPaint);
        lowLineDashPaint2.setColor(getResources().getColor(R.color.week_report_detail_low_line));

        lowCurvePaint = new Paint(gridPaint);
        lowCurvePaint.setColor(getResources().getColor(R.color.week_report_detail_bp_low));

        highCurvePaint = new Paint(gridPaint);
        highCurvePaint.setColor(getResources().getColor(R.color.week_report_detail_bp_high));

        highPointDrawable = getResources().getDrawable(R.drawable.ic_bp_high_point);
        lowPointDrawable = getResources().getDrawable(R.drawable.ic_bp_low_point);
        // Both markers are sized by the high drawable's width.
        pointSize = highPointDrawable.getIntrinsicWidth();

        areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(getResources().getColor(R.color.week_report_detail_bp_area));
        areaPaint.setAntiAlias(true);
    }

    /**
     * Null or empty input is ignored and the current chart stays. A non-empty array must hold at
     * least 24 entries, since indexes 0–23 are read; extra entries are dropped.
     */
    public void setValueData(final WeekReportBPStats[] data) {
        if (data != null && data.length > 0) {
            final WeekReportBPStats[] temp = new WeekReportBPStats[24];

            // Rotate by 12 hours so the chart runs from 12:00 to 12:00
            for (int i = 0; i < 24; i++) {
                // Entry 12 moves to slot 0 and entry 0 to slot 12. With hourly entries, slot 0 is
                // 12:00 and slot 12 is 00:00, matching the time labels.
                if (i >= 12) {
                    temp[i - 12] = data[i];
                } else {
                    temp[i + 12] = data[i];
                }
            }

            this.valueData = temp;
            // The old index could point at an empty hour in the new data, so it is cleared.
            this.selectedIndex = -1;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /**
     * Draws in layers: bands, grid and labels; then per hour the points and any selection readout;
     * then lines, range bars and markers. Each layer covers the earlier ones.
     */
    private void drawContent( Canvas canvas ) {
        highPoints.clear();
        pulsePoints.clear();
        lowPoints.clear();
        lowBottomPoints.clear();

        // Tick values from top to bottom. y = chartTop + (180 - v) * scale is the same mapping the
        // points use, since scale is chartHeight / 160.
        final int[] YStick = new int[]{180, 160, 140, 130, 98, 65, 33, 20};

        float targetX = 0f;
        float targetY = 0f;
        Paint.FontMetrics fm = unitTextPaint.getFontMetrics();
        // This is the font's bottom + top, used as a text offset rather than a height.
        float mainFontHeight = fm.bottom + fm.top;

        float distance = DataUtils.dpToPx(getContext(), 15);
        float delta = DataUtils.dpToPx(getContext(), 1);

        // The bands are painted first so the grid and curves lie on top of them.
        canvas.drawPath(upperAreaPath, areaPaint);
        canvas.drawPath(lowerAreaPath, areaPaint);

        for (int i = 0; i < YStick.length; i++) {
            targetX = offsetX + chartWidth;

            targetY = chartTop + (180 - YStick[i]) * scale;
            int yValue = YStick[i];
            // 140 gets the high dashed paint, 98 and 65 the low dashed paints, and the other ticks
            // solid grid lines.
            if (yValue == 140) {
                canvas.drawLine(offsetX, targetY, targetX, targetY, highLineDashPaint);
            } else if (yValue == 98) {
                canvas.drawLine(offsetX, targetY, targetX, targetY, lowLineDashPaint);
            } else if (yValue == 65) {
                canvas.drawLine(offsetX, targetY, targetX, targetY, lowLineDashPaint2);
            } else {
                canvas.drawLine(offsetX, targetY, targetX, targetY, gridPaint);
            }

            // unitTextPaint is right-aligned, so startX is where the label ends. It is the label's
            // width measured with gridPaint's text size, plus 15dp.
            float startX = offsetX + gridPaint.measureText(String.valueOf(YStick[i]))+ distance;
            canvas.drawText(String.valueOf(YStick[i]), startX, targetY - mainFontHeight + delta, unitTextPaint);
        }

        // After the loop targetY holds the y of the last tick, 20, which is the chart bottom; the
        // time labels below are placed from it too.
        canvas.drawLine(offsetX, chartTop, offsetX, targetY - mainFontHeight, bottomLinePaint);
        String unit = getResources().getString(R.string.ui_wr_bp_unit);

        Paint.FontMetrics fontMetrics = unitTextPaint.getFontMetrics();
        float unitWidth = unitTextPaint.measureText(unit);
        float unitHeight = chartTop + fontMetrics.bottom + fontMetrics.top;
        // Right-aligned, so the unit string ends at its own width from the left edge, just above
        // chartTop.
        canvas.drawText(unit, offsetX + unitWidth, unitHeight, unitTextPaint);

        float leftWidth = timeLabelPaint.measureText("12:00");

        // Time labels sit labelGap + labelHeight below the chart bottom. timeLabelPaint keeps the
        // default left alignment, so x is each label's left edge.
        canvas.drawText("12:00", offsetX + leftWidth, targetY + labelHeight + labelGap, timeLabelPaint);
        float rightX = offsetX + chartWidth + (leftWidth / 2);
        // With chartWidth equal to the view width, the computed x runs past the edge and is pulled
        // back so the label ends at getWidth().
        rightX = rightX + leftWidth > getWidth() ? getWidth() - leftWidth : rightX;
        canvas.drawText("12:00", rightX, targetY + labelHeight + labelGap, timeLabelPaint);
        // 00:00 is placed at column 12, where slot 12 (entry 0 before rotation) is plotted, plus
        // half the label width.
        canvas.drawText("00:00", offsetX + columnWidth * 12 + (leftWidth / 2), targetY + labelHeight + labelGap, timeLabelPaint);

        // Same formula as in onMeasure, so the points stay aligned with the band paths.
        columnWidth = (chartWidth - leftMargin) / 24f;
        for (int i = 0; i <= 23; i++) {
            // An hour is plotted only when its entry exists and both bpHigh and bpLow are above 0.
            // Skipped hours add no points, so the lines below join the nearest plotted hours
            // across the gap.
            if (valueData != null && valueData.length > i && valueData[i] != null && valueData[i].bpHigh > 0 && valueData[i].bpLow > 0) {
                // Example: with chartHeight 522 and scale 3.2625, bpHigh 120 gives chartTop + 522
                // - 100 * 3.2625 = chartTop + 195.75, cast to int. Values over 180 are held at
                // chartTop; values under 20 are not clamped and fall below the bottom line.
                float highCurveY = chartTop + (chartHeight - (valueData[i].bpHigh - 20) * scale);
                highCurveY = highCurveY < chartTop ? chartTop : highCurveY;
                Point highPoint = new Point();
                highPoint.set((int) (leftMargin + (i * columnWidth)), (int) (highCurveY));
                highPoints.add(highPoint);

                // highDifference extends upward from the high point, is clamped at chartTop, and
                // sets the top of the upper range bar.
                float pulseCurveY = highCurveY - valueData[i].highDifference * scale;
                pulseCurveY = pulseCurveY < chartTop ? chartTop : pulseCurveY;
                Point pulsePoint = new Point();
                pulsePoint.set((int) (leftMargin + (i * columnWidth)), (int) (pulseCurveY));
                pulsePoints.add(pulsePoint);

                float lowCurveY = chartTop + (chartHeight - (valueData[i].bpLow - 20) * scale);
                lowCurveY = lowCurveY < chartTop ? chartTop : lowCurveY;

                Point lowPoint = new Point();
                lowPoint.set((int) (leftMargin + (i * columnWidth)), (int) (lowCurveY));
                lowPoints.add(lowPoint);

                // lowDifference extends downward from the low point and is clamped at the chart
                // bottom.
                float lowCurveBottomY = lowCurveY + valueData[i].lowDifference * scale;
                lowCurveBottomY = lowCurveBottomY > chartTop + chartHeight ? chartTop + chartHeight : lowCurveBottomY;
                Point lowBottomPoint = new Point();
                lowBottomPoint.set((int) (leftMargin + (i * columnWidth)), (int) (lowCurveBottomY));
                lowBottomPoints.add(lowBottomPoint);

                // The readout appears only when the selected hour is one that gets plotted.
                if (selectedIndex == i) {
                    float startX = leftMargin + (selectedIndex * columnWidth);
                    canvas.drawLine(startX, textHeight, startX, textHeight + chartHeight, lowLineDashPaint);

                    String highLabel = getResources().getString(R.string.ui_xueya_high_unit) + valueData[selectedIndex].bpHigh;
                    float width = highValuePaint.measureText(highLabel);
                    float wordLabelWidth = timeTextPaint.measureText(highLabel);

                    // highValuePaint is right-aligned, so startX is the right end of the high
                    // label. It is pushed right to at least the label width so the text starts on
                    // screen, or pulled left when startX plus the measured width passes the right
                    // edge.
                    startX = startX < width ? width : (((startX + wordLabelWidth) > getWidth()) ? (getWidth() - wordLabelWidth) : startX);

                    String lowLabel = getResources().getString(R.string.ui_xueya_low_unit) + valueData[selectedIndex].bpLow;
                    width = highValuePaint.measureText(highLabel);
                    wordLabelWidth = timeTextPaint.measureText(lowLabel);

                    // The same clamp is applied again, this time using the low label's width for
                    // the right-edge test.
                    startX = startX < width ? width : (((startX + wordLabelWidth) > getWidth()) ? (getWidth() - wordLabelWidth) : startX);

                    canvas.drawText(highLabel, startX, textHeight, highValuePaint);
                    // The low label's x is shifted right by the high label's width; lowValuePaint
                    // is right-aligned too.
                    canvas.drawText(lowLabel , startX + highValuePaint.measureText(highLabel), textHeight, lowValuePaint);
                }
            }
        }

        // Segments join consecutive plotted hours. highPoints and lowPoints always have the same
        // size, so one index serves both.
        for (int i = 0; i < highPoints.size() - 1; i++) {
            canvas.drawLine(highPoints.get(i).x, highPoints.get(i).y, highPoints.get(i + 1).x, highPoints.get(i + 1).y, highCurvePaint);
            canvas.drawLine(lowPoints.get(i).x, lowPoints.get(i).y, lowPoints.get(i + 1).x, lowPoints.get(i + 1).y, lowCurvePaint);
        }

        for (int i = 0; i < highPoints.size(); i++) {
            // Range bar above each high marker, spanning the high point's y to the pulse point's
            // y, both lifted by pointSize + 10 px. The low bar mirrors it below the low marker,
            // down toward lowBottomPoints.
            canvas.drawRect(pulsePoints.get(i).x - pointSize / 2, highPoints.get(i).y - pointSize - 10, pulsePoints.get(i).x + pointSize / 2, pulsePoints.get(i).y - pointSize - 10, highCurvePaint);
            canvas.drawRect(lowBottomPoints.get(i).x - pointSize / 2, lowPoints.get(i).y + pointSize + 10, lowBottomPoints.get(i).x + pointSize / 2, lowBottomPoints.get(i).y + pointSize + 10, lowCurvePaint);

            // Markers are drawn last so they cover the line ends.
            drawPointDrawable(canvas, highPointDrawable, highPoints.get(i).x, highPoints.get(i).y);
            drawPointDrawable(canvas, lowPointDrawable, lowPoints.get(i).x, lowPoints.get(i).y);
        }
    }

    /**
     * Centers a square of pointSize on (x, y). pointSize / 2 is integer division, so an odd size
     * gives a square one pixel smaller.
     */
    private void drawPointDrawable(Canvas canvas, Drawable pointDrawable, float x, float y) {
        pointDrawable.setBounds((int) (x - (pointSize / 2)), (int) (y - (pointSize / 2)), (int) (x + (pointSize / 2)), (int) (y + (pointSize / 2)));
        pointDrawable.draw(canvas);
    }

    /**
     * A down below chartTop returns true so the view keeps receiving the moves that follow;
     * touches above the chart area are not taken.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean result = false;
        final int action = event.getAction();
        final float eventX = event.getX();
        final float eventY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = eventY > chartTop;
                if (result) {
                    downX = eventX;
                    downY = eventY;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float xDistance = Math.abs(eventX - downX);
                float yDistance = Math.abs(eventY - downY);

                // Only drags more horizontal than vertical, measured from the down point, select
                // an hour.
                if (xDistance > yDistance) {
                    // Adding half a column rounds to the nearest column, then the result is
                    // clamped to 0..23. With leftMargin 87, columnWidth 40 and eventX 150, (150 -
                    // 87 + 20) / 40 = 2.075 gives column 2.
                    int start = (int) ((eventX - leftMargin + columnWidth / 2) / columnWidth);
                    start = Math.max(start, 0);
                    start = Math.min(start, 23);
                    result = true;

                    // After setValueData, valueData has 24 slots, so start is in range and null
                    // slots leave the selection as it was. A slot with zero values is still
                    // selected, but drawContent then shows no readout.
                    if (valueData != null && valueData[start] != null) {
                        selectedIndex = start;
                        postInvalidate();
                    }

                    // Stops the parent, such as a scrolling container, from taking over the
                    // gesture once it is a horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = false;
                break;
        }
        return result;
    }
}

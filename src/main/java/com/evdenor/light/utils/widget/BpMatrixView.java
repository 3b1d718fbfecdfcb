/*
 * Draws a one-day blood pressure chart with 24 hourly slots: two filled reference bands, plus a
 * systolic and a diastolic point for each hour that has a reading, joined by lines to the previous
 * reading's points. The view plugs into SelectionHost through its overrides. prepareChartData
 * works out the hour width, the value scale and the band paths, and hasChartData allocates the
 * content and cache bitmaps. createContentBitmap paints bands, lines and dots into the content
 * bitmap, while drawContent draws the bottom axis and a cached strip of tick dots and time labels.
 * setBpData swaps in new readings, records the hours that hold data and calls reset().
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.SparseArray;

import ralviza.BloodPressureData;
import ralviza.DataUtils;
import ralviza.SelectionHost;
import ralviza.WeakMessageHandler;

import com.evdenor.light.R;

public class BpMatrixView extends SelectionHost implements WeakMessageHandler.MessageListener {

    private float baseY;
    /**
     * Pixels per value unit, set in prepareChartData so that 180 units fill the drawing height;
     * readings and band limits are both multiplied by it.
     */
    private float scale;
    /**
     * In dp; converted to pixels both for the time labels and for the height reserved below the
     * drawing area.
     */
    private int labelTextSize = 10;
    private Paint axisPaint2, linePaint, dotPaint, accentPaint;
    private Paint upperFillPaint = null;
    private Paint lowerFillPaint = null;

    private Path upperPath;
    private Path lowerPath;

    /**
     * Keyed by hour; only keys 0 to 23 are ever read.
     */
    private SparseArray<BloodPressureData.BloodPressureItem> dataPoints = new SparseArray<>(24);

    public BpMatrixView(Context context) {
        super(context);
        initView(null, 0, context);
    }

    public BpMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public BpMatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    /**
     * Line, dot and accent paints start as copies of linePaint, so they share its 1dp stroke width
     * and antialiasing before their own style and color are set.
     */
    @Override
    protected void initView(AttributeSet attrs, int defStyle, Context context) {
        super.initView(attrs, defStyle, context);
        axisPaint2 = new Paint(1);
        axisPaint2.setStyle(Paint.Style.STROKE);
        axisPaint2.setColor(getResources().getColor(R.color.axisLine));
        linePaint = new Paint(1);
        linePaint.setColor(getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1));

        dotPaint = new Paint(linePaint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.lineDot));

        accentPaint = new Paint(linePaint);
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setColor(getResources().getColor(R.color.data_color_sport));

        // 血压值矩阵图形
        upperFillPaint = new Paint();
        upperFillPaint.setStyle(Paint.Style.FILL);
        upperFillPaint.setColor(getResources().getColor(R.color.xueyaBgLine));
        upperFillPaint.setAntiAlias(true);
        // Copies the fill style and antialiasing of upperFillPaint; both bands end up with the
        // same color.
        lowerFillPaint = new Paint(upperFillPaint);
        lowerFillPaint.setColor(getResources().getColor(R.color.xueyaBgLine));
    }

    /**
     * The assignments depend on each other: hourWidth needs innerMargin, and scale needs
     * chartBottom. hourWidth splits the inner chart width, multiplied by zoomLevel, into 24 slots.
     */
    @Override
    protected void prepareChartData() {
        baseY = topOffset;
        chartBottom = baseY + DataUtils.dpToPx(getContext(), 175);
        innerMargin = DataUtils.dpToPx(getContext(), 2);
        hourWidth = (chartRight - chartLeft - 2 * innerMargin) * zoomLevel / (float) 24;

        float drawingHeight = chartBottom - chartTop - DataUtils.dpToPx(getContext(), labelTextSize);
        float hourWidth = this.hourWidth;

        // Example: a drawing height of 360px gives a scale of 2, so a reading of 120 sits 240px
        // above the bottom.
        scale = drawingHeight / 180.0f;

        // Shadows the field: bands are anchored on chartBottom, while the field keeps topOffset,
        // which hasChartData uses for the bitmap height.
        float baseY = chartBottom;

        // In both calls the "low" limits are the larger values, so the band is higher between
        // hours 9 and 21 than around hours 2 to 4.
        float upperLowZone1Base = 138 * scale;
        float upperLowZone2Base = 108 * scale;
        float upperHighZone1Base = 114 * scale;
        float upperHighZone2Base = 84 * scale;

        upperPath = buildCurvePath(chartLeft, baseY,
                upperLowZone1Base, upperLowZone2Base,
                upperHighZone1Base, upperHighZone2Base, hourWidth);

        float lowerLowZone1Base = 90 * scale;
        float lowerLowZone2Base = 70 * scale;
        float lowerHighZone1Base = 74 * scale;
        float lowerHighZone2Base = 54 * scale;

        lowerPath = buildCurvePath(chartLeft, baseY,
                lowerLowZone1Base, lowerLowZone2Base,
                lowerHighZone1Base, lowerHighZone2Base, hourWidth);
    }

    /**
     * Builds a closed polygon spanning hours 0 to 24. The top edge starts at the point 40% of the
     * way from highZone1 to lowZone1 at hour 0, drops to highZone1 for hours 2 to 4, rises to
     * lowZone1 for hours 9 to 21, and returns to the 40% point at hour 24. The bottom edge comes
     * back the same way using the zone2 values. Example for the upper band: 114 + (138 - 114) *
     * 0.4 = 123.6 at both ends on top and 84 + 24 * 0.4 = 93.6 below, so the band is 30 units
     * thick throughout.
     */
    private Path buildCurvePath(float xOrigin, float baseY,
                                float lowZone1, float lowZone2,
                                float highZone1, float highZone2,
                                float segmentW) {
        Path p = new Path();
        p.moveTo(xOrigin, baseY - highZone1 - (lowZone1 - highZone1) / 5.0f * 2.0f);
        p.lineTo(xOrigin + 2 * segmentW, baseY - highZone1);
        p.lineTo(xOrigin + 4 * segmentW, baseY - highZone1);
        p.lineTo(xOrigin + 9 * segmentW, baseY - lowZone1);
        p.lineTo(xOrigin + 21 * segmentW, baseY - lowZone1);
        p.lineTo(xOrigin + 24 * segmentW, baseY - highZone1 - (lowZone1 - highZone1) / 5.0f * 2.0f);
        p.lineTo(xOrigin + 24 * segmentW, baseY - highZone2 - (lowZone2 - highZone2) / 5.0f * 2.0f);
        p.lineTo(xOrigin + 21 * segmentW, baseY - lowZone2);
        p.lineTo(xOrigin + 9 * segmentW, baseY - lowZone2);
        p.lineTo(xOrigin + 4 * segmentW, baseY - highZone2);
        p.lineTo(xOrigin + 2 * segmentW, baseY - highZone2);
        p.lineTo(xOrigin, baseY - highZone2 - (lowZone2 - highZone2) / 5.0f * 2.0f);
        p.close();
        return p;
    }

    /**
     * The axis line is drawn directly every time, while tick dots and labels are painted into
     * cachedBitmap only while cacheValid is false and are then reused.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        // Style and color are restored first because the cache branch leaves axisPaint2 set to
        // FILL with a changed color.
        axisPaint2.setStyle(Paint.Style.STROKE);
        axisPaint2.setColor(getResources().getColor(R.color.axisLine));

        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint2);
        axisPaint2.setColor(getResources().getColor(R.color.tagText_hr));
        axisPaint2.setTextSize(DataUtils.dpToPx(getContext(), labelTextSize));
        float dotSize = DataUtils.dpToPx(getContext(), 2);
        if (!cacheValid) {
            axisPaint2.setColor(getResources().getColor(R.color.axisLine));

            final String[] labels;
            int count;
            if (zoomLevel == 1) {
                count = this.coarseTimeLabels.length;
            } else {
                count = fineTimeLabels.length;
            }
            float totalRange = hourWidth * 24.0f;
            // Labels are spread evenly over the 24-hour width, the first on hour 0 and the last on
            // hour 24; with 5 labels and an hourWidth of 40 the spacing is 960 / 4 = 240px.
            float spacing = totalRange / (float) (count - 1);
            float startX = sideMargin + innerMargin;

            if (zoomLevel == 1) {
                labels = this.coarseTimeLabels;
            } else {
                labels = fineTimeLabels;
            }

            // Dots are centered dotSize below the top of the strip, and the label baseline sits
            // 8dp plus half of a 10dp text height below that.
            float rulerTop = dotSize;
            float y = rulerTop + DataUtils.dpToPx(getContext(), 8);
            float textH = DataUtils.dpToPx(getContext(), 10);
            float textY = y + textH / 2;

            Canvas bitmapCanvas = new Canvas(cachedBitmap);
            axisPaint2.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                float center = startX + i * spacing;
                bitmapCanvas.drawCircle(center, dotSize, dotSize, axisPaint2);
            }
            axisPaint2.setTextSize(DataUtils.dpToPx(getContext(), 10));
            for (int i = 0; i < count; i++) {
                // Shifts each label left by half its width so it is centered on its tick.
                float center = startX + i * spacing - axisPaint2.measureText(labels[i]) / 2;
                bitmapCanvas.drawText(labels[i], center, textY, axisPaint2);
            }
            cacheValid = true;
        }

        scratchMatrix.set(contentMatrix);
        // Moves the strip down so the dot centers, drawn at y = dotSize in the bitmap, fall on
        // chartBottom, on top of whatever contentMatrix already applies.
        scratchMatrix.postTranslate(0, chartBottom - dotSize);
        canvas.drawBitmap(cachedBitmap, scratchMatrix, axisPaint2);
    }

    /**
     * Allocates the label strip only once, and only after the view has a width; later size changes
     * keep the existing bitmap.
     */
    private void ensureCacheBitmap(int specW, int specH) {
        if (cachedBitmap == null && viewRect.width() != 0) {
            cachedBitmap = Bitmap.createBitmap(specW, specH, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Returns false until the view has a width. Otherwise it allocates a fresh content bitmap on
     * each call, as wide as the view times zoomLevel and as tall as chartBottom minus topOffset,
     * and marks it as not yet painted.
     */
    @Override
    protected boolean hasChartData() {
        if (viewRect.width() == 0) return false;
        contentBitmap = Bitmap.createBitmap((int) (viewRect.width() * zoomLevel),
                (int) (chartBottom - baseY), Bitmap.Config.ARGB_8888);
        contentBitmapCreated = false;

        // prepare the cache bitmap
        float cacheWidth = (chartRight - chartLeft + sideMargin) * 2;
        // The strip is twice the chart width plus margin, and 18dp tall to hold the 8dp gap and
        // the 10dp text used in drawContent.
        int cacheHeight = (int) (DataUtils.dpToPx(getContext(), 8) + DataUtils.dpToPx(getContext(), 10));
        ensureCacheBitmap((int) cacheWidth, cacheHeight);
        return true;
    }

    /**
     * Band paths, scale and hourWidth come from prepareChartData, so that method must run first.
     */
    @Override
    protected void createContentBitmap() {
        if (contentBitmap == null) {
            hasChartData();
        }

        float drawStartX = sideMargin + innerMargin;
        float dotSize = DataUtils.dpToPx(getContext(), 2);

        Canvas contentCanvas = new Canvas(contentBitmap);
        // Moves the origin up by chartTop so that paths built in view coordinates land inside the
        // bitmap.
        contentCanvas.translate(0, -chartTop);
        contentCanvas.drawPath(upperPath, upperFillPaint);
        contentCanvas.drawPath(lowerPath, lowerFillPaint);

        // Holds the most recent hour with a reading, so a run of empty hours is bridged by one
        // straight line from the last reading to the next.
        int firstHour = -1;
        // Readings use chartBottom less dotSize, so each point sits dotSize higher than the bands'
        // baseline; the 0 * scale term adds nothing.
        float baseY = chartBottom + 0 * scale - dotSize;
        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem bpv = dataPoints.get(i);
            if (bpv != null) {
                float x = i * hourWidth + drawStartX;
                // Example: with a scale of 2, an sbp of 120 and a dbp of 80 put the points 240px
                // and 160px above this baseline.
                float yA = baseY - bpv.sbp * scale;
                float yB = baseY - bpv.dbp * scale;

                if (firstHour >= 0) {
                    float prevX = firstHour * hourWidth + drawStartX;
                    float prevYA = baseY - dataPoints.get(firstHour).sbp * scale;

                    float prevYB = baseY - dataPoints.get(firstHour).dbp * scale;
                    contentCanvas.drawLine(prevX, prevYA, x, yA, linePaint);
                    contentCanvas.drawLine(prevX, prevYB, x, yB, linePaint);
                }
                firstHour = i;
            }
        }
        // Dots are drawn in a second pass so they sit over every connecting line.
        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem bpv = dataPoints.get(i);
            if (bpv != null) {
                float x = i * hourWidth + drawStartX;
                float yA = baseY - bpv.sbp * scale;
                float yB = baseY - bpv.dbp * scale;

                contentCanvas.drawCircle(x, yA, dotSize, dotPaint);
                contentCanvas.drawCircle(x, yB, dotSize, dotPaint);
            }
        }
    }

    /**
     * Keeps the caller's array by reference rather than copying it. After resetRange, each hour
     * from 0 to 23 that has a reading is passed to extendRange, and only then is reset() called.
     */
    public void setBpData(SparseArray<BloodPressureData.BloodPressureItem> dataPoints) {
        resetRange();
        this.dataPoints = dataPoints;
        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem x = this.dataPoints.get(i);
            if (x != null) {
                extendRange(i);
            }
        }
        reset();
    }

    /**
     * These three getters supply SelectionHost with the colors for the mark line text, its
     * background and the dashed line.
     */
    @Override
    protected int getMarkLineTextColor() {
        return getResources().getColor(R.color.markLineText);
    }

    @Override
    protected int getMarkLineTextBgColor() {
        return getResources().getColor(R.color.markLineTextBg);
    }

    @Override
    protected int getDashLineColor() {
        return getResources().getColor(R.color.markDashLine);
    }
}

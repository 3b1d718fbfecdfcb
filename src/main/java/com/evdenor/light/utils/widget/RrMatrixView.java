/*
 * Plots up to 24 hourly breath entries as a line chart with dots, with a dashed horizontal
 * reference line at value 20 labelled with its unit. It builds on SelectionHost: prepareChartData
 * derives the vertical scale and hour spacing from the chart bounds, and hasChartData allocates
 * the content bitmap and a cached tick strip. createContentBitmap draws the data into that bitmap,
 * and drawContent draws the axis and the reference line, then blits the tick strip below the axis.
 * setRrData replaces the data, recomputes the hour range and resets the host.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.SparseArray;

import ralviza.BreathData;
import ralviza.DataUtils;
import ralviza.WeakMessageHandler;
import ralviza.SelectionHost;

import com.evdenor.light.R;

public class RrMatrixView extends SelectionHost implements WeakMessageHandler.MessageListener {

    /**
     * Shared by the axis line, the reference label, the tick dots and the tick labels; drawing
     * changes its color, style and text size, so each use sets them first.
     */
    private Paint axisPaint6;
    private Paint dashedPaint;
    private Paint linePaint;
    private Paint dotPaint;
    private Paint sportPaint;

    /**
     * Horizontal path at the value-20 level, rebuilt whenever prepareChartData runs.
     */
    private Path curvePath;

    private int labelTextSize = 10;

    private float curveY;

    /**
     * Pixels per data unit, so a value v sits v * valueScale above the plot baseline.
     */
    private float valueScale;
    private float chartTop2;

    public RrMatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    public RrMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public RrMatrixView(Context context) {
        super(context);
        initView(null, 0, context);
    }

    @Override
    protected void initView(AttributeSet attrs, int defStyle, Context context) {
        super.initView(attrs, defStyle, context);

        axisPaint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint6.setStyle(Paint.Style.STROKE);
        axisPaint6.setColor(getResources().getColor(R.color.axisLine));

        // Keeps the anti-alias flag and stroke style of the axis paint, then draws 2dp dashes
        // separated by 2dp gaps.
        dashedPaint = new Paint(axisPaint6);
        dashedPaint.setColor(getResources().getColor(R.color.heart_bg_line));
        dashedPaint.setStyle(Paint.Style.STROKE);
        float f = DataUtils.dpToPx(getContext(), 2);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{f, f}, 0));

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1));

        dotPaint = new Paint(linePaint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.lineDot));

        sportPaint = new Paint(linePaint);
        sportPaint.setStyle(Paint.Style.FILL);
        sportPaint.setColor(getResources().getColor(R.color.data_color_sport));
    }

    @Override
    protected void prepareChartData() {
        chartTop2 = topOffset;
        chartBottom = chartTop2 + DataUtils.dpToPx(getContext(), 175);

        innerMargin = DataUtils.dpToPx(getContext(), 2);
        // Example: a chart 324px wide with a 2px inner margin at zoom 1 gives (324 - 4) / 24 =
        // 13.33px per hour.
        hourWidth = (chartRight - chartLeft - innerMargin * 2) * zoomLevel / (float) 24;

        // Sixty units fill the plot height less one label height; with a 175dp plot and 10dp
        // labels that is 165dp / 60 = 2.75dp per unit.
        valueScale = (chartBottom - chartTop2 - DataUtils.dpToPx(getContext(), labelTextSize)) / 60f;

        curveY = chartBottom - 20 * valueScale;
        curvePath = new Path();
        curvePath.moveTo(chartLeft, curveY);
        // The control point lies on the same y, so the quadratic segment is a straight line across
        // the chart width.
        curvePath.quadTo((chartLeft + chartRight) / 2, curveY, chartRight, curveY);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Restores stroke style and axis color, since the cache branch below leaves the paint
        // filled and the label branch changes its color.
        axisPaint6.setStyle(Paint.Style.STROKE);
        axisPaint6.setColor(getResources().getColor(R.color.axisLine));

        // X axis
        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint6);

        axisPaint6.setColor(getResources().getColor(R.color.tagText_hr));
        axisPaint6.setTextSize(DataUtils.dpToPx(getContext(), labelTextSize));
        String label = "20" + (getResources().getString(R.string.ui_home_sub_huxi_unit));
        float labeltextWidth = axisPaint6.measureText(label);
        canvas.drawPath(curvePath, dashedPaint);
        canvas.drawText(label, chartRight - labeltextWidth, curveY - DataUtils.dpToPx(getContext(), 5), axisPaint6);

        float pointRadius = DataUtils.dpToPx(getContext(), 2);

        // The tick strip is drawn into cachedBitmap only while cacheValid is false; later frames
        // just blit it.
        if (!cacheValid) {
            axisPaint6.setColor(getResources().getColor(R.color.axisLine));
            int ticks = zoomLevel == 1 ? coarseTimeLabels.length : fineTimeLabels.length;
            // Spreads the ticks evenly over 24 hours; for example, 5 labels give a gap of 6 hours.
            float tickAxixGap = 24 * hourWidth / (ticks - 1);
            float tickLabelLeft = sideMargin + innerMargin;
            String[] tickLabels = zoomLevel == 1 ? coarseTimeLabels : fineTimeLabels;
            float labelY = pointRadius + DataUtils.dpToPx(getContext(), 8);

            // The label baseline sits 8dp below the dots plus half the text height.
            labelY += DataUtils.dpToPx(getContext(), labelTextSize) / 2;

            Canvas c = new Canvas(cachedBitmap);
            axisPaint6.setStyle(Paint.Style.FILL);
            for (int i = 0; i < ticks; i++) {
                c.drawCircle(i * tickAxixGap + tickLabelLeft, pointRadius, pointRadius, axisPaint6);
            }

            axisPaint6.setTextSize(DataUtils.dpToPx(getContext(), labelTextSize));
            for (int i = 0; i < ticks; i++) {
                float x = i * tickAxixGap + tickLabelLeft - axisPaint6.measureText(tickLabels[i]) / 2;
                c.drawText(tickLabels[i], x, labelY, axisPaint6);
            }

            cacheValid = true;
        }

        // Reuses the content pan and zoom, then shifts the strip down so the dot centres, drawn at
        // pointRadius inside the bitmap, land on the X axis at chartBottom.
        scratchMatrix.set(contentMatrix);
        scratchMatrix.postTranslate(0, chartBottom - pointRadius);
        canvas.drawBitmap(cachedBitmap, scratchMatrix, axisPaint6);
    }

    private void initCacheBitmap(int width, int height) {
        // The bitmap is created only once, after the view has a width, so later size changes keep
        // the first one.
        if (cachedBitmap == null) {
            if (viewRect.width() != 0f) {
                cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }
    }

    @Override
    protected boolean hasChartData() {
        boolean ret = false;
        if (viewRect.width() != 0f) {
            ret = true;
            // The content bitmap spans the view width times the zoom level and the full plot
            // height.
            contentBitmap = Bitmap.createBitmap((int) (viewRect.width() * zoomLevel), (int) (chartBottom - chartTop2), Bitmap.Config.ARGB_8888);
            contentBitmapCreated = false;
            // The strip is twice the chart width plus the side margin, and one label height plus
            // an 8dp gap tall.
            int w = (int) ((chartRight - chartLeft + sideMargin) * 2);
            float tickGap = DataUtils.dpToPx(getContext(), 8);
            int h = (int) (DataUtils.dpToPx(getContext(), labelTextSize) + tickGap);
            initCacheBitmap(w, h);
        }

        return ret;
    }

    @Override
    protected void createContentBitmap() {
        // Allocates the content bitmap lazily when no earlier hasChartData call has created it.
        if (contentBitmap == null) {
            hasChartData();
        }
        float tickLabelLeft = sideMargin + innerMargin;
        float pointRadius = DataUtils.dpToPx(getContext(), 2);

        Canvas canvas = new Canvas(contentBitmap);
        canvas.translate(0, -chartTop);
        int lastX = -1;

        // The baseline is raised by the dot radius, so a zero value still leaves its whole dot
        // above chartBottom.
        float drawBaseY = chartBottom - pointRadius;


        // Draw lines
        for (int i = 0; i < 24; i++) {
            BreathData.BreathEntry data = dataPoints.get(i);
            if (data != null) {
                float x = i * hourWidth + tickLabelLeft;
                float y = drawBaseY - data.value * valueScale;
                if (lastX >= 0) {
                    // Draw line
                    float lastY = drawBaseY - dataPoints.get(lastX).value * valueScale;
                    canvas.drawLine(lastX * hourWidth + tickLabelLeft, lastY, x, y, linePaint);
                }

                lastX = i;
            }
        }

        // Draw points
        for (int i = 0; i < 24; i++) {
            BreathData.BreathEntry data = dataPoints.get(i);
            if (data != null) {
                float x = i * hourWidth + tickLabelLeft;
                float y = drawBaseY - data.value * valueScale;

                canvas.drawCircle(x, y, pointRadius, dotPaint);
            }
        }
    }

    /**
     * Keyed by hour; only keys 0 to 23 are read, and an absent key leaves a gap.
     */
    private SparseArray<BreathData.BreathEntry> dataPoints = new SparseArray<>(24);

    /**
     * Each present hour widens the selectable range before reset() redraws the chart.
     */
    public void setRrData(SparseArray<BreathData.BreathEntry> data) {
        resetRange();
        this.dataPoints = data;
        for (int i = 0; i < 24; i++) {
            if (dataPoints.get(i) != null) {
                extendRange(i);
            }
        }

        reset();
    }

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

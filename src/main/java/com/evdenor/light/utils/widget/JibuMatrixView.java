/*
 * Draws a chart of 24 hourly step bars on top of SelectionHost, filling in that class's inherited
 * geometry, matrices and bitmaps through overridden hooks. prepareChartData sets the vertical
 * scale and bar width, and hasChartData allocates the content bitmap and a cached strip of time
 * tags. createContentBitmap paints the plain bars into the content bitmap, and drawContent draws
 * the axis line and the tag strip under the content matrix. setSportData swaps in new hourly data
 * and rebuilds the selectable range from the hours that have data, and onDrawSelection repaints
 * the chosen hour's bar in the highlight colour.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;

import ralviza.DataUtils;
import ralviza.WeakMessageHandler;
import ralviza.SelectionHost;
import ralviza.SportHourModel;

import com.evdenor.light.R;

public class JibuMatrixView extends SelectionHost implements WeakMessageHandler.MessageListener {

    @Override
    protected int getMarkLineTextColor() {
        return getResources().getColor(R.color.markLineText_sport);
    }

    @Override
    protected int getMarkLineTextBgColor() {
        return getResources().getColor(R.color.markLineTextBg_sport);
    }

    @Override
    protected String[] getTimeTags() {
        // Built once and then reused. Each filled entry spans one hour and wraps from 23 to 0; for
        // example, index 9 gives 9:00 -10:00.
        if (timeTags == null) {
            timeTags = new String[25];
            for (int i = 0; i < timeTags.length - 1; i++) {
                timeTags[i] = i % 24 + ":00" + " -" + (i + 1) % 24 + ":00";
            }
        }
        return timeTags;
    }

    @Override
    protected int getDashLineColor() {
        return getResources().getColor(R.color.markDashLine_sport);
    }

    private Paint axisPaint4;
    private Paint linePaint;
    private Paint barPaint;
    private Paint highlightBarPaint;
    private float gap;
    private float valuePerUnit;
    private float baseY;
    private float barWidth;
    private int tagTextSize = 12;
    /**
     * Keyed by hour 0-23. Hours with no entry draw no bar.
     */
    private SparseArray<SportHourModel> sportData = new SparseArray<>(24);

    public JibuMatrixView(Context context) {
        super(context);
        initView(null, 0, context);
    }

    public JibuMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public JibuMatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    @Override
    protected void initView(AttributeSet attrs, int defStyle, Context context) {
        super.initView(attrs, defStyle, context);
        axisPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint4.setStyle(Paint.Style.STROKE);
        axisPaint4.setColor(getResources().getColor(R.color.axisLine));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1f));
        barPaint = new Paint(linePaint);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(getResources().getColor(R.color.data_color_sport));
        highlightBarPaint = new Paint(barPaint);
        highlightBarPaint.setColor(getResources().getColor(R.color.data_color_sport_highlight));
    }

    @Override
    protected void prepareChartData() {
        // The plot area is 175 dp tall and starts at the inherited topOffset.
        baseY = topOffset;
        chartBottom = baseY + DataUtils.dpToPx(getContext(), 175f);
        // This is pixels per step: 10000 steps fill the plot height minus a 12 dp margin for tag
        // text. Every bar is clamped to 10000 steps, so bars never reach into that margin.
        valuePerUnit = (chartBottom - baseY - DataUtils.dpToPx(getContext(), tagTextSize)) / 10000;
        gap = DataUtils.dpToPx(getContext(), 3f);
        // The 24 bars share the width left after 23 gaps of 3 dp, scaled by zoomLevel. Setting
        // innerMargin to half a bar lets the tag positions line up with the bar centres.
        barWidth = (chartRight - chartLeft - 23 * gap) * zoomLevel / 24;
        innerMargin = barWidth / 2;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        axisPaint4.setStyle(Paint.Style.FILL);
        axisPaint4.setAntiAlias(false);
        axisPaint4.setColor(getResources().getColor(R.color.axisLine_sport));
        canvas.drawLine(chartLeft, chartBottom,
                chartRight, chartBottom, axisPaint4);
        //draw x linear text
        axisPaint4.setAntiAlias(true);
        axisPaint4.setColor(getResources().getColor(R.color.tagText_sport));
        axisPaint4.setTextSize(DataUtils.dpToPx(getContext(), tagTextSize));
        // Ticks and tag text are drawn only once, into cachedBitmap, which hasChartData must
        // already have created. cacheValid stops later frames from redrawing them.
        if (!cacheValid) {
            axisPaint4.setColor(getResources().getColor(R.color.axisLine_sport));
            // zoomLevel 1 uses the coarse label set; any other zoom uses the fine set.
            int tagCount2 = zoomLevel == 1 ? coarseTimeLabels.length : fineTimeLabels.length;
            // calculate the gap between two tags
            float gap2 = 24 * hourWidth / (tagCount2 - 1);
            float cubeHeight2 = DataUtils.dpToPx(getContext(), 2);
            float baseX2 = sideMargin + innerMargin;
            String[] timeTags2 = zoomLevel == 1 ? coarseTimeLabels : fineTimeLabels;
            float top = DataUtils.dpToPx(getContext(), 8) + 0;
            float textHeight = DataUtils.dpToPx(getContext(), 10);
            float textBaseY2 = top + textHeight / 2;

            Canvas cacheCanvas = new Canvas(cachedBitmap);
            axisPaint4.setStyle(Paint.Style.FILL);
            axisPaint4.setAntiAlias(false);
            for (int i = 0; i < tagCount2; i++) {
                // With 5 labels the spacing is 24 / 4 = 6 hour widths, so the first tag sits on
                // hour 0 and the last at the 24-hour position.
                float centerX2 = baseX2 + i * gap2;
                // Each tick is a square 4 dp wide and 4 dp tall at the top of the strip, centred
                // on its tag.
                cacheCanvas.drawRect(centerX2 - cubeHeight2, 0, centerX2 + cubeHeight2,
                        0 + 2 * cubeHeight2, axisPaint4);
            }
            axisPaint4.setTextSize(DataUtils.dpToPx(getContext(), 10));
            axisPaint4.setAntiAlias(true);

            for (int i = 0; i < tagCount2; i++) {
                // Each label is centred on its tick by shifting it left by half its measured
                // width.
                float x = baseX2 + i * gap2 - axisPaint4.measureText(timeTags2[i]) / 2;
                cacheCanvas.drawText(timeTags2[i], x, textBaseY2, axisPaint4);
            }
            cacheValid = true;
        }

        // The cached strip is drawn through a copy of the content matrix moved down to
        // chartBottom, so it follows the content's scroll and zoom while sitting under the axis
        // line.
        scratchMatrix.set(contentMatrix);
        scratchMatrix.postTranslate(0,chartBottom -  0);
        canvas.drawBitmap(cachedBitmap, scratchMatrix, null);
    }

    private void ensureCacheBitmap(int width, int height) {
        // Allocates only once: later calls with other sizes keep the first bitmap, and nothing is
        // created while the view has no width.
        if (cachedBitmap == null && viewRect.width() != 0) {
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected boolean hasChartData() {
        boolean ret = false;
        if (viewRect.width() != 0.0f) {
            // Each call allocates a new content bitmap that is zoomLevel times the view width wide
            // and as tall as the plot, and sets contentBitmapCreated to false.
            contentBitmap = Bitmap.createBitmap((int) (viewRect.width() * zoomLevel), (int) (chartBottom - baseY), Bitmap.Config.ARGB_8888);
            contentBitmapCreated = false;
            // The tag strip is twice the chart width plus the side margin wide, and 18 dp tall: 8
            // dp of top space plus 10 dp of text.
            int width = (int) ((chartRight - chartLeft + sideMargin) * 2);
            float top = DataUtils.dpToPx(getContext(), 8);
            int height = (int) (DataUtils.dpToPx(getContext(), 10) + top);
            ensureCacheBitmap(width, height);
            ret = true;
        }
        return ret;
    }

    @Override
    protected void createContentBitmap() {
        if (contentBitmap == null) {
            hasChartData();
        }
        Canvas canvas = new Canvas(contentBitmap);
        // Bars stand on chartBottom - chartTop, which is the plot bottom in the bitmap's own
        // coordinates. Each bar starts at sideMargin + hour * hourWidth.
        float baseY2 = chartBottom - chartTop;
        for (int i = 0; i < 24; i++) {
            SportHourModel data = sportData.get(i);
            if (data != null) {
                float barX = sideMargin + i * hourWidth;
                // draw bar
                float barHeight = Math.min(10000, data.getTotalSteps()) * valuePerUnit;
                // Example: 5000 steps draws half the height of a capped 10000-step bar, and 15000
                // steps draws the same as 10000.
                canvas.drawRect(barX, baseY2 - barHeight, barX + barWidth,
                        baseY2, barPaint);
            }
        }

    }

    public void setSportData(SparseArray<SportHourModel> sportData) {
        resetRange();
        // The view keeps a reference to the caller's array rather than a copy. The array must not
        // be null because the loop below reads it at once.
        this.sportData = sportData;
        for (int j = 0; j < 24; j++) {
            SportHourModel data = this.sportData.get(j);
            if (data != null) {
                // After resetRange has cleared the range, each hour that has data widens it, and
                // reset runs once the range is complete.
                extendRange(j);
            }
        }
        reset();
    }

    @Override
    protected void onDrawSelection(Canvas canvas, int selectedPosition, float markerX) {
        float baseY2 = chartBottom;
        // The highlighted bar is centred on markerX and stands on chartBottom in view coordinates,
        // not on the content bitmap's local baseline. It uses the same 10000-step cap.
        float barX = markerX - barWidth / 2;
        if (this.sportData != null) {
            SportHourModel data = sportData.get(selectedPosition);
            if (data != null) {
                // draw highlighted bar
                float barHeight = Math.min(10000, data.getTotalSteps()) * valuePerUnit;
                canvas.drawRect(barX, baseY2 - barHeight, barX + barWidth,
                        baseY2, highlightBarPaint);
            }
        }
    }
}

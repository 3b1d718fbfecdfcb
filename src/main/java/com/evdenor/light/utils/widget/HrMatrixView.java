/*
 * Day chart of hourly heart rate on top of SelectionHost: entries keyed by hour 0 to 23 are joined
 * by a line and marked with dots in an off-screen content bitmap, over a shaded 60 to 100 bpm band
 * with dashed edges and labels at the right. prepareChartData derives the scale, hour width and
 * band paths that drawContent and createContentBitmap read, so it needs to run before them.
 * Time-axis dots and labels are drawn once into cachedBitmap and reused until cacheValid is
 * cleared. setHrData swaps the data, rebuilds the hour range and resets the view.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.SparseArray;

import ralviza.DataUtils;
import ralviza.HeartRateData;
import ralviza.HeartRateRecord;
import ralviza.WeakMessageHandler;
import ralviza.SelectionHost;

import com.evdenor.light.R;

public class HrMatrixView extends SelectionHost implements WeakMessageHandler.MessageListener {

    /**
     * Text size in dp for band and axis labels; one text height is also reserved at the top of the
     * scale.
     */
    private int textSizeDp = 10;
    private float pixelsPerBpm;
    private Paint axisPaint3, areaPaint, dashLinePaint;
    private Path upperPath, lowerPath;
    private float top, line100Y, line60Y;

    private Paint linePaint, dotPaint, sportDotPaint;

    /**
     * Entries keyed by hour of day; only keys 0 to 23 are ever read.
     */
    private SparseArray<HeartRateData.HeartRateEntry> hrData = new SparseArray<>(24);

    public HrMatrixView(Context context) {
        super(context);
        initView(null, 0, context);
    }

    public HrMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public HrMatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    @Override
    protected void initView(AttributeSet attrs, int defStyle, Context context) {
        super.initView(attrs, defStyle, context);

        // axisPaint3 is shared by the axis line, band labels and cached axis dots and text, so
        // drawContent resets its style and colour before each use.
        axisPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint3.setStyle(Paint.Style.STROKE);
        axisPaint3.setColor(getResources().getColor(R.color.axisLine));

        areaPaint = new Paint(axisPaint3);
        areaPaint.setColor(getResources().getColor(R.color.heart_bg_area));
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setPathEffect(null);

        dashLinePaint = new Paint(axisPaint3);
        dashLinePaint.setColor(getResources().getColor(R.color.heart_bg_line));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        float interval = DataUtils.dpToPx(getContext(), 2);
        // Equal 2dp on and off intervals give the band edges their dash pattern.
        PathEffect effect = new DashPathEffect(new float[]{interval, interval}, 0);
        dashLinePaint.setPathEffect(effect);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1));

        dotPaint = new Paint(linePaint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.lineDot));

        sportDotPaint = new Paint(linePaint);
        sportDotPaint.setStyle(Paint.Style.FILL);
        sportDotPaint.setColor(getResources().getColor(R.color.data_color_sport));
    }

    @Override
    protected void prepareChartData() {
        top = topOffset;
        chartBottom = top + DataUtils.dpToPx(getContext(), 175);
        innerMargin = DataUtils.dpToPx(getContext(), 2);
        // The inner width is spread over 24 hours and scaled by zoom: an inner width of 480px
        // gives 20px per hour at zoom 1 and 40px at zoom 2.
        hourWidth = (chartRight-chartLeft-innerMargin*2)*zoomLevel / 24;
        pixelsPerBpm = (chartBottom - top - DataUtils.dpToPx(getContext(), textSizeDp)) / 150;
        line100Y = chartBottom - 100 * pixelsPerBpm;
        line60Y = chartBottom - 60 * pixelsPerBpm;

        upperPath = new Path();
        upperPath.moveTo(chartLeft, line100Y);
        // The control point lies on the same horizontal, so each quadratic curve is a straight
        // line across the chart.
        upperPath.quadTo((chartLeft + chartRight) / 2, line100Y, chartRight, line100Y);
        lowerPath = new Path();
        lowerPath.moveTo(chartLeft, line60Y);
        lowerPath.quadTo((chartLeft + chartRight) / 2, line60Y, chartRight, line60Y);
    }

    @Override
    protected void drawContent (Canvas canvas) {
        axisPaint3.setStyle(Paint.Style.STROKE);
        axisPaint3.setColor(getResources().getColor(R.color.axisLine));
        // draw axis line
        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint3);
        axisPaint3.setColor(getResources().getColor(R.color.tagText_hr));
        axisPaint3.setTextSize(DataUtils.dpToPx(getContext(), textSizeDp));
        String top100 = "100" + getResources().getString(R.string.ui_chr_hr_unit);
        String top60 = "60" + getResources().getString(R.string.ui_chr_hr_unit);
        float top100Width = axisPaint3.measureText(top100);
        float top60Width = axisPaint3.measureText(top60);
        canvas.drawPath(upperPath, dashLinePaint);
        canvas.drawPath(lowerPath, dashLinePaint);
        canvas.drawRect(chartLeft, line100Y, chartRight, line60Y, areaPaint);
        canvas.drawText(top100, chartRight-top100Width, line100Y - DataUtils.dpToPx(getContext(), 5), axisPaint3);
        canvas.drawText(top60, chartRight-top60Width, line60Y - DataUtils.dpToPx(getContext(), 8), axisPaint3);

        float selRadius = DataUtils.dpToPx(getContext(), 2);
        // Axis dots and labels are rendered into cachedBitmap only while the cache is invalid;
        // later frames only redraw the bitmap.
        if (!cacheValid) {
            axisPaint3.setColor(getResources().getColor(R.color.axisLine));
            String[] tempLabels;
            int labelLength;
            if (zoomLevel == 1) {
                labelLength = coarseTimeLabels.length;
            } else {
                labelLength = fineTimeLabels.length;
            }
            // Labels are spaced evenly across the full 24-hour width, first at hour 0 and last at
            // the end: five labels put one every six hours' width.
            float xStep = hourWidth*24/(labelLength-1);
            float xStart = sideMargin + innerMargin;
            if (zoomLevel == 1) {
                tempLabels = coarseTimeLabels;
            } else {
                tempLabels = fineTimeLabels;
            }

            float y = selRadius + DataUtils.dpToPx(getContext(), 5);

            float labelOffset = y + DataUtils.dpToPx(getContext(), textSizeDp)/2;
            Canvas cacheCanvas = new Canvas(cachedBitmap);
            axisPaint3.setStyle(Paint.Style.FILL);
            for (int index = 0; index < labelLength; ++ index) {
                float labelCenter = index * xStep + xStart;
                cacheCanvas.drawCircle(labelCenter, selRadius, selRadius, axisPaint3);
            }

            axisPaint3.setTextSize(DataUtils.dpToPx(getContext(), textSizeDp));
            for (int index = 0; index < labelLength; index++)  {
                // Each label is centred on its dot by shifting left half its measured width.
                float labelStart = index * xStep + xStart - (axisPaint3.measureText(tempLabels[index])/2);
                cacheCanvas.drawText(tempLabels[index], labelStart, labelOffset, axisPaint3);
            }

            cacheValid = true;
        }

        scratchMatrix.set(contentMatrix);
        // The translation lowers the bitmap's dot row, drawn at y = selRadius, by chartBottom -
        // selRadius, putting it on the axis line when contentMatrix adds no vertical shift of its
        // own.
        scratchMatrix.postTranslate(0, chartBottom - selRadius);
        canvas.drawBitmap(cachedBitmap, scratchMatrix, axisPaint3);
    }


    private void allocateBitmap(int cacheBitmapWidth, int cacheBitmapHeight) {
        if (cachedBitmap == null) {
            if (viewRect.width() != 0) {
                cachedBitmap = Bitmap.createBitmap(
                        cacheBitmapWidth, cacheBitmapHeight,
                        Bitmap.Config.ARGB_8888
                );
            }
        }
    }

    @Override
    protected boolean hasChartData() {
        // Returns true whenever the view has a width, whatever hrData holds; each such call
        // replaces contentBitmap with one as wide as the view times the zoom and as tall as the
        // plot, and clears contentBitmapCreated.
        if (viewRect.width() != 0) {
            contentBitmap = Bitmap.createBitmap((int)(viewRect.width()*zoomLevel), (int)(chartBottom-top),
                    Bitmap.Config.ARGB_8888
            );
            contentBitmapCreated = false;
            // The cache is twice the chart width plus the side margin, and tall enough for an 8dp
            // dot plus one text line.
            int cacheBitmapWidth = (int)((chartRight-chartLeft+sideMargin)*2);
            float selRadius = DataUtils.dpToPx(getContext(), 8);
            float textHeight = DataUtils.dpToPx(getContext(), textSizeDp);
            int cacheBitmapHeight = (int)(textHeight + selRadius);
            allocateBitmap(cacheBitmapWidth, cacheBitmapHeight);
            return true;
        }
        return false;
    }

    @Override
    protected void createContentBitmap() {
        if (contentBitmap == null) {
            hasChartData();
        }
        // Points sit 2dp above chartBottom and dots use the same 2dp as radius, so a 0 bpm dot's
        // lower edge just reaches chartBottom.
        float xStart = sideMargin+innerMargin;
        float yStart = DataUtils.dpToPx(getContext(), 2);
        Canvas canvas = new Canvas(contentBitmap);
        canvas.translate(0, -chartTop);
        int lastIndex = -1;
        float y, x;

        float bottom = chartBottom - yStart;
        // Each present hour is joined to the previous present hour, so gaps are bridged: entries
        // only at hours 3 and 7 give a single segment from 3 to 7.
        for (int i = 0; i < 24; ++ i) {
            HeartRateData.HeartRateEntry hrpoint = hrData.get(i);
            if (hrpoint != null) {
                x = xStart + hourWidth * i;
                y = bottom - hrpoint.value*pixelsPerBpm;
                if (lastIndex >= 0) {
                    hrpoint = hrData.get(lastIndex);
                    canvas.drawLine(lastIndex * hourWidth + xStart, bottom - hrpoint.value*pixelsPerBpm, x, y, linePaint);
                }

                lastIndex = i;
            }
        }

        // Dots are drawn in a second pass so they sit on top of every line segment.
        for (int i = 0; i < 24; ++ i) {
            HeartRateData.HeartRateEntry hrpoint = hrData.get(i);
            if (hrpoint != null) {
                x = xStart + hourWidth * i;
                y = bottom - hrpoint.value * pixelsPerBpm;
                canvas.drawCircle(x, y, yStart, dotPaint);
            }
        }
    }

    /**
     * The given array itself is kept, and the hour range is rebuilt from each hour 0 to 23 that
     * has an entry before reset is called.
     */
    public void setHrData(SparseArray<HeartRateData.HeartRateEntry> heartRateData) {
        resetRange();
        hrData = heartRateData;

        for (int i = 0; i < 24; ++ i) {
            HeartRateData.HeartRateEntry point = hrData.get(i);
            if (point != null) {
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

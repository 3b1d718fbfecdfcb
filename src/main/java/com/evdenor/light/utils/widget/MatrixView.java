/*
 * Draws a 24-hour chart in three stacked bands, with heart rate on top, blood pressure in the
 * middle and breath at the bottom, from readings keyed by hour 0 to 23. prepareChartData computes
 * the band edges, label baselines, value scales and two shaded pressure paths, and every drawing
 * method reads those fields, so it must run first. hasChartData allocates the bitmaps,
 * createContentBitmap draws the paths, lines and dots, and drawContent draws separators, labels
 * and the cached time axis. setData replaces the readings and widens the base range to each hour
 * that has one.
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
import ralviza.HeartRateData;
import ralviza.BreathData;
import ralviza.SelectionHost;
import ralviza.WeakMessageHandler;
import ralviza.DataUtils;

import com.evdenor.light.R;

/**综合健康趋势图*/
public class MatrixView extends SelectionHost implements WeakMessageHandler.MessageListener {
    /**心率点阵的缩放比例*/
    private float heartScale;
    /**血压点阵的缩放比例*/
    private float pressureScale;
    /**呼吸趋势点阵的缩放比例*/
    private float breathScale;
    /**血压背景的上方阴影*/
    private Path systolicBandPath;
    /**血压背景的下方阴影*/
    private Path diastolicBandPath;

    /**画血压背景的画笔*/
    private Paint bandPaint;
    /**画血压背景的画笔*/
    private Paint secondBandPaint;
    /**画刻度和标签的画笔*/
    private Paint axisPaint5;
    /**画曲线的画笔*/
    private Paint linePaint;
    /**画数据点的画笔*/
    private Paint dotPaint;

    /**标签的大小*/
    private int labelTextSize = 12;
    /**标签基线偏移中的上边距*/
    private float labelTextSizeSp = 13.5f;

    /**底边的y坐标*/
    private float bottomY;
    /**标签基线相对区域上边的偏移*/
    private float labelOffset;

    /**心率显示区的上边y坐标*/
    private float heartTopY;
    /**血压显示区的上边y坐标*/
    private float pressureTopY;
    /**呼吸显示区的上边y坐标*/
    private float breathTopY;

    /**
     * Text baselines of the three band labels, each labelOffset below the top of its band.
     */
    private float heartLabelY;
    private float pressureLabelY;
    private float breathLabelY;
    /**
     * Readings by hour 0 to 23; keys outside that range are never read. They start empty, so
     * drawing before setData shows no points.
     */
    private SparseArray<BloodPressureData.BloodPressureItem> pressureData = new SparseArray<BloodPressureData.BloodPressureItem>(
            24);
    private SparseArray<HeartRateData.HeartRateEntry> heartRateData = new SparseArray<HeartRateData.HeartRateEntry>(24);
    private SparseArray<BreathData.BreathEntry> breathData = new SparseArray<BreathData.BreathEntry>(24);

    public MatrixView(Context context) {
        super(context);
        initView(null, 0, context);
    }

    public MatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public MatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    /**设置画笔等*/
    @Override
    public void initView(AttributeSet attrs, int defStyle, Context context) {
        // Base setup runs first, then the paints are created once. drawContent later changes
        // axisPaint5's style, colour and text size on every draw.
        super.initView(attrs, defStyle, context);

        axisPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint5.setStyle(Paint.Style.STROKE);
        axisPaint5.setColor(getResources().getColor(R.color.axisLine));

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1f));

        // Copies linePaint's antialiasing and 1dp stroke width before switching to fill.
        dotPaint = new Paint(linePaint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.lineDot));

        bandPaint = new Paint();
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setColor(getResources().getColor(R.color.xueyaBgLine));
        bandPaint.setAntiAlias(true);
        secondBandPaint = new Paint(bandPaint);
        secondBandPaint.setColor(getResources().getColor(R.color.xueyaBgLine));
    }

    /**生成血压背景的路径*/
    private Path buildBandPath(float xleft, float fromY, float maxTopY, float maxBottomY, float minTopY,
            float minBottomY, float xoffset) {
        // Outlines a closed band over 24 hour widths from xleft, with heights measured upward from
        // fromY. The top edge starts and ends two fifths of the way from minTopY to maxTopY, sits
        // at minTopY between hours 2 and 4, and stays at maxTopY from hour 9 to 21. The bottom
        // edge traces the same shape in reverse with the bottom values.
        Path p = new Path();
        p.moveTo(xleft, fromY - minTopY - (maxTopY - minTopY) / 5 * 2);
        p.lineTo(xleft + 2 * xoffset, fromY - minTopY);
        p.lineTo(xleft + 4 * xoffset, fromY - minTopY);
        p.lineTo(xleft + 9 * xoffset, fromY - maxTopY);
        p.lineTo(xleft + 21 * xoffset, fromY - maxTopY);
        p.lineTo(xleft + 24 * xoffset, fromY - minTopY - (maxTopY - minTopY) / 5 * 2);
        p.lineTo(xleft + 24 * xoffset, fromY - minBottomY - (maxBottomY - minBottomY) / 5 * 2);
        p.lineTo(xleft + 21 * xoffset, fromY - maxBottomY);
        p.lineTo(xleft + 9 * xoffset, fromY - maxBottomY);
        p.lineTo(xleft + 4 * xoffset, fromY - minBottomY);
        p.lineTo(xleft + 2 * xoffset, fromY - minBottomY);
        p.lineTo(xleft, fromY - minBottomY - (maxBottomY - minBottomY) / 5 * 2);
        p.close();
        return p;
    }

    /** 绘图前准备图形数据 */
    @Override
    public void prepareChartData() {
        float line1Y;
        float line2Y;
        // The bands are 80dp, 140dp and 70dp tall and stacked from chartTop; chartBottom then
        // moves to the end of the breath band, 290dp below chartTop.
        heartTopY = chartTop;
        pressureTopY = heartTopY + DataUtils.dpToPx(getContext(), 80f);
        breathTopY = pressureTopY + DataUtils.dpToPx(getContext(), 140f);
        bottomY = breathTopY + DataUtils.dpToPx(getContext(), 70f);

        chartBottom = bottomY;

        // 13.5dp plus half of the 12dp label size gives 19.5dp from each band's top to its label
        // baseline.
        labelOffset = DataUtils.dpToPx(getContext(), labelTextSizeSp)
                + DataUtils.dpToPx(getContext(), (float) labelTextSize) / 2;

        innerMargin = DataUtils.dpToPx(getContext(), 2f);
        // The width less 2dp on each side is split into 24 hours and multiplied by zoomLevel, so
        // at zoom 2 each hour is twice as wide and the content spans twice the view.
        hourWidth = (chartRight - chartLeft - innerMargin * 2) * zoomLevel / 24f;

        heartLabelY = heartTopY + labelOffset;
        pressureLabelY = pressureTopY + labelOffset;
        breathLabelY = breathTopY + labelOffset;

        // Usable height is each band less its label area: 140 - 19.5 - 12 = 108.5dp for pressure
        // and 70 - 19.5 - 12 = 38.5dp for breath.
        line1Y = breathTopY - pressureLabelY - DataUtils.dpToPx(getContext(), (float) labelTextSize);
        line2Y = bottomY - breathLabelY - DataUtils.dpToPx(getContext(), (float) labelTextSize);
 
        float xleft = hourWidth;

        // 108.5dp spread over 140 units gives each pressure unit about 0.775dp.
        pressureScale = line1Y / 140f;
        float kuozhang = pressureScale;

        // Band offsets count pressure units above breathTopY. createContentBitmap puts the value
        // 40 at breathTopY, so an offset of 98 lines up with a reading of 138. Ignoring the 2dp
        // shift, the upper band covers readings from 84 to 138 and the lower band from 54 to 90.
        float sys1 = 98 * kuozhang;
        float dias1 = 68 * kuozhang;
        float sys2 = 74 * kuozhang;
        float dias2 = 44 * kuozhang;

        float sys3 = 50 * kuozhang;
        float dias3 = 30 * kuozhang;
        float sys4 = 34 * kuozhang;
        float dias4 = 14 * kuozhang;

        // Both paths use hourWidth as xoffset, so they stretch with zoom like the data.
        systolicBandPath = buildBandPath(chartLeft, breathTopY, sys1, dias1, sys2, dias2, xleft);
        diastolicBandPath = buildBandPath(chartLeft, breathTopY, sys3, dias3, sys4, dias4, xleft);

        // Heart rate gets 80 - 19.5 - 12 = 48.5dp for 150 units, and breath gets 38.5dp for 60, so
        // a breath value of 30 rises about 19dp.
        heartScale = (pressureTopY - heartLabelY - DataUtils.dpToPx(getContext(), (float) labelTextSize)) / 150f;
        breathScale = line2Y / 60f;
    }

    /** 画分隔线、区域标签和时间轴 */
    @Override
    public void drawContent(Canvas canvas) {
        /** 下面是画刻度 */
        axisPaint5.setStyle(Paint.Style.STROKE);
        // The previous draw left axisPaint5 with the label colour and fill style, so both are
        // reset first.
        axisPaint5.setColor(getResources().getColor(R.color.axisLine));
        canvas.drawLine(chartLeft, bottomY, chartRight, bottomY, axisPaint5);

        /** 画各区域的分隔线 */
        axisPaint5.setStyle(Paint.Style.FILL);
        // Each separator is a 1px filled strip along the top edge of a band.
        canvas.drawRect(chartLeft, heartTopY, chartRight, heartTopY + 1, axisPaint5);
        canvas.drawRect(chartLeft, pressureTopY, chartRight, pressureTopY + 1, axisPaint5);
        canvas.drawRect(chartLeft, breathTopY, chartRight, breathTopY + 1, axisPaint5);

        axisPaint5.setColor(getResources().getColor(R.color.tagText));
        axisPaint5.setTextSize(DataUtils.dpToPx(getContext(), (float) labelTextSize));

        /** 画各区域的标签 */
        canvas.drawText(getResources().getString(R.string.ui_home_sub_xinlv), chartLeft, heartLabelY, axisPaint5);
        canvas.drawText(getResources().getString(R.string.ui_home_sub_xueya), chartLeft, pressureLabelY, axisPaint5);
        canvas.drawText(getResources().getString(R.string.ui_home_sub_huxi), chartLeft, breathLabelY, axisPaint5);

        float sideMargin2 = DataUtils.dpToPx(getContext(), 2f);
        // The time axis is rendered once into cachedBitmap and reused until cacheValid is cleared,
        // as ensureBitmap does for a new bitmap.
        if (!cacheValid) {
            axisPaint5.setColor(getResources().getColor(R.color.axisLine));
            int count;
            if (zoomLevel == 1) {
                count = coarseTimeLabels.length;
            } else {
                count = fineTimeLabels.length;
            }
            // The spacing spreads the labels over 24 hours with the first and last at the ends, so
            // 7 labels give one every 4 hours; at least two labels are needed.
            float d = (24 * hourWidth) / (count - 1);

            float x = sideMargin + innerMargin;
            String mlab[];
            if (zoomLevel == 1) {
                mlab = coarseTimeLabels;
            } else {
                mlab = fineTimeLabels;
            }
            /** 下面绘制时间轴上的圆点和时间标签 */
            float lineY = sideMargin2 + DataUtils.dpToPx(getContext(), 8f);
            // Dots are centred 2dp below the bitmap's top with a 2dp radius, and labels sit on a
            // baseline at 2 + 8 + 5 = 15dp.
            float textBaseLineY = lineY + DataUtils.dpToPx(getContext(), 10f) / 2;
            Canvas canvas2 = new Canvas(cachedBitmap);
            axisPaint5.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                canvas2.drawCircle(x + i * d, sideMargin2, sideMargin2, axisPaint5);
            }

            axisPaint5.setTextSize(DataUtils.dpToPx(getContext(), 10f));
            for (int i = 0; i < count; i++) {
                // Centres each label under its dot by shifting it left by half its measured width.
                float labX = x + i * d - axisPaint5.measureText(mlab[i]) / 2;
                canvas2.drawText(mlab[i], labX, textBaseLineY, axisPaint5);
            }
            cacheValid = true;
        }

        // scratchMatrix takes a copy so contentMatrix is not altered. The shift of chartBottom -
        // 2dp, applied after contentMatrix's transform, moves the dot centres onto the bottom axis
        // line.
        scratchMatrix.set(contentMatrix);
        scratchMatrix.postTranslate(0, chartBottom - sideMargin2);
        canvas.drawBitmap(cachedBitmap, scratchMatrix, axisPaint5);
    }

    /**
     * Allocates cachedBitmap only once, and not before the view has a width; a new bitmap clears
     * cacheValid so the axis is drawn into it.
     */
    private void ensureBitmap(int w, int h) {
        if (cachedBitmap == null) {
            if (viewRect.width() != 0) {
                cachedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                cacheValid = false;
            }
        }
    }

    @Override
    public boolean hasChartData() {
        // Returns false only while the view has no width. Otherwise every call allocates a new
        // content bitmap, as wide as the zoomed view and as tall as the 290dp of bands, and
        // returns true whether or not any readings exist.
        if (viewRect.width() != 0) {
            contentBitmap = Bitmap.createBitmap((int) (viewRect.width() * zoomLevel), (int) (bottomY - heartTopY),
                    Bitmap.Config.ARGB_8888);
            contentBitmapCreated = false;

            float sideMargin2 = DataUtils.dpToPx(getContext(), 2f);
            // The axis bitmap is twice the chart width plus sideMargin wide, and 2*2 + 5 + 10 =
            // 19dp tall.
            ensureBitmap((int) ((chartRight - chartLeft + sideMargin) * 2),
                    (int) (sideMargin2 * 2 + DataUtils.dpToPx(getContext(), 5f) + DataUtils.dpToPx(getContext(),
                            10f)));
            return true;
        }
        return false;

    }

    @Override
    public void createContentBitmap() {
        // If the view still has no width, hasChartData allocates nothing and contentBitmap stays
        // null.
        if (contentBitmap == null) {
            hasChartData();
        }
        Canvas canvas = new Canvas(contentBitmap);
        // The bitmap is drawn at chartTop (heartTopY), so content drawn at view y lands there.
        canvas.translate(0, -heartTopY);

        /*** draw the background */
        canvas.drawPath(systolicBandPath, bandPaint);
        canvas.drawPath(diastolicBandPath, secondBandPaint);
        /*** draw the background end */
        float x = sideMargin + innerMargin;
        float sideMargin2 = DataUtils.dpToPx(getContext(), 2f);

        //心率曲线
        int data = -1;
        // Heart values rise from 2dp above the pressure band's top: a rate of 75 sits 75 * 48.5 /
        // 150 ≈ 24dp higher.
        float startY = pressureTopY - sideMargin2;
        // data holds the last hour that had a reading, and empty hours are skipped, so with
        // readings only at hours 3 and 7 one line joins them directly.
        for (int i = 0; i < 24; i++) {
            HeartRateData.HeartRateEntry d = heartRateData.get(i);
            if (d != null) {
                float sysX = x + i * hourWidth;
                float sysY = startY - d.value * heartScale;
                if (data >= 0) {
                    float dataX = x + data * hourWidth;
                    float lastSysY = startY - heartRateData.get(data).value * heartScale;
                    canvas.drawLine(dataX, lastSysY, sysX, sysY, linePaint);
                }
                data = i;
            }
        }

        // Dots are drawn in a second pass so they sit on top of every line.
        for (int i = 0; i < 24; i++) {
            HeartRateData.HeartRateEntry d = heartRateData.get(i);
            if (d != null) {
                float dataX = x + i * hourWidth;
                float sdataY = startY - d.value * heartScale;
                canvas.drawCircle(dataX, sdataY, sideMargin2, dotPaint);
            }
        }

        // startY2 lies 40 units below breathTopY, so a reading v lands (v - 40) units above
        // breathTopY, less 2dp. An sbp of 120 sits about 80 * 0.775 ≈ 62dp up, and readings under
        // 40 fall into the breath band.
        float blood70LabelY = breathTopY + 40 * pressureScale;
        float startY2 = blood70LabelY - sideMargin2;

        int data2 = -1;
        //血压点阵
        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem d = pressureData.get(i);
            if (d != null) {
                float sysX = x + i * hourWidth;
                float sysY = startY2 - d.sbp * pressureScale;
                float diasY = startY2 - d.dbp * pressureScale;
                // Systolic and diastolic values each get their own line between the same two
                // hours.
                if (data2 >= 0) {
                    float dataX = x + data2 * hourWidth;
                    float lastSysY = startY2 - pressureData.get(data2).sbp * pressureScale;
                    float lastDiasY = startY2 - pressureData.get(data2).dbp * pressureScale;

                    canvas.drawLine(dataX, lastSysY, sysX, sysY, linePaint);
                    canvas.drawLine(dataX, lastDiasY, sysX, diasY, linePaint);
                }
                data2 = i;
            }
        }

        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem d = pressureData.get(i);
            if (d != null) {
                float dataX = x + i * hourWidth;
                float sdataY = startY2 - d.sbp * pressureScale;
                float ddataY = startY2 - d.dbp * pressureScale;
                canvas.drawCircle(dataX, sdataY, sideMargin2, dotPaint);
                canvas.drawCircle(dataX, ddataY, sideMargin2, dotPaint);
            }
        }

        //呼吸曲线
        float sp3 = bottomY - sideMargin2;
        // Breath values rise from 2dp above the bottom line and use the same gap-bridging as the
        // heart curve.
        int data3 = -1;
        for (int i = 0; i < 24; i++) {
            BreathData.BreathEntry d = breathData.get(i);
            if (d != null) {
                float dataX = x + i * hourWidth;
                float breathY = sp3 - d.value * breathScale;
                if (data3 >= 0) {
                    float lastRespX = x + data3 * hourWidth;
                    float lastBreathY = sp3 - breathData.get(data3).value * breathScale;
                    canvas.drawLine(lastRespX, lastBreathY, dataX, breathY, linePaint);
                }
                data3 = i;
            }
        }

        for (int i = 0; i < 24; i++) {
            BreathData.BreathEntry d = breathData.get(i);
            if (d != null) {
                float dataX = x + i * hourWidth;
                float breathY = sp3 - d.value * breathScale;
                canvas.drawCircle(dataX, breathY, sideMargin2, dotPaint);
            }
        }
    }

    public void setData(SparseArray<BloodPressureData.BloodPressureItem> pdata, SparseArray<HeartRateData.HeartRateEntry> hdata,
            SparseArray<BreathData.BreathEntry> rdata) {
        // Clears the base range, extends it by every hour 0 to 23 that has a reading in any of the
        // three arrays, then calls reset. The arrays are stored as given and must not be null.
        resetRange();
        this.pressureData = pdata;
        this.heartRateData = hdata;
        this.breathData = rdata;

        for (int i = 0; i < 24; i++) {
            BloodPressureData.BloodPressureItem bd = pressureData.get(i);
            HeartRateData.HeartRateEntry hd = heartRateData.get(i);
            BreathData.BreathEntry rd = breathData.get(i);
            if (bd != null || hd != null || rd != null) {
                extendRange(i);
            }
        }
        reset();
    }
}

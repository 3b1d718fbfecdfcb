/*
 * Plots one or two value series as smoothed curves above a horizontal axis that is split into
 * equal time frames and labelled with hours of a 24-hour day. Callers set the value range, data,
 * unit and frame count, and each onDraw then maps every value to screen coordinates through
 * DataPoint. It builds a quadratic Path per series, samples that path for its highest and lowest
 * on-screen points and labels them with the series minimum and maximum. The range only has to be
 * set before drawing, because screen positions are computed inside onDraw.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * chart view
 */
public class JournalChartView extends View {

    /**
     * Number of equal intervals on the axis. getXAxisPoints divides by it, so it must stay above
     * zero, and the axis gets one more dot than this count.
     */
    private int timeFrameCount = 4;

    /**
     * Keys are x positions in the units of xMin and xMax, and values are y positions in the units
     * of yMin and yMax. SparseArray iterates in ascending key order, so the curve runs left to
     * right.
     */
    private SparseArray<Float> primaryValues;
    private SparseArray<Float> secondaryValues;

    /**
     * DataPoint maps each value's offset from the minimum over the span xMax - xMin or
     * yMax - yMin. Equal bounds make that float division produce infinity or NaN.
     */
    private int xMin, xMax, yMin, yMax;
    private int paddingTop, paddingBottom;
    private int viewWidth;
    private int viewHeight;
    /**
     * Distance in pixels between the samples findExtremePoints takes along a curve; a larger step
     * can pass over a sharp peak.
     */
    private int sampleStep;
    private int chartWidth;
    /**
     * Pixel y of the axis line; DataPoint also uses it as the lower bound of the value mapping.
     */
    private int axisY;
    /**
     * Equal side margins that centre the chartWidth-wide plot inside the full display width.
     */
    private int marginLeft, marginRight;

    private float pointRadius;
    private float labelOffsetY, labelHeight;
    private float labelPaddingLeft, labelPaddingRight, labelBottomGap;

    private String valueUnit;

    // x coordinate axis
    private float axisStrokeWidth;
    private float axisTextSize;
    private float axisDotRadius;
    private float axisLabelGap;

    private Paint labelBackgroundPaint;
    private Paint linePaint;
    private Paint labelTextPaint;
    private Paint pointPaint;
    private Paint axisPaint;

    /**
     * Kept as fields because drawCurve resets and refills them and findExtremePoints then measures
     * the same paths.
     */
    private Path primaryPath;
    private Path secondaryPath;

    public JournalChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions(context);
        linePaint = createLinePaint(context);
        pointPaint = createPointPaint(context);
        labelTextPaint = createLabelTextPaint(context);
        axisPaint = createAxisPaint();
        // drawLabel replaces this colour before every label, so it only lasts until the first
        // label is drawn.
        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setColor(getResources().getColor(R.color.journal_br_purple));
        primaryPath = new Path();
        secondaryPath = new Path();
    }

    public JournalChartView(Context context){
        this(context, null);
    }

    /**
     * Sizes come from the display, not from layout: the view is always as wide as the screen, and
     * the plot is a fixed 280 dp centred in it. For example, a 1080 px screen at 3x density gives
     * chartWidth 840 and margins of 120 each.
     */
    private void initDimensions(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        viewWidth = dm.widthPixels;
        paddingTop = (int) DataUtils.dpToPx(context, 10);
        paddingBottom = (int) DataUtils.dpToPx(context, 5);
        viewHeight = (int) DataUtils.dpToPx(context, 200);
        sampleStep = (int) DataUtils.dpToPx(context, 5);
        chartWidth = (int) DataUtils.dpToPx(context, 280);
        axisY = (int) DataUtils.dpToPx(context, 165);
        pointRadius = DataUtils.dpToPx(getContext(), 2);
        labelOffsetY = DataUtils.dpToPx(context, 5);
        labelHeight = DataUtils.dpToPx(context, 9);
        labelPaddingLeft = DataUtils.dpToPx(getContext(), 5);
        labelPaddingRight = DataUtils.dpToPx(getContext(), 5);
        labelBottomGap = DataUtils.dpToPx(getContext(), 3);
        axisStrokeWidth = DataUtils.dpToPx(context, 5);
        axisTextSize = DataUtils.dpToPx(context, 7);
        axisDotRadius = DataUtils.dpToPx(context, 1.5f);
        axisLabelGap = DataUtils.dpToPx(context, 8);

        marginLeft = (viewWidth - chartWidth) / 2;
        marginRight = (viewWidth - chartWidth) / 2;
    }

    private Paint createLabelTextPaint(Context context) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(DataUtils.dpToPx(context, 9));
        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always reports screen width by 200 dp, so layout params
        // cannot resize this view.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // x axis
        List<Pair<Float, Float>> xAxisPoints = getXAxisPoints();

        drawAxis(canvas, xAxisPoints);
        // x axis labels
        drawXAxisLabels(canvas, xAxisPoints);

        // primary indicator curve and labels
        SparseArray<DataPoint> dataPoints = toDataPoints(primaryValues);
        // A curve needs at least two points; a lone point is drawn on its own further down.
        if (dataPoints.size() > 1) {
            drawCurve(canvas, primaryPath, dataPoints, linePaint);
        }

        DataPoint[] primaryExtreamPoints = findExtremePoints(primaryPath);

        // Positions come from sampling the drawn curve, but label values come from the raw data,
        // so a smoothed peak shows the real maximum.
        setExtremeValues(primaryExtreamPoints, dataPoints);

        // secondary indicator curve and labels
        if ( null == secondaryValues || 0 == secondaryValues.size() ) {
            int dataSize = dataPoints.size();
            if ( dataSize > 1 ) {
                drawPoints(canvas, primaryExtreamPoints, pointPaint, false, false);
            } else if ( dataSize == 1 ) {
                drawPoint(canvas, dataPoints.valueAt(0), pointPaint, false, false);
            }
        } else {
            SparseArray<DataPoint> secDataPoints = toDataPoints(secondaryValues);

            int secSize = secDataPoints.size();
            if (secSize > 1) {
                drawCurve(canvas, secondaryPath, secDataPoints, linePaint);
                DataPoint[] secondaryPoints = findExtremePoints(secondaryPath);

                setExtremeValues(secondaryPoints, secDataPoints);

                if (dataPoints.size() > 1) {
                    drawPoints(canvas, primaryExtreamPoints, pointPaint, true, true);
                } else if (dataPoints.size() == 1) {
                    drawPoint(canvas, dataPoints.valueAt(0), pointPaint, true, true);
                }
                drawPoints(canvas, secondaryPoints, pointPaint, true, false);
            } else if ( secSize == 1 ) {
                // Here the primary curve, if drawn above, gets only its first point labelled
                // rather than its extremes.
                drawPoint(canvas, dataPoints.valueAt(0), pointPaint, true, true);
                drawPoint(canvas, secDataPoints.valueAt(0), pointPaint, true, false);
            }
        }
    }

    /**
     * Overwrites the value fields of the two sampled points with the series minimum and maximum,
     * truncated to int. It reads keys 0 to size-1, which toDataPoints always produces. For
     * example, values 3.7, 9.2 and 5.0 give min 3 and max 9. An empty series leaves the points
     * unchanged.
     */
    private void setExtremeValues(DataPoint[] primaryExtreamPoints, SparseArray<DataPoint> dataPoints) {
        DataPoint minP = primaryExtreamPoints[0];
        DataPoint maxP = primaryExtreamPoints[1];
        int size = dataPoints.size();
        if (size == 0) {
            return;
        }
        int max=(int)dataPoints.get(0).value;
        int min=(int)dataPoints.get(0).value;
        for (int i = 1; i < size; i++) {
            int t = (int)dataPoints.get(i).value;
            max = max<t? t: max;
            min = min<=t? min: t;
        }
        minP.value = min;
        maxP.value = max;
    }

    private void drawAxis(Canvas canvas, List<Pair<Float, Float>> points) {
        // Flattened to x, y pairs; the axis runs from the first pair to the last.
        float[] pointsArray = toPointArray(points);
        canvas.drawLine(pointsArray[0], pointsArray[1], pointsArray[pointsArray.length - 2], pointsArray[pointsArray.length - 1], axisPaint);
    }

    private Paint createAxisPaint() {
        Paint paint = new Paint();
        // The width is 4 raw pixels, not dp, so the axis thickness does not scale with density.
        paint.setStrokeWidth(4);
        paint.setColor(getResources().getColor(R.color.journal_xaxis_green));
        return paint;
    }

    private Paint createPointPaint(Context context) {
        Paint paint = new Paint();
        paint.setStrokeWidth(DataUtils.dpToPx(context, 4));
        paint.setColor(getResources().getColor(R.color.journal_br_purple));
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * points[0] is the lower-value extreme and points[1] the higher. In single mode the min label
     * goes below and the max above; in dual mode both labels follow isExpansion.
     */
    private void drawPoints(Canvas canvas, DataPoint[] points, Paint linePaint, boolean isDualMode, boolean isExpansion) {
        DataPoint minP = points[0];
        DataPoint maxP = points[1];

        canvas.drawCircle(minP.screenX, minP.screenY, pointRadius, linePaint);
        canvas.drawCircle(maxP.screenX, maxP.screenY, pointRadius, linePaint);

        if ( !isDualMode ) {
            drawLabel(canvas, minP, labelBackgroundPaint, labelTextPaint, false);
            drawLabel(canvas, maxP, labelBackgroundPaint, labelTextPaint, true);
        } else {
            drawLabel(canvas, minP, labelBackgroundPaint, labelTextPaint, isExpansion);
            drawLabel(canvas, maxP, labelBackgroundPaint, labelTextPaint, isExpansion);
        }
    }

    private void drawPoint(Canvas canvas, DataPoint p, Paint linePaint, boolean isDualMode, boolean isExpansion) {
        canvas.drawCircle(p.screenX, p.screenY, pointRadius, linePaint);

        if ( !isDualMode ) {
            drawLabel(canvas, p, labelBackgroundPaint, labelTextPaint, false);
        } else {
            drawLabel(canvas, p, labelBackgroundPaint, labelTextPaint, isExpansion);
        }
    }

    /**
     * The label shows the value truncated to int plus the unit. When isExpansion is false the
     * background box hangs below the point, starting labelOffsetY down; when true it sits above,
     * ending labelOffsetY up. The box is the text width plus the left and right padding, and
     * labelHeight plus labelBottomGap tall.
     */
    private void drawLabel(Canvas canvas, DataPoint P, Paint bgPaint, Paint textPaint, boolean isExpansion) {
        String mText = String.valueOf((int) P.value);
        if (!TextUtils.isEmpty(valueUnit)) {
            mText = mText + valueUnit;
        }

        float textWidth = textPaint.measureText(mText);
        if ( !isExpansion ) {
            bgPaint.setColor(getResources().getColor(R.color.journal_br_light_purple_a70));
            int left = (int) (P.screenX - textWidth / 2 - labelPaddingLeft);
            int top = (int) (P.screenY + labelOffsetY);
            int right = (int) (P.screenX + textWidth / 2 + labelPaddingRight);
            int bottom = (int) (P.screenY + labelOffsetY + labelHeight + labelBottomGap);
            Rect bgRect = new Rect(left, top, right, bottom);
            canvas.drawRect(bgRect, bgPaint);
            // The baseline is labelHeight below the box top, leaving labelBottomGap of box under
            // the text.
            canvas.drawText(mText, P.screenX - textWidth / 2, P.screenY + labelOffsetY + labelHeight, textPaint);
        } else {
            bgPaint.setColor(getResources().getColor(R.color.journal_br_purple_a70));
            int left = (int) (P.screenX - textWidth / 2 - labelPaddingLeft);
            int top = (int) (P.screenY - labelOffsetY - labelHeight - labelBottomGap);
            int right = (int) (P.screenX + textWidth / 2 + labelPaddingRight);
            int bottom = (int) (P.screenY - labelOffsetY);
            Rect bgRect = new Rect(left, top, right, bottom);
            canvas.drawRect(bgRect, bgPaint);
            // Mirrors the lower case: the baseline sits labelBottomGap above the box bottom.
            canvas.drawText(mText, P.screenX - textWidth / 2, P.screenY - labelBottomGap - labelOffsetY, textPaint);
        }
    }

    private Paint createLinePaint(Context context) {
        Paint paint = new Paint();
        paint.setStrokeWidth(DataUtils.dpToPx(context, 1.5f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.journal_br_purple));
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Walks the path every sampleStep pixels from its start and keeps the positions with the
     * largest and smallest screen y. Screen y grows downward, so the largest y is the lowest
     * value: it becomes minP at index 0, and the smallest y becomes maxP. Strict comparisons keep
     * the earliest sample on ties.
     */
    private DataPoint[] findExtremePoints(Path path) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float pathLength = pathMeasure.getLength();
        float[] pos = {0, 0};
        pathMeasure.getPosTan(0, pos, null);
        float minX = pos[0];
        float minY = pos[1];
        float maxX = pos[0];
        float maxY = pos[1];
        for (int distance = 1; distance < pathLength; distance += sampleStep) {
            pathMeasure.getPosTan(distance, pos, null);
            if (pos[1] > maxY) {
                maxY = pos[1];
                maxX = pos[0];
            }
            if (pos[1] < minY) {
                minY = pos[1];
                minX = pos[0];
            }
        }
        DataPoint minP = new DataPoint();
        minP.setScreenPosition(maxX, maxY);
        DataPoint maxP = new DataPoint();
        maxP.setScreenPosition(minX, minY);
        return new DataPoint[]{minP, maxP};
    }

    /**
     * Builds a smoothed path. Each data point in turn becomes a quadratic control point, and the
     * curve passes through the midpoints between neighbours and ends exactly on the last point.
     * With x at 10, 20 and 30 this gives moveTo 10, a quad ending at 15, then a quad with control
     * 20 ending at 30. x is truncated to int, so midpoint x uses integer division: 10 and 21 give
     * 15.
     */
    private void drawCurve(Canvas canvas, Path path, SparseArray<DataPoint> points, Paint paint) {
        Pair<Integer, Float> startPoint = new Pair<>((int) points.valueAt(0).screenX, points.valueAt(0).screenY);
        path.reset();
        path.moveTo(startPoint.first, startPoint.second);
        int count = points.size();
        for (int i = 1; i < count; i++) {
            Pair<Integer, Float> endPoint = new Pair<>((int) points.valueAt(i).screenX, points.valueAt(i).screenY);
            // need to interpolate a midpoint to add a new quad to the curve
            if (i < count - 1) {
                path.quadTo(startPoint.first, startPoint.second, (startPoint.first + endPoint.first) / 2, (startPoint.second + endPoint.second) / 2);
            } else {
                path.quadTo(startPoint.first, startPoint.second, endPoint.first, endPoint.second);
            }
            startPoint = endPoint;
        }
        canvas.drawPath(path, paint);
    }

    /**
     * These bounds feed DataPoint and take effect at the next draw, because data points are
     * rebuilt in onDraw. Nothing here requests a redraw.
     */
    public void setDataRange(int xMin, int xMax, int yMin, int yMax) {
        this.xMax = xMax;
        this.xMin = xMin;
        this.yMax = yMax;
        this.yMin = yMin;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }

    /**
     * Takes effect at the next draw; nothing here requests one.
     */
    public void setTimeFrameCount(int count){timeFrameCount=count;}
    /**
     * Draws a dot and an hour label at each axis point. The first and last dots are pulled inward
     * by their radius so they sit inside the line ends. Every label is centred using the width of
     * "88:88". Label i shows i*24/count hours with integer division: count 4 gives 00:00, 06:00,
     * 12:00, 18:00 and 24:00, while count 5 gives 00, 04, 09, 14, 19 and 24.
     */
    private void drawXAxisLabels(Canvas canvas, List<Pair<Float, Float>> points) {
        Paint linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.journal_xaxis_green));
        linePaint.setStrokeWidth(axisStrokeWidth);
        Paint textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.journal_xaxis_text_green));
        textPaint.setStrokeWidth(10);
        textPaint.setTextSize(axisTextSize);

        String mText = "88:88";
        float textWidth = textPaint.measureText(mText);
        for (int i = 0, len = points.size(); i < len; ++i) {
            Pair<Float, Float> point = points.get(i);
            float adjustedX;
            if (i == 0) {
                adjustedX = point.first + axisDotRadius;
            } else if (i == len - 1) {
                adjustedX = point.first - axisDotRadius;
            } else {
                adjustedX = point.first;
            }
            canvas.drawCircle(adjustedX, point.second, axisDotRadius, linePaint);

            mText = String.format(Locale.getDefault(), "%02d:00", i * 24 / timeFrameCount);
            canvas.drawText(mText, adjustedX - textWidth / 2, point.second + axisDotRadius + axisLabelGap, textPaint);
        }
    }

    /**
     * Returns timeFrameCount + 1 evenly spaced points on the axis line. Frame width uses integer
     * division: 840 px with 4 frames gives 210 px steps. Any remainder leaves the last point short
     * of the right margin.
     */
    public ArrayList<Pair<Float, Float>> getXAxisPoints() {
        ArrayList<Pair<Float, Float>> points = new ArrayList<>();

        int timeFrameWidth = (viewWidth - marginLeft - marginRight) / timeFrameCount;
        for (int i = 0; i < timeFrameCount + 1; i++) {
            points.add(new Pair<>((float) (i * timeFrameWidth + marginLeft), (float) axisY));
        }
        return points;
    }

    private float[] toPointArray(List<Pair<Float, Float>> points) {
        float[] array = new float[points.size() * 2];
        for (int i = 0; i < array.length; i++) {
            int row = i / 2;
            if (i % 2 == 0) {
                array[i] = points.get(row).first;
            } else {
                array[i] = points.get(row).second;
            }
        }
        return array;
    }

    /**
     * Stores the references only and requests no redraw. A null or empty secondary draws the
     * primary alone, while the primary must be non-null by the time onDraw runs, since
     * toDataPoints iterates it.
     */
    public void setData(SparseArray<Float> primary, SparseArray<Float> secondary) {
        primaryValues = primary;
        secondaryValues = secondary;
    }

    /**
     * Re-keys the values as 0 to n-1 in ascending key order and keeps each original key as the
     * time; setExtremeValues relies on these dense keys.
     */
    private SparseArray<DataPoint> toDataPoints(SparseArray<Float> values) {
        SparseArray<DataPoint> points = new SparseArray<>();
        for (int i = 0; i < values.size(); i++) {
            points.put(i, new DataPoint(values.keyAt(i), values.valueAt(i)));
        }
        return points;
    }

    /**
     * An inner class, so its constructor can read the view's current range and sizes. Points made
     * with the no-argument constructor carry only a screen position.
     */
    class DataPoint {
        float time = 0;
        float value = 0;
        float screenX;
        float screenY;

        DataPoint() {
        }

        public void setScreenPosition(float x, float y) {
            screenX = x;
            screenY = y;
        }

        public DataPoint(float time, float value) {
            this.time = time;
            this.value = value;
            // Maps time linearly across the plot width and value linearly upward. In dp, with
            // paddingTop 10, paddingBottom 5 and axisY 165, yMin lands at 165 - 5 + 10 = 170 and
            // yMax at 2 * 10 = 20. With xMin 0 and xMax 24, time 12 lands at the plot centre.
            screenX = (time - xMin) / (xMax - xMin) * (viewWidth - marginLeft - marginRight) + marginLeft;
            screenY = axisY - paddingBottom - ((value - yMin) / (yMax - yMin)) * (axisY - paddingBottom - paddingTop) + paddingTop;
        }
    }
}

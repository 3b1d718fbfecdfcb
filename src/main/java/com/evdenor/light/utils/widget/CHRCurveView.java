/*
 * Draws six labeled horizontal level rows, a time axis with start and end labels below them, and a
 * smooth curve through the records. The curve is stroked with a vertical gradient, so its color
 * follows the row it passes through. setData copies the records, stores the time window and the
 * per-level ratios, and requests a redraw. onDraw runs drawAxes before drawCurve: drawAxes draws
 * the rows through drawLevelLabel, sets baselineY and converts each record into a screen point in
 * the points field, which drawCurve then turns into the curve. A record's time maps to x across
 * the width to the right of a 53dp margin, and its level and value map to y within that level's
 * row.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import ralviza.ChartRecord;
import ralviza.DataUtils;

import com.evdenor.light.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CHRCurveView extends View {
    /**
     * Six stops, one per level color; the first color is held flat over the top 10% of the
     * gradient.
     */
    private static final float[] GRADIENT_STOPS = new float[]{0.1f, 0.33f, 0.5f, 0.67f, 0.83f, 1};
    /**
     * Static, so every constructor call rewrites these from resources and all instances share one
     * set.
     */
    private static final int[] GRADIENT_COLORS = new int[6];
    /**
     * Maps levels 1 to 6 onto the same six colors for the row labels.
     */
    private static final SparseIntArray LEVEL_COLORS = new SparseIntArray(5);

    private ArrayList<ChartRecord> records;
    private long startTime, timeSpan;
    /**
     * The value units that fill one row, keyed by level; every level present in the records needs
     * an entry.
     */
    private SparseArray<Double> ratios;
    private Paint labelPaint, levelLinePaint, curvePaint, axisPaint, tickPaint;
    private Path curvePath;
    private Paint timePaint;
    private int viewWidth;

    public CHRCurveView(Context context) {
        this(context, null);
    }

    public CHRCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CHRCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        Resources r = getContext().getResources();
        GRADIENT_COLORS[0] = r.getColor(R.color.bg_chr_section_level1);
        GRADIENT_COLORS[1] = r.getColor(R.color.bg_chr_section_level2);
        GRADIENT_COLORS[2] = r.getColor(R.color.bg_chr_section_level3);
        GRADIENT_COLORS[3] = r.getColor(R.color.bg_chr_section_level4);
        GRADIENT_COLORS[4] = r.getColor(R.color.bg_chr_section_level5);
        GRADIENT_COLORS[5] = r.getColor(R.color.bg_chr_section_level6);
        LEVEL_COLORS.put(1, GRADIENT_COLORS[0]);
        LEVEL_COLORS.put(2, GRADIENT_COLORS[1]);
        LEVEL_COLORS.put(3, GRADIENT_COLORS[2]);
        LEVEL_COLORS.put(4, GRADIENT_COLORS[3]);
        LEVEL_COLORS.put(5, GRADIENT_COLORS[4]);
        LEVEL_COLORS.put(6, GRADIENT_COLORS[5]);

        records = new ArrayList<>();
        labelPaint = new Paint();
        levelLinePaint = new Paint();
        axisPaint = new Paint();
        tickPaint = new Paint();
        timePaint = new Paint();
        curvePath = new Path();
        curvePaint = new Paint();

        labelPaint.setColor(Color.RED);
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(DataUtils.dpToPx(context, 12));

        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setStrokeWidth(2);
        curvePaint.setAntiAlias(true);

        levelLinePaint.setStyle(Paint.Style.FILL);
        levelLinePaint.setColor(context.getResources().getColor(R.color.chr_cure_line));
        levelLinePaint.setAntiAlias(true);

        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setColor(context.getResources().getColor(R.color.chr_cure_bottom_line));
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(2);

        tickPaint.set(axisPaint);
        tickPaint.setStrokeWidth(4);

        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(context.getResources().getDimension(R.dimen.common_text_s7));
        timePaint.setColor(context.getResources().getColor(R.color.font_common_blue1));
        if (!isInEditMode()) {
            timePaint.setTypeface(DataUtils.getDinBoldTypeface());
            DataUtils.applyFontToPaint(timePaint);
        }

        // 30dp per level row; onMeasure asks for six rows plus 24dp for the time axis, 204dp in
        // all.
        rowHeight = DataUtils.dpToPx(context, 30);
    }

    /**
     * Nothing is drawn until records are set. drawAxes must run first because it sets baselineY
     * and builds points, which drawCurve uses.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (records == null || records.isEmpty()) {
            return;
        }

        // 背景色
        canvas.drawColor(getContext().getResources().getColor(R.color.chr_cure_bg));
        drawAxes(canvas);
        drawCurve(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The desired width is the size offered in the parent's spec, so the width comes
        // from the parent's spec.
        int measuredWidth = measureSize(View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
        int specHeight = (int) (6 * rowHeight + DataUtils.dpToPx(getContext(), 24));
        int measuredHeight = measureSize(specHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the desired size at the parent's limit, and
     * any other mode uses the desired size; for example, a desired 600 under AT_MOST 500 gives
     * 500.
     */
    public int measureSize(int specSize, int measureSpec) {
        int measureMode = View.MeasureSpec.getMode(measureSpec);
        int measureSize = View.MeasureSpec.getSize(measureSpec);
        int finalSize = 0;
        if (measureMode == View.MeasureSpec.EXACTLY) {
            finalSize = measureSize;
        } else if (measureMode == View.MeasureSpec.AT_MOST) {
            finalSize = Math.min(specSize, measureSize);
        } else {
            // default size
            finalSize = specSize;
        }
        return finalSize;
    }

    /**
     * Records are copied into the view's own list, while ratios are kept by reference.
     */
    public void setData(ArrayList<ChartRecord> records, long startTime, long timeSpan, SparseArray<Double> ratios) {
        this.startTime = startTime;
        this.timeSpan = timeSpan;
        this.records.clear();
        this.records.addAll(records);
        this.ratios = ratios;
        invalidate();
    }

    /**
     * One screen point per record, rebuilt by drawAxes on every draw.
     */
    private PointF[] points;

    /**
     * Each segment is a quadratic curve ending at the midpoint of two neighbouring points. Its
     * control point is the first point, moved vertically away from the midpoint by half their
     * height difference. The last quadTo has its control on the endpoint, so the final piece is
     * straight. Example: points (0,100) and (10,60) give the midpoint (5,80) and the control
     * (0,110).
     */
    private void drawCurve(Canvas canvas) {
        this.curvePath.reset();
        this.curvePath.moveTo(this.points[0].x, this.points[0].y);

        int count = points.length;
        for (int i = 0; i < points.length - 1; i++) {
            float centerX = (points[i].x + points[i + 1].x) / 2;
            float centerY = (points[i].y + points[i + 1].y) / 2;

            this.curvePath.quadTo(points[i].x, points[i].y - (centerY - points[i].y) / 2, centerX, centerY);
        }

        this.curvePath.quadTo(points[count - 1].x, points[count - 1].y, points[count - 1].x, points[count - 1].y);

        // A vertical gradient from the top of the view to the baseline, so the stroke color
        // depends only on height.
        LinearGradient gradient = new LinearGradient(0f, 0f, 0f, baselineY, GRADIENT_COLORS, GRADIENT_STOPS, Shader.TileMode.CLAMP);

        this.curvePaint.setShader(gradient);
        canvas.drawPath(this.curvePath, this.curvePaint);
    }

    /**
     * Draws in this order: the six level rows, the baseline under the sixth row, the start and end
     * time labels with their ticks, and then the record positions.
     */
    private void drawAxes(Canvas canvas) {
        viewWidth = getWidth();
        this.lineStartX = 0;
        float lineEndX = viewWidth;
        this.currentY = 0;
        Resources r = getResources();
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level1), 1);
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level2), 2);
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level3), 3);
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level4), 4);
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level5), 5);
        drawLevelLabel(canvas, r.getString(R.string.ui_chr_detail_hr_level6), 6);

        // currentY now equals baselineY, the bottom edge of the sixth row.
        canvas.drawLine(lineStartX, currentY, lineEndX, currentY, axisPaint);

        float dataItemX = DataUtils.dpToPx(getContext(), 53);
        int recordSize = records.size();
        int visibilitySize = Math.min(recordSize, 20);
        if (visibilitySize == 20 || Math.max(recordSize, 2) != 2) {
        }
        float ticklen = DataUtils.dpToPx(getContext(), 2);
        float sy = baselineY + ticklen;

        // Times use an hour-and-minute pattern from resources. The start label is centered at
        // 51dp, near the data start, and the end label is right-aligned at the view edge.
        SimpleDateFormat f = new SimpleDateFormat(r.getString(R.string.dateformat_hh_mm));
        String startTimeLabel = f.format(new Date(startTime));
        float tw =  timePaint.measureText(startTimeLabel);
        Paint.FontMetrics fm = timePaint.getFontMetrics();
        // Label text height rounded up plus 2px, so the labels sit that far below the tick ends.
        int h = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
        canvas.drawText(startTimeLabel, DataUtils.dpToPx(getContext(), 51) - tw / 2, baselineY + h + ticklen, timePaint);
        canvas.drawLine(dataItemX, baselineY, dataItemX, sy, tickPaint);
        String endTime = f.format(new Date(startTime + timeSpan));
        tw =  timePaint.measureText(endTime);
        canvas.drawText(endTime, viewWidth - tw,  baselineY + h + ticklen, timePaint);
        canvas.drawLine(viewWidth - 2, baselineY, viewWidth - 2, sy, tickPaint);

        float[] lines = new float[recordSize * 4];
        // Pixels per time unit. Example: 941px of data width over a span of 1000 puts a record 500
        // after startTime at 470.5 + dataItemX.
        float dis = (viewWidth - dataItemX) / (float) timeSpan;
        // Requires at least two records, since the first two are read here.
        ChartRecord record = records.get(0);
        lines[0] = (record.time - startTime) * dis + dataItemX;
        lines[1] = toPixelY(record);

        ChartRecord lastRecord = records.get(1);
        lines[2] = (lastRecord.time - startTime) * dis + dataItemX;
        lines[3] = toPixelY(lastRecord);

        float maxY = 0.0F;
        float topH = 999.0F;
        points = new PointF[recordSize];
        points[0] = new PointF(lines[0], lines[1]);

        // Each segment starts where the previous one ended, so points[idx] is the position of
        // record idx; the loop stops after filling the last record's point.
        for (int idx = 1; idx < recordSize; ++idx) {
            lines[idx * 4 + 0] = lines[(idx - 1) * 4 + 2];
            lines[idx * 4 + 1] = lines[(idx - 1) * 4 + 3];
            points[idx] = new PointF(lines[idx * 4 + 0], lines[idx * 4 + 1]);

            if (idx != recordSize - 1) {
                ChartRecord r2 = records.get(idx + 1);
                lines[idx * 4 + 2] = (r2.time - startTime) * dis + dataItemX;
                float pointY = toPixelY(r2);
                if (pointY > maxY) {
                    maxY = pointY;
                } else if (pointY < topH) {
                    topH = pointY;
                }

                lines[idx * 4 + 3] = pointY;
            } else {
                break;
            }
        }
    }

    private float toPixelY(ChartRecord record) {
        return levelToY(record.value, record.level);
    }

    private float rowHeight;

    /**
     * Level L rests on the bottom edge of row L, counted from the top, and the value rises from
     * there by rowHeight / ratio pixels per unit, so a value equal to the ratio fills the row.
     * Example: rowHeight 78, ratio 20, level 6 and value 10 give baselineY minus 39.
     */
    private float levelToY(int value, int level) {
        // 每个等级占一行的高度
        float levelHeight = rowHeight;
        double ratio = ratios.get(level).doubleValue();
        double valueStep = levelHeight / ratio;
        float y = (float) (baselineY - levelHeight * (6 - level) - valueStep * value);
        return y;
    }

    /**
     * An int, so each += rowHeight truncates: at 78.75px per row the lines fall at 78, 156, 234
     * and so on.
     */
    private int currentY;

    private float lineStartX;
    private float baselineY;

    private float maxLabelWidth;

    /**
     * The color argument is a level number used to pick the label color from LEVEL_COLORS. The
     * label's left edge sits on lineStartX, and its baseline one text height plus 1dp below the
     * row's top line. After the row line is drawn, currentY moves down one row and baselineY
     * follows it.
     */
    private void drawLevelLabel(Canvas canvas, String label, int color) {

        float[] lines = new float[4];
        Paint.FontMetricsInt fm = labelPaint.getFontMetricsInt();
        // start draw line
        lines[0] = this.lineStartX;
        lines[1] = this.currentY;
        // end draw line
        lines[2] = this.viewWidth;
        lines[3] = this.currentY;
        labelPaint.setColor(LEVEL_COLORS.get(color));

        float labelWidth = this.labelPaint.measureText(label);
        if (labelWidth > this.maxLabelWidth) {
            this.maxLabelWidth = labelWidth;
        }
        canvas.drawText(label, labelWidth / 2 + lineStartX, fm.bottom - fm.top + currentY + DataUtils.dpToPx(getContext(), 1), labelPaint);

        canvas.drawLines(lines, levelLinePaint);
        currentY += rowHeight;
        baselineY = currentY;

    }
}

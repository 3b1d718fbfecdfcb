/*
 * Draws a mood chart: a filled outer disk, a cross through the middle, a white inner disk with a
 * center label, four quadrant labels, and one dot for each MoodModel passed to setData. The
 * constructor prepares the paints, the label strings and dp-based sizes, and setForDisplay swaps
 * those sizes for fixed pixel values. setData stores the points and requests a redraw. onDraw
 * recomputes the center and radius from the view width on every pass, then hands each stored point
 * to drawMoodDot, which places it from its normalized position and its moodValue (a quadrant for 1
 * to 4, the center for 5).
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;
import ralviza.MoodModel;

import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MoodDiagramView extends View {

    private Paint fatigueArcPaint = new Paint();    //疲劳度区域绘制的画笔
    private Paint outArcPaint = new Paint();
    private Paint outArcFillPaint = new Paint();
    private Paint outArcBgPaint = new Paint();
    private float arcStrokeWidth = 20;  //疲劳度区域画笔的宽度
    private Paint centerCirclePaint = new Paint(); //中心圆的画笔
    private Paint outCirclePaint = new Paint();        //外圆 画笔
    private Paint centerBgPaint = new Paint();
    private Paint centerTextPaint = new Paint();    //中心文字画笔
    private Paint crossPaint = new Paint();    //十字线画笔

    private Paint fatigueValuePaint = new Paint();                // 疲劳值画笔
    private Paint fatigueTextPaint = new Paint();                 //疲劳值描述
    private Paint dotPaint = new Paint();                // 心情坐标点的画笔
    private Paint dotFillPaint = new Paint();
    private Paint circleLinePaint = new Paint();   //圆边边缘线条画笔
    private Paint outerRingPaint;
    /**
     * Index i is drawn at dir[i] in onDraw, and the strings line up with the quadrants drawMoodDot
     * picks: index 0 bottom right (moodValue 2), 1 bottom left (moodValue 1), 2 top left
     * (moodValue 3), 3 top right (moodValue 4).
     */
    private String[] moodLabels = new String[4];
    /**
     * Drawn at the chart center, where drawMoodDot places dots whose moodValue is 5.
     */
    private String centerLabel;
    /**
     * In drawMoodDot this is the radius of a circle around the center: dots for moodValue 5 are
     * scaled inside it, and dots for the other values are pushed out of it.
     */
    private float outerRadius;
    /**
     * onDraw overwrites this with half the view width before any dot is drawn, so drawMoodDot
     * works with that value and not with the dp or pixel value set elsewhere.
     */
    private float centerRadius;
    private float dotRadius;
    private float labelDistance;
    private float centerTextSize;
    private float labelTextSize;
    /**
     * The constructor leaves this at 0, and it only gets a value when setForDisplay actually
     * changes the mode.
     */
    private float labelOffset;  //底部文字离虚线偏移量
    private float centerX;
    private float centerY;

    /**
     * Read by onDraw only while hasData is true.
     */
    private ArrayList<MoodModel> moodPoints;
    private boolean hasData;
    /**
     * Starts false, so a first call to setForDisplay(false) changes nothing.
     */
    private boolean forDisplay;

    public MoodDiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Same sizes as the non-display branch of setForDisplay, except labelOffset.
        outerRadius = DataUtils.dpToPx(context, 53f);
        centerRadius = DataUtils.dpToPx(context, 100.5f);
        labelDistance = DataUtils.dpToPx(context, 42);
        dotRadius = DataUtils.dpToPx(context, 4);

        centerTextSize = DataUtils.dpToPx(getContext(), 14);
        labelTextSize = DataUtils.dpToPx(getContext(), 12);

        //处理疲劳度区域圆圈的画笔
        fatigueArcPaint.setStyle(Paint.Style.STROKE);   //说明：空心，也就是说画笔画出来的是圆圈
        fatigueArcPaint.setStrokeWidth(arcStrokeWidth); //画笔的宽度
        fatigueArcPaint.setAntiAlias(true); //抗锯齿处理
        Resources res = getResources();
        fatigueArcPaint.setColor(res.getColor(R.color.body_state_fatigue_circle));

        outArcPaint.setStyle(Paint.Style.STROKE);
        outArcPaint.setAntiAlias(true);
        outArcPaint.setStrokeWidth(DataUtils.dpToPx(context, 10.5f));
        outArcPaint.setColor(res.getColor(R.color.body_state_out_arc_draw));
        outArcFillPaint.setStyle(Paint.Style.FILL);
        outArcFillPaint.setColor(res.getColor(R.color.body_state_out_arc_draw));

        outArcBgPaint.setStyle(Paint.Style.FILL);
        outArcBgPaint.setColor(res.getColor(R.color.body_state_out_arc));

        centerCirclePaint.setColor(Color.WHITE);
        centerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerCirclePaint.setAntiAlias(true);

        outCirclePaint.setStyle(Paint.Style.STROKE);
        outCirclePaint.setAntiAlias(true);
        outCirclePaint.setStrokeWidth(DataUtils.dpToPx(context, 1));
        outCirclePaint.setColor(res.getColor(R.color.body_state_out_circle));

        centerBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerBgPaint.setAntiAlias(true);
        centerBgPaint.setColor(res.getColor(R.color.body_state_center_mood_bg));

        centerTextPaint.setTextSize(res.getDimension(R.dimen.common_text_s5));
        centerTextPaint.setColor(res.getColor(R.color.share_bodystate_purple));
        centerTextPaint.setAntiAlias(true);

        circleLinePaint.setColor(res.getColor(R.color.body_state_circle_line));
        circleLinePaint.setStrokeWidth(DataUtils.dpToPx(context, 1));
        circleLinePaint.setAntiAlias(true);

        outerRingPaint = new Paint();
        outerRingPaint.setColor(res.getColor(R.color.share_mood_outer_ring_bg));
        outerRingPaint.setAntiAlias(true);

        fatigueTextPaint.setColor(res.getColor(R.color.body_state_faigue_text));
        fatigueTextPaint.setTextSize(labelTextSize);
        fatigueTextPaint.setAntiAlias(true);

        crossPaint.setColor(res.getColor(R.color.share_cross_color));
        crossPaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1));


        fatigueValuePaint.setColor(res.getColor(R.color.main_ui_body_view_fatigue_value));
        fatigueValuePaint.setTextSize(res.getDimension(R.dimen.common_text_s10));
        fatigueValuePaint.setAntiAlias(true);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(res.getColor(R.color.body_state_faigue_circle));
        dotPaint.setAntiAlias(true);

        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setColor(Color.WHITE);
        dotFillPaint.setAntiAlias(true);

        moodLabels[0] = res.getString(R.string.dt_mood_type_2);
        moodLabels[1] = res.getString(R.string.dt_mood_type_1);
        moodLabels[2] = res.getString(R.string.dt_mood_type_3);
        moodLabels[3] = res.getString(R.string.dt_mood_type_4);
        centerLabel = res.getString(R.string.dt_mood_type_5);
    }

    /**
     * Maps one mood point to screen coordinates and draws it as a filled dot of dotRadius. The
     * stored position is divided by 1,000,000 and clamped to -1..1. The moodValue then picks
     * either the center area or one quadrant, and the dot is nudged pixel by pixel so it stays
     * outside the outerRadius circle and inside the centerRadius circle.
     */
    private void drawMoodDot(Canvas canvas, MoodModel state, float centerX, float centerY) {
        // Example: positionX 500000 gives 0.5, and 2500000 gives 2.5, which is clamped to 1.
        float x = state.positionX / 1000000f;
        x = x > 1f ? 1f : (x < -1f ? -1f : x);
        float y = state.positionY / 1000000f;
        y = y > 1f ? 1f : (y < -1f ? -1f : y);
        Path path = new Path();
        path.addCircle(centerX, centerY, outerRadius, Path.Direction.CCW);
        RectF r = new RectF();  //Region用的
        path.computeBounds(r, true);
        // The Region starts as the path's bounding rectangle, and setPath then clips it to the
        // circle itself, so contains() tests the disk and not its square.
        Region region = new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        region.setPath(path, region);
        // Center case: rr is outerRadius times sin 45°, about 0.707, so a point at (±1, ±1) lands
        // on the circle's diagonal. Each coordinate is then pulled toward the center by dotRadius.
        // Example: outerRadius 106 gives rr ≈ 75, so x = 1 becomes centerX + 75 − dotRadius.
        if (state.moodValue == 5) {
            float rr = (float) (Math.sin(Math.toRadians(45)) * outerRadius);
            if (x > 0) {
                x = centerX + rr * x - dotRadius;
            } else {
                x = centerX + rr * x + dotRadius;
            }
            if (y > 0) {
                y = centerY + rr * y - dotRadius;
            } else {
                y = centerY + rr * y + dotRadius;
            }
        } else {
            float centerRadius = this.centerRadius;
            Path centerPath = new Path();
            // This region is built on the fields this.centerX and this.centerY, while the dot uses
            // the centerX and centerY parameters; onDraw passes the field values, so the two
            // agree.
            centerPath.addCircle(this.centerX, this.centerY, this.centerRadius, Path.Direction.CCW);
            RectF centerR = new RectF();  //Region用的
            centerPath.computeBounds(centerR, true);
            Region centerReg = new Region((int) centerR.left, (int) centerR.top, (int) centerR.right, (int) centerR.bottom);
            centerReg.setPath(centerPath, centerReg);
            // Scales the position to half of centerRadius and pulls it in by dotRadius, the same
            // way as in the center case.
            if (x > 0) {
                x = centerRadius / 2 * x - dotRadius;
            } else {
                x = centerRadius / 2 * x + dotRadius;
            }
            if (y > 0) {
                y = centerRadius / 2 * y - dotRadius;
            } else {
                y = centerRadius / 2 * y + dotRadius;
            }
            //第几象限的偏移系数
            int moodX = 1;
            int moodY = 1;
            if (state.moodValue == 1) {
                moodX = -1;
            } else if (state.moodValue == 2) {
                moodX = 1;
            } else if (state.moodValue == 3) {
                moodX = -1;
                moodY = -1;
            } else if (state.moodValue == 4) {
                moodX = 1;
                moodY = -1;
            }
            // Example with width 400 (centerRadius 200, centerX 200), moodValue 2, x = 0.5 and
            // dotRadius 4: 100 × 0.5 − 4 = 46, then 46 + 100 + 200 = 346.
            x += moodX * centerRadius / 2 + centerX;
            y += moodY * centerRadius / 2 + centerY;
            if (region.contains((int) x, (int) y)) {
                // Steps one pixel at a time along the quadrant diagonal until the dot leaves the
                // outer circle, then adds one more dotRadius so the dot clears the edge.
                while (region.contains((int) x, (int) y)) {
                    x += moodX;
                    y += moodY;
                }
                x += moodX * dotRadius;
                y += moodY * dotRadius;
            }
            if (!centerReg.contains((int) x, (int) y)) {
                // Walks back toward the center until the point is inside the centerRadius disk,
                // then moves one more dotRadius inward so the whole dot stays inside.
                while (!centerReg.contains((int) x, (int) y)) {
                    x -= moodX;
                    y -= moodY;
                }
                x -= moodX * dotRadius;
                y -= moodY * dotRadius;
            }
        }
        canvas.drawCircle(x, y, dotRadius, dotPaint);
    }

    /**
     * Returns the text start point for text centered on (x, y). The baseline is y − (ascent +
     * descent) / 2, and ascent is negative. Example: ascent −14 and descent 4 put the baseline at
     * y + 5. The width is measured with centerTextPaint, which is the paint its only caller
     * passes.
     */
    private PointF getCenteredTextPoint(String text, Paint textPaint, float x, float y) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.descent;
        float textCenterVerticalBaselineY = y - (top + bottom) / 2;
        float textWidth = centerTextPaint.measureText(text);
        x -= textWidth / 2;
        return new PointF(x, textCenterVerticalBaselineY);
    }

    /**
     * Returns {text width, ascent + descent}. The second value is not a height: it is the signed
     * sum of the two font metrics, and it is used as an offset in onDraw.
     */
    private float[] measureTextBounds(String text, Paint p) {
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.descent;
        float[] bounds = new float[2];
        bounds[0] = p.measureText(text);
        bounds[1] = bottom + top;
        return bounds;
    }

    /**
     * Only keys 0 to 23 are read, in key order, and absent or null entries are skipped. A null map
     * clears hasData and requests a redraw.
     */
    public void setData(HashMap<Integer, MoodModel> moods) {
        // Each non-null call builds a fresh list, so points from an earlier call are dropped.
        if (moods != null) {
            moodPoints = new ArrayList<>(24);
            for (int i = 0; i < 24; i++) {
                MoodModel model = moods.get(i);
                if (model != null) {
                    moodPoints.add(model);
                }
            }
            hasData = true;
        } else {
            // The old list is kept but not drawn, because onDraw only reads it while hasData is
            // true.
            hasData = false;
            postInvalidate();
        }
        if (hasData) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All geometry comes from the width. The height only sets centerY and the length of the
        // vertical line, so the outer ring has radius width/2 and the white disk has radius
        // width/4.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        centerRadius = getWidth() / 2;
        canvas.drawCircle(centerX, centerY, centerRadius, outerRingPaint);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        centerRadius = getWidth() / 2;
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, crossPaint);
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), crossPaint);
        canvas.drawCircle(centerX, centerY, centerRadius / 2, centerCirclePaint);
        // centerTextPaint is shared by the center label and the quadrant labels, so its size is
        // set before each use.
        centerTextPaint.setTextSize(centerTextSize);
        PointF centeredTextPoint = getCenteredTextPoint(centerLabel, centerTextPaint, centerX, centerY);
        canvas.drawText(centerLabel, centeredTextPoint.x, centeredTextPoint.y, centerTextPaint);
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.restore();
        centerTextPaint.setTextSize(labelTextSize);
        // Every label is offset by its own width.
        float[] sb = measureTextBounds(moodLabels[0], centerTextPaint);
        // Each pair is a direction (x, y) with y pointing down: {1, 1} is bottom right, {-1, 1}
        // bottom left, {-1, -1} top left, {1, -1} top right.
        int[][] dir = new int[][]{
                {1, 1},
                {-1, 1},
                {-1, -1},
                {1, -1}
        };
        for (int i = 0; i < dir.length; i++) {
            int[] d = dir[i];
            String label = moodLabels[i];
            sb = measureTextBounds(label, centerTextPaint);
            // Labels on the left are shifted by their full width so they end at labelDistance left
            // of center. Bottom labels drop by labelOffset, and top labels are moved by −(ascent +
            // descent) − labelOffset.
            float offX = d[0] > 0 ? 0 : -sb[0];
            float offY = d[1] > 0 ? labelOffset : -sb[1] - labelOffset;
            canvas.drawText(label,
                    centerX + d[0] * labelDistance + offX,
                    centerY + d[1] * labelDistance + offY,
                    centerTextPaint);
        }
        // Dots are drawn last, so they sit on top of the disks, lines and labels.
        if (hasData) {
            for (int i = 0; i < moodPoints.size(); i++) {
                MoodModel moodState = moodPoints.get(i);
                drawMoodDot(canvas, moodState, centerX, centerY);
            }
        }
    }

    /**
     * Does nothing unless the mode changes. In display mode the fixed pixel values are exactly
     * twice the dp numbers of the other branch (53→106, 100.5→201, 42→84, 4→8, 14→28, 12→24,
     * 10→20). centerRadius is replaced again at the next onDraw.
     */
    public void setForDisplay(boolean forDisplay) {
        if (this.forDisplay != forDisplay) {
            this.forDisplay = forDisplay;
            Context context = getContext();
            if (!this.forDisplay) {
                outerRadius = DataUtils.dpToPx(context, 53f);
                centerRadius = DataUtils.dpToPx(context, 100.5f);
                labelDistance = DataUtils.dpToPx(context, 42);
                dotRadius = DataUtils.dpToPx(context, 4);

                centerTextSize = DataUtils.dpToPx(getContext(), 14);
                labelTextSize = DataUtils.dpToPx(getContext(), 12);

                labelOffset = DataUtils.dpToPx(getContext(), 10);
            } else {
                outerRadius = 106f;
                centerRadius = 201f;
                labelDistance = 84f;
                dotRadius = 8f;

                centerTextSize = 28f;
                labelTextSize = 24f;

                labelOffset = 20f;
            }
            postInvalidate();
        }
    }
}

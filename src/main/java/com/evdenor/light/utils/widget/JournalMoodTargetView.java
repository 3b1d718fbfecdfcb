/*
 * Draws one dart icon per mood record on a target diagram, placing each dart from the record's
 * normalized position. setData copies records keyed 0 to 23 into moodPoints, sets hasData and
 * requests a redraw. onDraw then recomputes the centre and both radii from the current view size
 * and calls drawMood for each record. drawMood clamps the position, puts mood 5 inside the central
 * circle and other moods into a quadrant chosen by mood value, keeping those darts between the
 * central and outer circles. The dart image is picked at random on every draw, so it can change
 * between redraws.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;
import ralviza.MoodModel;

import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class JournalMoodTargetView extends View {

    private Paint fatiguePaint = new Paint();
    private Paint arcPaint = new Paint();
    private Paint arcFillPaint = new Paint();
    private Paint outArcPaint = new Paint();
    private Paint whitePaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Paint centerBgPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint crossPaint = new Paint();
    private Paint valuePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint whiteFillPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint ringPaint = new Paint();

    private float centerX, centerY;
    private ArrayList<MoodModel> moodPoints;
    /**
     * Radius of the central circle. The constructor's dp value is replaced in onDraw by a quarter
     * of the view width, so a 400 px wide view gives 100 px.
     */
    private float radius;
    /**
     * Radius of the outer circle, reset in onDraw to half the view width (200 px for a 400 px
     * view); drawMood uses half of it as the quadrant scale.
     */
    private float innerRadius;
    /**
     * Half the side of the square each dart is drawn in, also used as the inset that pulls a
     * dart's centre away from circle edges.
     */
    private float dartHalfSize;
    private float markerSize;
    private float textSize;
    private Drawable dart1Drawable;
    private Drawable dart2Drawable;
    private Drawable dart3Drawable;
    /**
     * Set by setData; while false, onDraw draws nothing, so moodPoints is only read once it has
     * been built.
     */
    private boolean hasData;
    /**
     * Chooses one of the three dart drawables for every dart on every draw.
     */
    private Random random;

    public JournalMoodTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These dp values only last until the first onDraw, which recomputes radius and
        // innerRadius from the view width.
        radius = DataUtils.dpToPx(context, 53);
        innerRadius = DataUtils.dpToPx(context, 100.5f);
        dartHalfSize = DataUtils.dpToPx(context, 3);
        markerSize = DataUtils.dpToPx(getContext(), 14f);
        textSize = DataUtils.dpToPx(getContext(), 12f);
        Resources res = context.getResources();

        ringPaint.setColor(res.getColor(R.color.share_mood_outer_ring_bg));
        ringPaint.setAntiAlias(true);

        fatiguePaint.setColor(res.getColor(R.color.body_state_fatigue_circle));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(DataUtils.dpToPx(context, 10.5f));
        arcPaint.setColor(res.getColor(R.color.body_state_out_arc_draw));

        arcFillPaint.setStyle(Paint.Style.FILL);
        arcFillPaint.setColor(res.getColor(R.color.body_state_out_arc_draw));

        outArcPaint.setStyle(Paint.Style.FILL);
        outArcPaint.setColor(res.getColor(R.color.body_state_out_arc));

        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setAntiAlias(true);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(DataUtils.dpToPx(context, 1));
        outlinePaint.setColor(res.getColor(R.color.body_state_out_circle));

        centerBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerBgPaint.setAntiAlias(true);
        centerBgPaint.setColor(res.getColor(R.color.body_state_center_mood_bg));

        labelPaint.setTextSize(res.getDimension(R.dimen.common_text_s5));
        labelPaint.setColor(res.getColor(R.color.share_bodystate_purple));
        labelPaint.setAntiAlias(true);

        linePaint.setColor(res.getColor(R.color.body_state_circle_line));
        linePaint.setStrokeWidth(DataUtils.dpToPx(context, 1));
        linePaint.setAntiAlias(true);

        ringPaint.setColor(res.getColor(R.color.share_mood_outer_ring_bg));
        ringPaint.setAntiAlias(true);

        textPaint.setColor(res.getColor(R.color.body_state_faigue_text));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        crossPaint.setColor(res.getColor(R.color.share_cross_color));
        crossPaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1f));

        valuePaint.setColor(res.getColor(R.color.main_ui_body_view_fatigue_value));
        valuePaint.setTextSize(res.getDimension(R.dimen.common_text_s10));
        valuePaint.setAntiAlias(true);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(res.getColor(R.color.body_state_faigue_circle));
        circlePaint.setAntiAlias(true);

        whiteFillPaint.setStyle(Paint.Style.FILL);
        whiteFillPaint.setColor(Color.WHITE);
        whiteFillPaint.setAntiAlias(true);

        dart1Drawable = res.getDrawable(R.drawable.journal_mood_dart1);
        dart2Drawable = res.getDrawable(R.drawable.journal_mood_dart2);
        dart3Drawable = res.getDrawable(R.drawable.journal_mood_dart3);

        random = new Random();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Integer division happens before the float conversion, so an odd width of 401 gives a
        // centre of 200, not 200.5.
        centerX = width / 2;
        centerY = height / 2;
        // drawMood reads radius and innerRadius from these fields, so they must be set here before
        // any dart is placed.
        innerRadius = width / 2;
        radius = innerRadius / 2;
        if (hasData) {
            Canvas c = canvas;
            // moodPoints is non-null here because setData builds the list whenever it sets hasData
            // to true.
            for (int i = 0; i < moodPoints.size(); i++) {
                drawMood(c, moodPoints.get(i), centerX, centerY);
            }
        }
    }

    /**
     * Only keys 0 to 23 are looked up, in that order; other keys are ignored and absent keys are
     * skipped. An empty map still sets hasData and triggers a redraw that draws nothing. A null
     * map clears hasData without requesting a redraw, so darts already on screen stay until the
     * view is invalidated some other way.
     */
    public void setData(HashMap<Integer, MoodModel> data) {
        if (data != null) {
            moodPoints = new ArrayList<>(24);
            MoodModel moodRecord;
            for (int i = 0; i < 24; i++) {
                moodRecord = data.get(i);
                if (moodRecord != null) {
                    moodPoints.add(moodRecord);
                }
            }
            hasData = true;
        } else {
            hasData = false;
        }
        if (hasData) {
            // postInvalidate schedules the redraw through the view's message queue, so setData may
            // be called from a thread other than the UI thread.
            this.postInvalidate();
        }
    }

    /**
     * Turns one record into a pixel position relative to (cx, cy) and draws a randomly chosen dart
     * there. It relies on onDraw having set radius, innerRadius and centerX/centerY for the
     * current size.
     */
    private void drawMood(Canvas canvas, MoodModel moodPoint, float cx, float cy) {
        // Positions are stored scaled by 1,000,000 and clamped to [-1, 1]: 250000 gives 0.25 and
        // 3000000 is cut to 1.
        float x = moodPoint.positionX / 1000000f;
        if (x > 1) {
            x = 1;
        } else if (x < -1) {
            x = -1;
        }
        float y = moodPoint.positionY / 1000000f;
        if (y > 1) {
            y = 1;
        } else if (y < -1) {
            y = -1;
        }

        // Builds a pixel region covering the central circle; non-mood-5 darts that land in it are
        // pushed back out.
        Path outPath = new Path();
        outPath.addCircle(cx, cy, radius, Path.Direction.CCW);
        RectF outRectF = new RectF();
        outPath.computeBounds(outRectF, true);
        Region outRegion = new Region((int) outRectF.left, (int) outRectF.top, (int) outRectF.right,
                (int) outRectF.bottom);// 构造一个区域
        // Clipping the circle path to its own bounding box turns the path into a region whose
        // contains() test works in whole pixels.
        outRegion.setPath(outPath, outRegion);

        //计算点所在的位置，以圆形的中心为原点
        int mood = moodPoint.moodValue;
        // Screen y grows downward, so a positive y places a dart below the centre.
        float drawX, drawY;
        // Mood 5 stays inside the central circle. length = radius × sin 45° is half the side of
        // the square inscribed in that circle, so any clamped point lies inside it. Example:
        // radius 100 and dartHalfSize 9 give length ≈ 70.7, and x = 0.5 maps to 35.4 − 9 = 26.4 px
        // right of centre.
        if (mood == 5) {
            float nx = x;//标准化后的xy坐标，范围从-1 -1 到1 1
            float ny = y;
            float length = (float) (radius * Math.sin(Math.toRadians(45)));
            // Shifting by dartHalfSize toward the centre keeps the dart's square from sticking out
            // past the edge of the area.
            if (nx > 0) {
                drawX = nx * length - dartHalfSize;
            } else {
                drawX = nx * length + dartHalfSize;
            }
            if (ny > 0) {
                drawY = length * ny - dartHalfSize;
            } else {
                drawY = length * ny + dartHalfSize;
            }
            drawX += cx;
            drawY += cy;
        } else {//其他情绪
            // Other moods are scaled by r/2 around a quadrant centre that lies r/2 from the view
            // centre along each axis. With width 400, r = 200 and the quadrant span is ±100 px.
            float r = innerRadius;
            Path inPath = new Path();
            inPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CCW);
            RectF inRectF = new RectF();
            inPath.computeBounds(inRectF, true);
            Region inRegion = new Region((int) inRectF.left, (int) inRectF.top, (int) inRectF.right,
                    (int) inRectF.bottom);// 构造一个区域
            // Region of the outer circle, used to pull darts that fall outside it back in.
            inRegion.setPath(inPath, inRegion);

            float nx = x;//标准化后的xy坐标，范围从-1 -1 到1 1
            float ny = y;
            // Same inward shift by dartHalfSize as for mood 5, so the dart's square keeps away
            // from the quadrant's edge.
            if (nx > 0) {
                drawX = nx * (r / 2) - dartHalfSize;
            } else {
                drawX = nx * (r / 2) + dartHalfSize;
            }
            if (ny > 0) {
                drawY = (r / 2) * ny - dartHalfSize;
            } else {
                drawY = (r / 2) * ny + dartHalfSize;
            }
            //按情绪类型确定所在象限的方向
            float xVal = 1, yVal = 1;
            // Picks the quadrant direction for each mood: 1 is lower left, 2 lower right, 3 upper
            // left and 4 upper right, since y grows downward. Any other value keeps (1, 1) and
            // lands lower right.
            if (mood == 1) {
                xVal = -1;
                yVal = 1;
            } else if (mood == 2) {
                xVal = 1;
                yVal = 1;
            } else if (mood == 3) {
                xVal = -1;
                yVal = -1;
            } else if (mood == 4) {
                xVal = 1;
                yVal = -1;
            }
            // Example: width 400, cx = 200, r = 200, mood 3 with x = y = 0. drawX first becomes
            // dartHalfSize, because 0 is not > 0, and then becomes 100 + dartHalfSize after adding
            // 200 − 100.
            drawX += cx + xVal * (r / 2);
            drawY += cy + yVal * (r / 2);
            if (outRegion.contains((int) drawX, (int) drawY)) {//落在中心圆内，向外移出
                float newdrawX = drawX, newdrawY = drawY;
                // Each step moves one pixel along both axes in the quadrant's direction until the
                // point leaves the central circle. The final extra dartHalfSize keeps the dart's
                // square from overlapping the circle.
                while (outRegion.contains((int) newdrawX, (int) newdrawY)) {
                    newdrawX += xVal;
                    newdrawY += yVal;
                }
                drawX = newdrawX + xVal * dartHalfSize;
                drawY = newdrawY + yVal * dartHalfSize;
            }

            // Runs after the push out of the central circle, so the outer-circle correction
            // decides the final position.
            if (!inRegion.contains((int) drawX, (int) drawY)) {//落在外圆之外，向内移回
                float newdrawX = drawX, newdrawY = drawY;
                // Steps one pixel at a time against the quadrant direction until the point is
                // inside the outer circle, then moves dartHalfSize further in.
                while (!inRegion.contains((int) newdrawX, (int) newdrawY)) {
                    newdrawX -= xVal;
                    newdrawY -= yVal;
                }
                drawX = newdrawX - xVal * dartHalfSize;
                drawY = newdrawY - yVal * dartHalfSize;
            }
        }
        //在随机画一个镖
        int index = random.nextInt(3);
        // Each call makes a new random choice, so the same record can show a different dart image
        // after any redraw.
        Drawable dartDrawable = null;
        if (index == 0) {
            dartDrawable = dart1Drawable;
        } else if (index == 1) {
            dartDrawable = dart2Drawable;
        } else {
            dartDrawable = dart3Drawable;
        }
        // The bounds form a square with side 2 × dartHalfSize centred on (drawX, drawY).
        dartDrawable.setBounds((int) (drawX - dartHalfSize), (int) (drawY - dartHalfSize), (int) (drawX + dartHalfSize), (int) (drawY + dartHalfSize));
        dartDrawable.draw(canvas);
    }
}

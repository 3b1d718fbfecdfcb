/*
 * Draws a circular mood dial ringed by a fatigue circle, with a 25-slot hourly timeline and a
 * draggable thumb below it. setData fills mood and fatigue maps keyed by hour index 0 to 24,
 * records the lowest and highest index that has data, and selects the highest. onMeasure derives
 * the layout geometry, including the centres, the timeline and tick band heights, and each slot's
 * x position in indexX; drawing and dragging need those values, so it must run first. onDraw draws
 * the dial, the fatigue ring, the tick band and then the timeline. In hourly mode (is24Hour false)
 * only the selected slot's mood dot and fatigue colour appear, while all-day mode shows every mood
 * dot and a ring split by fatigue level. Dragging the thumb moves selectedIndex within the data
 * range and reports each change to the SelectListener.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.evdenor.light.R;

import ralviza.FatigueRecord;
import ralviza.ScoreHolder;
import ralviza.MoodModel;
import ralviza.ReportStats;
import ralviza.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 心与情view
 */
public class BodyStateView extends View {
    /**
     * Set only when ACTION_DOWN lands inside thumbRect in hourly mode with a selection, and
     * cleared on ACTION_UP or ACTION_CANCEL; move events are handled only while it is true.
     */
    private boolean dragging;
    private boolean is24Hour;
    private float viewWidth;

    /**
     * Centre x of each hour slot 0..24, filled in onMeasure. SparseArray.get returns null for a
     * missing key, and unboxing that to float throws, so selectedIndex may be used as a key only
     * after measurement.
     */
    private SparseArray<Float> indexX = new SparseArray<>(25);
    /**
     * -1 means nothing is selected. setData sets it to maxIndex, which stays -1 when neither map
     * has an entry for any index 0..24.
     */
    private int selectedIndex = -1;
    /**
     * minIndex and maxIndex start at the out-of-range sentinels 25 and -1, so the first
     * setMinAndMaxIndex call overwrites both. Together they bound where the thumb can be dragged.
     */
    private int minIndex = 25;
    private int maxIndex = -1;

    /**
     * Horizontal distance between neighbouring slots, (viewWidth - thumbWidth) / 24, set in
     * onMeasure.
     */
    private float stepWidth;
    private float touchDownX;
    /**
     * Five labels, one for each 6-hour mark; drawTimeline picks entry i / 6 for i = 0, 6, 12, 18
     * and 24.
     */
    private static final String[] timeLabels = {"0:00", "6:00", "12:00", "18:00", "0:00"};
    private boolean hasFatigueData;
    private boolean hasPointData;
    private float touchDownY;


    //绘制相关
    private float strokeWidth;
    private Paint fatiguePaint = new Paint();                  //疲劳圆的paint
    private Paint arcPaint = new Paint();                      //疲劳度圆环的paint
    private Paint outArcFillPaint = new Paint();                //空心圆弧内部的paint
    private Paint outArcPaint = new Paint();                    //空心圆弧边界的paint
    private Paint centerCirclePaint = new Paint();            //中心圆的paint
    private Paint outCirclePaint = new Paint();               //外圆paint
    private Paint centerMoodBgPaint = new Paint();            //包裹情绪文字圆背景
    private Paint moodTextPaint = new Paint();                //情绪文字
    private Paint tickPaint = new Paint();                        //分割线的paint
    private Paint fatigueValuePaint = new Paint();            //疲劳度数值的paint
    private Paint fatigueTextPaint = new Paint();             //疲劳度文字的paint
    private Paint dotPaint = new Paint();
    private Paint whitePaint = new Paint();                       // 白色paint
    private Paint circleLinePaint = new Paint();
    private Paint bgPaint = new Paint();

    private RectF circleRect = new RectF();
    private RectF thumbRect = new RectF();

    private float circleRadius;               //疲劳度圆环半径
    private float innerRadius;                //中心大圆半径
    private float ringRadius;                 //外圆半径
    private float labelOffset;                //情绪文字与中心的距离
    private float dotRadius;
    private float tickLength;
    private float thumbHeight;
    private float tickSpacing;
    private float tickTop;
    private float tickBottom;
    private float thumbBottom;
    private float thumbWidth;
    private float timelineY;
    private Bitmap timeTagBitmap;
    private Paint timeTextPaint = new Paint();
    private Paint timeTagPaint = new Paint();
    private Paint timelineShadowPaint = new Paint();

    private float centerX;
    private float centerY;

    /**
     * White rectangle behind the tick band, spanning the full width from tickTop to the thumb's
     * bottom. onMeasure rebuilds it.
     */
    private RectF clipRect = new RectF();
    private Paint markLinePaint;
    private Bitmap thumbBitmap;
    private Paint backgroundPaint = new Paint();
    /**
     * pointList and fatigueList hold the entries found at indices 0..24 in ascending index order.
     * The two maps are the caller's own objects, stored as given by setData.
     */
    private ArrayList<MoodModel> pointList = new ArrayList<>(25);
    private ArrayList<ScoreHolder> fatigueList = new ArrayList<>(25);
    private HashMap<Integer, MoodModel> pointMap = new HashMap<>();
    private HashMap<Integer, FatigueRecord> fatigueMap = new HashMap<>();

    private SelectListener selectListener;

    private Paint timelinePaint = new Paint();
    private Paint dataDotPaint = new Paint();

    //数据
    private String[] moodLabels = new String[4];
    private String centerText;

    /**
     * Converts the fixed dp sizes to pixels, configures every paint, loads the quadrant and centre
     * labels, and decodes the two bitmaps once for reuse in onMeasure and the draw methods.
     */
    public BodyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing for this view goes through a software layer rather than hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        circleRadius = DataUtils.dpToPx(context, 140f);
        innerRadius = DataUtils.dpToPx(context, 53f);
        ringRadius = DataUtils.dpToPx(context, 100.5f);
        labelOffset = DataUtils.dpToPx(context, 42f);
        dotRadius = DataUtils.dpToPx(context, 6f);
        tickLength = DataUtils.dpToPx(context, 128f);
        thumbHeight = DataUtils.dpToPx(context, 24f);
        tickSpacing = DataUtils.dpToPx(context, 4f);
        // Besides being the ring stroke, this width also enters onMeasure's circleBottom, which
        // sets the vertical layout.
        strokeWidth = DataUtils.dpToPx(context, 7f);
        //疲劳paint
        fatiguePaint.setStyle(Paint.Style.STROKE);
        fatiguePaint.setStrokeWidth(strokeWidth);
        fatiguePaint.setAntiAlias(true);
        Resources resources = getResources();
        fatiguePaint.setColor(resources.getColor(R.color.body_state_fatigue_circle));

        //arcPaint
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(resources.getColor(R.color.body_state_out_arc_draw));

        //填充paint
        outArcFillPaint.setStyle(Paint.Style.FILL);
        outArcFillPaint.setColor(resources.getColor(R.color.body_state_out_arc_draw));

        //空心圆弧边界paint
        outArcPaint.setStyle(Paint.Style.FILL);
        outArcPaint.setColor(resources.getColor(R.color.body_state_out_arc));

        //中心大圆paint
        centerCirclePaint.setColor(resources.getColor(R.color.body_state_center_circle));
        centerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerCirclePaint.setAntiAlias(true);

        //外圆paint
        outCirclePaint.setStyle(Paint.Style.STROKE);
        outCirclePaint.setAntiAlias(true);
        outCirclePaint.setStrokeWidth(DataUtils.dpToPx(context, 1f));
        outCirclePaint.setColor(resources.getColor(R.color.body_state_out_circle));

        //包裹情绪值圆paint
        centerMoodBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerMoodBgPaint.setAntiAlias(true);
        centerMoodBgPaint.setColor(resources.getColor(R.color.body_state_center_mood_bg));

        moodTextPaint.setTextSize(resources.getDimension(R.dimen.common_text_s5));
        moodTextPaint.setColor(resources.getColor(R.color.body_state_mood_text));
        moodTextPaint.setAntiAlias(true);


        circleLinePaint.setColor(resources.getColor(R.color.body_state_circle_line));
        circleLinePaint.setStrokeWidth(DataUtils.dpToPx(context, 1f));
        circleLinePaint.setAntiAlias(true);

        bgPaint.setColor(resources.getColor(R.color.main_ui_body_view_bg_color));

        //心与情文字部分
        fatigueTextPaint.setColor(resources.getColor(R.color.body_state_faigue_text));
        fatigueTextPaint.setTextSize(resources.getDimension(R.dimen.common_text_s5));
        fatigueTextPaint.setAntiAlias(true);

        //分割线部分
        tickPaint.set(outCirclePaint);

        // 心与形数值
        fatigueValuePaint.setColor(resources.getColor(R.color.main_ui_body_view_fatigue_value));
        fatigueValuePaint.setTextSize(resources.getDimension(R.dimen.common_text_s10));
        fatigueValuePaint.setAntiAlias(true);

        // 点
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(resources.getColor(R.color.body_state_faigue_circle));
        dotPaint.setAntiAlias(true);

        // 白点
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        //文字标签
        moodLabels[0] = resources.getString(R.string.dt_mood_type_2);
        moodLabels[1] = resources.getString(R.string.dt_mood_type_1);
        moodLabels[2] = resources.getString(R.string.dt_mood_type_3);
        moodLabels[3] = resources.getString(R.string.dt_mood_type_4);
        centerText = resources.getString(R.string.dt_mood_type_5);

        // The thumb bitmap's own pixel size sets thumbWidth and its vertical place in onMeasure;
        // the time tag bitmap's size sets the tag rectangle in drawTimeline.
        thumbBitmap = BitmapFactory.decodeResource(resources, R.drawable.select_mark_btn);
        timeTagBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_timetag);

        markLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markLinePaint.setColor(resources.getColor(R.color.markLine));
        markLinePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1f));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        timelinePaint.setColor(resources.getColor(R.color.body_state_timeline));
        timelinePaint.setStrokeWidth(DataUtils.dpToPx(context, 1f));
        timelinePaint.setAntiAlias(true);
        // Copies timelinePaint as it stands at this point, including its 1dp stroke width and
        // colour.
        timelineShadowPaint.set(timelinePaint);
        timeTextPaint.setStrokeWidth(DataUtils.dpToPx(context, 2f));
        timeTextPaint.setColor(resources.getColor(R.color.body_state_time_text));
        timeTextPaint.setTextSize(resources.getDimension(R.dimen.common_text_s7));
        timelinePaint.setAntiAlias(true);

        // Inherits timelinePaint's 1dp stroke width, which drawTimeline uses to compute the data
        // dots' y.
        dataDotPaint.set(timelinePaint);
        dataDotPaint.setColor(resources.getColor(R.color.body_state_data_circle));

        timeTagPaint.setTextSize(resources.getDimension(R.dimen.common_text_s10));
        timeTagPaint.setColor(resources.getColor(R.color.body_state_time_tag));
        timeTagPaint.setAntiAlias(true);
    }

    /**
     * Lays out vertical lines in a flat array of four floats each (x0, y0, x1, y1), tickSpacing
     * apart from x = 0. For example, a width of 1080px with a spacing of 12px gives 90 lines in
     * 360 floats.
     */
    private void drawTicks(Canvas canvas) {
        int count = (int) (viewWidth / tickSpacing);

        float[] lineArray = new float[4 * count];
        lineArray[0] = 0;
        //Y不会变，是常量
        lineArray[1] = tickTop;
        lineArray[2] = lineArray[0];
        lineArray[3] = tickBottom;
        for (int i = 1; i <= count - 1; i++) {
            lineArray[0 + 4 * i] = lineArray[0 + 4 * (i - 1)] + tickSpacing;

            lineArray[1 + 4 * i] = tickTop;
            lineArray[2 + 4 * i] = lineArray[0 + 4 * i];
            lineArray[3 + 4 * i] = tickBottom;
        }
        // Re-centres the thumb on the current slot each draw, so it follows selections made by
        // setData as well as by dragging.
        if (selectedIndex >= 0) {
            float left = indexX.get(selectedIndex) - thumbWidth / 2;
            thumbRect.left = left;
            thumbRect.right = left + thumbWidth;
        }

        // The white band is painted first so the lines and the thumb land on top of it.
        canvas.drawRect(clipRect, backgroundPaint);
        canvas.drawLines(lineArray, markLinePaint);

        // The thumb is hidden in all-day mode, which matches onTouchEvent refusing to start a drag
        // then.
        if (!is24Hour) {
            canvas.drawBitmap(thumbBitmap, null, thumbRect, markLinePaint);
        }
    }

    /**
     * 画表盘基础圆
     *
     * @param canvas
     */
    protected void drawBaseCircle(Canvas canvas) {
        // drawFatigueArcs reuses circleRect for its arcs and ring centre, so this method has to
        // run before it in onDraw.
        circleRect.left = centerX - circleRadius;
        circleRect.right = centerX + circleRadius;
        circleRect.top = centerY - circleRadius;
        circleRect.bottom = centerY + circleRadius;

        // 画疲劳圆
        float x = circleRect.centerX();
        float y = circleRect.centerY();
        // Base ring in the plain fatigue colour; coloured fatigue arcs are drawn over it
        // afterwards.
        canvas.drawCircle(x, y, circleRadius, fatiguePaint);

        // 画情绪表盘
        drawDial(canvas, centerX, centerY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the width the parent offers but sets the height to the thumb's bottom, ignoring
        // heightMeasureSpec. Taking 1dp as 1px and a 7px stroke, circleBottom is 288, timelineY is
        // 326, tickTop is 361 and tickBottom is 385. The thumb bitmap is centred vertically in
        // that 24px band.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();

        float circleBottom = DataUtils.dpToPx(getContext(), 274f) + 2 * strokeWidth;
        timelineY = circleBottom + DataUtils.dpToPx(getContext(), 38f);
        tickTop = timelineY + DataUtils.dpToPx(getContext(), 35f);
        tickBottom = tickTop + thumbHeight;
        float top = tickTop + thumbHeight / 2 - thumbBitmap.getHeight() / 2;
        thumbBottom = top + thumbBitmap.getHeight();

        thumbWidth = thumbBitmap.getWidth();
        // The dial centre sits at half the width (truncated to an int) and halfway down the area
        // above circleBottom.
        centerX = (int) viewWidth / 2;
        centerY = circleBottom / 2;
        //滑块宽度
        float ellipseWidth = thumbWidth;
        float ellipseRadius = ellipseWidth / 2;

        float lineWidth = viewWidth - ellipseWidth;
        // Slots are inset by half a thumb, so the thumb stays fully visible at either end. For
        // example, width 1080 and thumb 48 give stepWidth 1032 / 24 = 43, so slot 0 is at x 24 and
        // slot 24 at x 1056.
        stepWidth = lineWidth / 24.0f;

        for (int i = 0; i < 25; i++) {
            indexX.put(i, ellipseRadius + i * stepWidth);
        }

        // 注意顺序,这里用right=left+Width而不是，left=left-Width之类
        float thumbLeft = selectedIndex >= 0 ? indexX.get(selectedIndex) - thumbWidth / 2 : thumbRect.left;
        thumbRect = new RectF(thumbLeft, top, thumbLeft + thumbWidth,
                thumbBottom);

        // Replaced on each measure so the white band tracks the new tickTop, width and thumb
        // height.
        clipRect = new RectF(0, tickTop, viewWidth, thumbRect.bottom);
        int width = (int) viewWidth;
        int height = (int) thumbBottom;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float y = event.getY();
        final float x = event.getX();
        boolean consumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!is24Hour && selectedIndex >= 0) {
                    // Strict inequalities, so a press exactly on the thumb's edge does not start a
                    // drag.
                    if (x < thumbRect.right && (x > thumbRect.left && (y < thumbRect.bottom) && (y > (thumbRect.top)))) {
                        touchDownX = x;
                        touchDownY = y;
                        dragging = true;
                        consumed = true;
                        break;
                    }
                }
                // 未按在滑块上时按移动处理
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Positions outside the first and last slot centres are ignored. The break
                    // also skips consuming the event and the parent request below.
                    if (x < thumbWidth / 2 || x > viewWidth - thumbWidth / 2) {
                        break;
                    } else {
                        moveSelector(x);

                    }
                    // Keeps a scrolling parent from taking over the gesture while the thumb is
                    // being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag; the event is not reported as consumed.
                dragging = false;
                break;
        }
        return consumed;
    }

    /**
     * 处理移动选择条
     *
     * @param currentX
     */
    private void moveSelector(float currentX) {
        // Measures how far the finger is from the selected slot's centre and jumps by whole steps.
        // With stepWidth 43 and slot 10 at x 454, a finger at 560 gives distance 106 and span 2,
        // so the selection goes to 12. A finger at 470 (distance 16, under half a step) changes
        // nothing.
        float distance = currentX - indexX.get(selectedIndex);

        //移动的时候间隔太大,重新计算距离坐标最近的点.
        int span = Math.abs((int) (distance / stepWidth));

        // A move of at least half a step but under a whole step truncates to span 0; it is raised
        // to 1 so the thumb snaps to the neighbouring slot. For example, a finger at 480 is 26
        // from slot 10's centre, which gives slot 11.
        if (span == 0) {
            span = 1;
        }

        int oldIndex = selectedIndex;

        if (Math.abs(distance) >= stepWidth / 2) {
            if (distance > 0) {
                // A multi-step span can overshoot the data range; the clamps below pull it back
                // into minIndex..maxIndex.
                if (selectedIndex < maxIndex && selectedIndex < 24) {
                    selectedIndex += span;
                }
            } else if (distance < 0) {
                if (selectedIndex > minIndex && selectedIndex > 0) {
                    selectedIndex -= span;
                }
            }

            if (selectedIndex > maxIndex) {
                selectedIndex = maxIndex;
            }

            if (selectedIndex < minIndex) {
                selectedIndex = minIndex;
            }

            // The thumb, the listener and the redraw are updated only when the slot really
            // changed, so jitter within half a step causes no callbacks.
            if (oldIndex != selectedIndex) {
                float chartX = indexX.get(selectedIndex);
                thumbRect.left = chartX - thumbWidth / 2;
                thumbRect.right = chartX + thumbWidth / 2;
                if (selectListener != null) {
                    selectListener.onIndexSelected(selectedIndex);
                }

                postInvalidate();
            }
        }
    }


    /**
     * 画情绪表盘
     */
    private void drawDial(Canvas canvas, float centerX, float centerY) {
        //画刻度
        canvas.save();
        canvas.translate(centerX, centerY);
        for (int i = 0; i < 180; i++) {
            //每隔2度画一根刻度
            float step = 2;
            canvas.rotate(step);
            canvas.drawLine(0, 0, 0, -tickLength, circleLinePaint);
        }
        canvas.restore();
        canvas.drawCircle(centerX, centerY, DataUtils.dpToPx(getContext(), 115.5f), bgPaint);
        //画中心圆
        canvas.drawCircle(centerX, centerY, innerRadius, centerCirclePaint);

        //画中心文字
        PointF textPos = centerTextPosition(centerText, moodTextPaint, centerX, centerY);

        //画中心圆周边背景
        canvas.drawCircle(centerX, centerY, ringRadius, centerMoodBgPaint);
        // This bgPaint disc of radius ringRadius - innerRadius (47.5dp) lies over the mood
        // background disc, leaving a mood band from 47.5dp to 100.5dp. The centre text is then
        // drawn on top.
        canvas.drawCircle(centerX, centerY, ringRadius - innerRadius, bgPaint);
        canvas.drawText(centerText, textPos.x, textPos.y, moodTextPaint);
        //画分割线4根
        canvas.save();
        canvas.translate(centerX, centerY);
        // Dividers start 5dp inside innerRadius and run to ringRadius. Each 90° rotation points
        // the line along a new axis, so the four lines form a cross that splits the band into
        // quadrants.
        float tickStart = innerRadius - DataUtils.dpToPx(getContext(), 5f);
        for (int i = 0; i < 4; i++) {
            canvas.rotate(90);
            canvas.drawLine(0, tickStart, 0, ringRadius, tickPaint);
        }
        canvas.restore();
        //画外圈
        canvas.drawCircle(centerX, centerY, ringRadius, outCirclePaint);
        //以第一个label的宽高作为统一尺寸
        String maxLabel = this.moodLabels[0];
        float[] whArray = measureLabel(maxLabel, fatigueTextPaint);
        //四象限分割
        int[][] adjacent = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        float gap = DataUtils.dpToPx(getContext(), 10f);
        //四个象限都用同一个label的宽高,这样各象限文字可以对齐
        for (int i = 0; i < adjacent.length; i++) {
            int[] flag = adjacent[i];
            String text = moodLabels[i];
            // Labels on the right start at labelOffset. Labels on the left are shifted left by the
            // shared label width so they end there. Vertically, lower labels move down by gap, and
            // upper labels move by the measured height value and the gap in the other direction.
            float hFlag = (flag[0] > 0) ? 0 : -whArray[0];
            float vFlag = (flag[1] > 0) ? gap : -whArray[1] - gap;
            float horizontal = centerX + labelOffset * flag[0] + hFlag;
            float vertical = centerY + labelOffset * flag[1] + vFlag;
            canvas.drawText(text, horizontal, vertical, moodTextPaint);
        }

        //画点
        if (hasPointData) {
            if (is24Hour) {
                for (int i = 0; i < pointList.size(); i++) {
                    drawPoint(canvas, pointList.get(i),centerX,centerY);
                }
            } else {
                MoodModel model = pointMap.get(selectedIndex);
                if (model != null) {
                    drawPoint(canvas, model,centerX,centerY);
                }
            }
        }
    }

    /**
     * 画点到表盘中
     *
     * @param canvas
     * @param model
     */
    private void drawPoint(Canvas canvas, MoodModel model, float centerX,float centerY) {
        // positionX and positionY are scaled by 1,000,000 into a fraction clamped to [-1, 1]. For
        // example, 250000 becomes 0.25 and 3000000 becomes 1.
        int type = model.moodValue;
        float pFlag1 = (float) model.positionX / 1000000;
        pFlag1 = (pFlag1 > 1) ? 1 : (pFlag1 < -1) ? -1 : pFlag1;
        float pFlag2 = (float) model.positionY / 1000000;
        pFlag2 = (pFlag2 > 1) ? 1 : (pFlag2 < -1) ? -1 : pFlag2;
        Path tPath = new Path();
        // Region covering the inner circle, clipped to its bounding box; it is used for
        // pixel-by-pixel checks of whether a dot overlaps the centre.
        tPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CCW);
        RectF rect = new RectF();
        tPath.computeBounds(rect, true);  //计算rect边界

        Region centerRegion = new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        centerRegion.setPath(tPath, centerRegion);
        float x = 0, y = 0;
        // 计算每个点画圆的方法和摆放位置
        if (type == 5) {
            // 中心点
            float threshold = (float) (innerRadius * (Math.sin(Math.toRadians(45))));
            float hFlag = pFlag1 > 0 ? (pFlag1 * threshold - dotRadius) : (pFlag1 * threshold + dotRadius);
            float vFlag = pFlag2 > 0 ? (pFlag2 * threshold - dotRadius) : (pFlag2 * threshold + dotRadius);
            x = centerX + hFlag;
            y = centerY + vFlag;
        } else {
            // 周边大圆点
            float threshold = ringRadius;
            tPath = new Path();
            // The ring region is built around the field centre; drawDial passes those same field
            // values as the parameters.
            tPath.addCircle(this.centerX, this.centerY, ringRadius, Path.Direction.CCW);

            rect = new RectF();
            tPath.computeBounds(rect, true);  //计算rect边界

            Region ringRegion = new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            ringRegion.setPath(tPath, ringRegion);

            // Other types start from their quadrant's midpoint, ±ringRadius/2 (50.25dp), and add
            // an offset of up to ringRadius/2 pulled in by dotRadius. For example, type 2 with 0.5
            // and 0.5 lands at about +69.4dp on each axis.
            float hFlag = pFlag1 > 0 ? ((threshold / 2) * pFlag1 - dotRadius) : ((threshold / 2) * pFlag1 + dotRadius);
            float vFlag = pFlag2 > 0 ? ((threshold / 2) * pFlag2 - dotRadius) : ((threshold / 2) * pFlag2 + dotRadius);

            // Any type outside 1..5 keeps both signs at 1 and so is placed in the lower-right
            // quadrant.
            int horizontalSign = 1;
            int verticalSign = 1;
            if (type == 1) {// 左下
                horizontalSign = -1;
                verticalSign = 1;
            } else if (type == 2) {// 右下
                horizontalSign = 1;
                verticalSign = 1;
            } else if (type == 3) {// 左上
                horizontalSign = -1;
                verticalSign = -1;
            } else if (type == 4) {// 右上
                horizontalSign = 1;
                verticalSign = -1;
            }

            x = hFlag + (threshold * horizontalSign / 2 + centerX);
            y = vFlag + (threshold * verticalSign / 2 + centerY);

            // 保护逻辑,不准进入中心圆
            if (centerRegion.contains((int) x, (int) y)) {  //如果x y对应的点落在区域里面就返回true
                float checkx = x + horizontalSign;
                float checky = y + verticalSign;
                while (centerRegion.contains((int) checkx, (int) checky)) {
                    checkx += horizontalSign;
                    checky += verticalSign;
                }
                x = checkx + dotRadius * horizontalSign;
                y = checky + dotRadius * verticalSign;
            }

            // 保护逻辑,不准超出外圈
            if (!ringRegion.contains((int) x, (int) y)) {
                float checkx = x - horizontalSign;
                float checky = y - verticalSign;
                while (!ringRegion.contains((int) checkx, (int) checky)) {
                    checkx -= horizontalSign;
                    checky -= verticalSign;
                }
                x = checkx - horizontalSign * dotRadius;
                y = checky - verticalSign * dotRadius;
            }

        }

        canvas.drawCircle(x, y, dotRadius, dotPaint);
    }


    /**
     * 计算文字要画的坐标位置
     */
    private PointF centerTextPosition(String text, Paint paint, float centerX, float centerY) {
        // Subtracting half of ascent plus descent from centerY puts the text's vertical middle on
        // the centre. The width always comes from moodTextPaint.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float middleLineY = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2;
        float textWidth = moodTextPaint.measureText(text);
        float posX = centerX - textWidth / 2;
        return new PointF(posX, middleLineY);
    }


    /**
     * 按调用者指定的paint,计算文字的宽度和高度,并返回
     */
    private float[] measureLabel(String max, Paint paint) {
        // Returns {width, descent + ascent} for the given paint. drawDial uses both values from
        // the first label for all four quadrants.
        float[] whArray = new float[2];
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        whArray[0] = paint.measureText(max);
        whArray[1] = fontMetrics.descent + fontMetrics.ascent;

        return whArray;
    }

    /**
     * 初始化
     */
    private void reset() {
        // The maps are replaced rather than cleared because setData stores the caller's maps
        // directly; clearing them would empty the caller's data. hasPointData and hasFatigueData
        // are not touched here because setData always assigns them.
        selectedIndex = -1;
        is24Hour = false;
        minIndex = 25;
        maxIndex = -1;
        pointList.clear();
        pointMap = new HashMap<>();
        fatigueMap = new HashMap<>();
        fatigueList.clear();
    }

    /**
     * 给表盘设置数据
     *
     * @param moodData
     * @param fatigueData
     * @param selectListener
     */
    public void setData(HashMap<Integer, MoodModel> moodData, HashMap<Integer, FatigueRecord> fatigueData, SelectListener selectListener) {
        // Only keys 0..24 feed the lists and the min/max range. Any other keys stay in the stored
        // maps but are never drawn. A map that is non-null but empty still sets its flag to true.
        reset();
        setSelectListener(selectListener);

        //取情绪数值
        if (moodData != null) {
            this.pointMap = moodData;
            for (int i = 0; i < 25; i++) {
                MoodModel mm = moodData.get(i);
                if (mm != null) {
                    setMinAndMaxIndex(i);
                    pointList.add(mm);
                }
            }
            hasPointData = true;
        } else {
            hasPointData = false;
        }

        //取疲劳度数值 放进来然后有一个数据正规化
        if (fatigueData != null) {
            this.fatigueMap = fatigueData;
            for (int i = 0; i < 25; i++) {
                FatigueRecord fr = fatigueData.get(i);
                if (fr != null) {
                    setMinAndMaxIndex(i);
                    fatigueList.add(fr);
                }
            }
            // fatigueList is typed as ScoreHolder but holds FatigueRecord entries, so
            // FatigueRecord is a ScoreHolder subtype. drawFatigueArcs sums its getScore values
            // after this call.
            ReportStats.normalizeWeights(fatigueList);

            hasFatigueData = true;
        } else {
            hasFatigueData = false;
        }

        // The latest slot with any data becomes the selection. For example, mood at 3 and 7 and
        // fatigue at 9 give minIndex 3, maxIndex 9 and a selection of 9.
        selectedIndex = maxIndex;

        // The listener is notified even when no data was found, in which case it receives -1.
        if (this.selectListener != null) {
            this.selectListener.onIndexSelected(selectedIndex);
        }

        // With no data in either map, no redraw is requested here.
        if (hasFatigueData || hasPointData) {
            postInvalidate();
        }
    }

    /**
     * 排除无数据时段
     *
     * @param currentIndex
     */
    private void setMinAndMaxIndex(int currentIndex) {
        // Widens [minIndex, maxIndex] to include currentIndex. Mood and fatigue indices share one
        // range.
        if (minIndex > currentIndex) {
            minIndex = currentIndex;
        }

        if (maxIndex < currentIndex) {
            maxIndex = currentIndex;
        }
    }

    /**
     * 设置用户选择模式
     *
     * @param is24Hour true:全天展示,false:按时展示
     */
    public void set24Hour(boolean is24Hour) {
        // When switching back to hourly mode, the thumb is re-centred on the selected slot.
        // invalidate is used here, so this must be called on the UI thread.
        this.is24Hour = is24Hour;

        if (!this.is24Hour && selectedIndex >= 0) {
            thumbRect.left = indexX.get(selectedIndex) - thumbWidth / 2;
            thumbRect.right = thumbRect.left + this.thumbWidth;
        }
        invalidate();
    }

    /**
     * 选择了时间的监听
     */
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }


    // Override Methods ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: drawBaseCircle sets circleRect for the arcs, the arcs cover the base
        // ring, and the tick band and timeline go below.
        drawBaseCircle(canvas);
        if (hasFatigueData) {
            drawFatigueArcs(canvas);
        }
        drawTicks(canvas);
        drawTimeline(canvas);
    }

    private void drawTimeline(Canvas canvas) {
        // The line runs between the centres of slot 0 and slot 24. unit below is the same step
        // size as stepWidth, so marks line up with the thumb.
        canvas.drawLine(thumbWidth / 2, timelineY, viewWidth - thumbWidth / 2, timelineY, timelinePaint);
        float radius = DataUtils.dpToPx(getContext(), 2f);
        float textWidth = timeTextPaint.measureText(timeLabels[0]);
        float lineLength = viewWidth - thumbWidth;
        float marginTop = DataUtils.dpToPx(getContext(), 10f);
        float textY = timelineY + marginTop;
        float unit = lineLength / 24.0f;
        // With both stroke widths at 1dp, the two half-width terms cancel and the dots sit centred
        // on timelineY.
        float y = timelineY - timelinePaint.getStrokeWidth() / 2 + dataDotPaint.getStrokeWidth() / 2;
        float lineHeight = DataUtils.dpToPx(getContext(), 2f);

        for (int i = 0; i < 25; i++) {
            float x = i * unit + thumbWidth / 2;
            //每6小时显示时间刻度
            if (i % 6 == 0) {
                float textStart = i * unit + thumbWidth / 2 - textWidth / 2;
                int index = i / 6;
                canvas.drawText(timeLabels[index], textStart, textY, timeTextPaint);
                canvas.drawLine(x, timelineY, x, timelineY + lineHeight, timeTextPaint);
            } else if (i == 24) {
                float textStart = i * unit + thumbWidth / 2 - textWidth / 2;
                canvas.drawText(timeLabels[timeLabels.length - 1], textStart, textY, timeTextPaint);
                canvas.drawLine(x, timelineY, x, timelineY + lineHeight, timeTextPaint);
            }

            //绘制数据点
            if ((hasPointData && pointMap.get(i) != null) || (hasFatigueData && fatigueMap.get(i) != null)) {
                canvas.drawCircle(x, y, radius, dataDotPaint);
            }
        }

        //画时间提示
        if (!is24Hour && selectedIndex >= 0) {
            float timeTagWidth = timeTagBitmap.getWidth();

            RectF tagRect = new RectF();
            tagRect.left = (thumbRect.left + thumbWidth / 2 - timeTagWidth / 2);
            tagRect.right = tagRect.left + timeTagWidth;
            tagRect.bottom = timelineY - DataUtils.dpToPx(getContext(), 8f);
            tagRect.top = tagRect.bottom - timeTagBitmap.getHeight();
            canvas.drawBitmap(timeTagBitmap, null, tagRect, markLinePaint);

            float bottomTextOffset = DataUtils.dpToPx(getContext(), 3f);
            Paint.FontMetrics fontMetrics = timeTagPaint.getFontMetrics();
            //字体高度
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            String[] hourText = getResources().getStringArray(R.array.time_hour);
            // The text is centred horizontally in the tag; its baseline sits half a line height
            // plus 3dp below the tag's top.
            canvas.drawText(hourText[selectedIndex], tagRect.left + tagRect.width() / 2 - timeTagPaint.measureText(hourText[selectedIndex]) / 2, tagRect.top + textHeight / 2 + bottomTextOffset, timeTagPaint);
        }
    }

    /**
     * 绘制疲劳弧线
     *
     * @param canvas
     */
    private void drawFatigueArcs(Canvas canvas) {
        Resources resources = getResources();
        // Colours are indexed by level - 1, so getLevel must return 1 to 4.
        int[] colors = {R.color.body_state_fatigue_1, R.color.body_state_fatigue_2, R.color.body_state_fatigue_3, R.color.body_state_fatigue_4};
        //若只有一段疲劳数据,则全天一色
        if (fatigueList.size() == 1) {
            if (is24Hour || fatigueMap.get(selectedIndex) != null) {
                int color = fatigueList.get(0).getLevel();
                arcPaint.setColor(resources.getColor(colors[color - 1]));
                canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRadius, arcPaint);
            }
        } else {
            if (is24Hour) {
                // Sorts fatigueList by ascending level in place on each all-day draw; equal levels
                // compare as 0.
                Collections.sort(fatigueList, new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {//重写这个比较方法
                        return compareLevels((ScoreHolder) o1, (ScoreHolder) o2);
                    }

                    public int compareLevels(ScoreHolder s1, ScoreHolder s2) {
                        int result = 0;
                        if (s1.getLevel() < s2.getLevel()) {
                            result = -1;
                        } else if (s1.getLevel() > s2.getLevel()) {
                            result = 1;
                        }
                        return result;
                    }
                });

                // 270° is the 12 o'clock position in Android's clockwise angle system, so the arcs
                // start at the top.
                float angle = 270;
                // Groups records by level and sums every score into totalWeight, which sets each
                // level's share of the ring.
                SparseArray<ArrayList<ScoreHolder>> levelList = new SparseArray<>();
                float totalWeight = 0;
                int level;
                for (int i = 0; i < fatigueList.size(); i++) {
                    ScoreHolder fhc = fatigueList.get(i);
                    level = fhc.getLevel();
                    totalWeight += fhc.getScore();
                    if (levelList.get(level) != null) {
                        levelList.get(level).add(fhc);
                    } else {
                        ArrayList<ScoreHolder> fhcArray = new ArrayList<>();
                        fhcArray.add(fhc);
                        levelList.put(level, fhcArray);
                    }
                }
                //疲劳等级的种类数
                int partNum = levelList.size();
                //全天只有一种疲劳度,圆弧画完全圆形
                if (partNum == 1) {
                    int color = fatigueList.get(0).getLevel();
                    arcPaint.setColor(resources.getColor(colors[color - 1]));
                    canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRadius, arcPaint);
                } else {
                    //计算圆弧总角度(要减去分段数,留间隔)
                    float arcTotalSweep = 360 - partNum * 1;
                    //按照疲劳度安排顺序画弧
                    float partStartAngle = angle;
                    //按照1,2,3,4安排顺序
                    for (int j = 1; j < 5; j++) {
                        //解析序列j级疲劳度数据
                        ArrayList<ScoreHolder> tempScores = levelList.get(j);
                        if (tempScores != null) {
                            //求片段弧权重
                            float partWeight = 0;
                            for (int k = 0; k < tempScores.size(); k++) {
                                partWeight += tempScores.get(k).getScore();
                            }
                            arcPaint.setColor(resources.getColor(colors[j - 1]));
                            float partSweep = partWeight / totalWeight * arcTotalSweep;
                            canvas.drawArc(circleRect, partStartAngle, partSweep, false, arcPaint);
                            partStartAngle += (1 + partSweep);
                        }
                    }

                }
            } else {
                // In hourly mode the ring shows only the selected hour's level colour, and nothing
                // more when that hour has no record.
                if (fatigueMap.get(selectedIndex) != null) {
                    int color = fatigueMap.get(selectedIndex).getLevel();
                    arcPaint.setColor(resources.getColor(colors[color - 1]));
                    canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRadius, arcPaint);
                }
            }
        }
    }

    /**
     * Called from setData with the initial selection (possibly -1) and from moveSelector each time
     * a drag changes the slot.
     */
    public interface SelectListener {
        /**
         * 选择了某个时间
         *
         * @param index
         */
        void onIndexSelected(int index);
    }
}

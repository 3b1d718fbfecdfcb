/*
 * Draws a seven-day line chart with two series on one grid: a score on a 0–100 scale read against
 * the left labels, and a duration in minutes on a 0–12 hour scale read against the right labels,
 * with day names along the bottom. onMeasure must run before drawing because it sets chartTop,
 * chartWidth, chartHeight and columnWidth, which both onDraw and onTouchEvent read. setValueData
 * stores the SleepSegment array and clears the selection. drawChart rebuilds scorePoints and
 * timePoints on every pass, then joins them with lines and marks them with icons. A mostly
 * horizontal drag sets selectedIndex to the nearest column, and the next draw shows that day's
 * values above the chart with a dashed guide line.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.SleepSegment;
import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class WeekReportSleepView extends View {
    /** 折线图的左边部分 */
    private float chartLeft = 0;

    /** 折线图的顶点坐标 */
    private float chartTop = 0;

    /** 折线图的背景宽度 */
    private float chartWidth = 0;

    /**折线图的背景高度 */
    private float chartHeight = 0;

    /**
     * Full line height of timeValuePaint (bottom minus top), set in onMeasure. It reserves the
     * readout row above the grid, and the dashed selection line ends at this y.
     */
    private float textHeight;

    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint bottomLinePaint;
    private Paint timeLinePaint;
    private Paint scoreLinePaint;
    private Paint selectionPaint;

    private Bitmap scoreIcon;
    private Bitmap timeIcon;

    private Paint scorePaint;
    private Paint scoreValuePaint;
    private Paint timeValuePaint;
    private Paint unitPaint;
    private Paint titlePaint;

    private Paint dayLabelPaint;

    /**
     * 30 dp gutter before the first column, set in onMeasure. Day labels, data points and the
     * touch hit-test all measure x from here, so changing it moves all three together.
     */
    private float leftMargin;

    /** 星期的名字 */
    private String[] dayNames;

    /** 构造方法 */
    public WeekReportSleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The whole view, including the dashed selection line's DashPathEffect, is rendered in a
        // software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关掉硬件加速
        // Paints and day names must exist before the first onMeasure, which reads the
        // timeValuePaint and dayLabelPaint metrics.
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the width the parent allows. The height is replaced below by a fixed stack.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetricsInt fontMetricsInt = timeValuePaint.getFontMetricsInt();
        // For example, a top of -32 and a bottom of 8 give a 40 px line.
        textHeight = fontMetricsInt.bottom - fontMetricsInt.top;

        float topMargin = DataUtils.dpToPx(getContext(), 16);
        // The grid starts below a 16 dp margin, one readout line and 2.5 dp. The readout text
        // drawn at y = text size therefore stays above it.
        chartTop = topMargin + textHeight + DataUtils.dpToPx(getContext(), 2.5f);

        fontMetricsInt = dayLabelPaint.getFontMetricsInt();
        float dayLabelHeight = fontMetricsInt.bottom - fontMetricsInt.top;
        float bottomMargin = DataUtils.dpToPx(getContext(), 5);
        // 折线图的大小
        int measuredWidth = getMeasuredWidth();
        int measuredHeight;

        leftMargin = DataUtils.dpToPx(getContext(), 30);
        chartWidth = measuredWidth-leftMargin;
        chartHeight = DataUtils.dpToPx(getContext(), 150);
        // The stack is top margin, readout row, 150 dp chart, day-label row and 5 dp bottom
        // margin. None of it depends on the data.
        measuredHeight = (int) (topMargin + textHeight + chartHeight + dayLabelHeight + bottomMargin);

        // The chart is split into seven equal columns, and point i sits at leftMargin + i *
        // columnWidth. For example, a width of 1080 px with a leftMargin of 90 px gives a
        // columnWidth of about 141.4 and puts the last point near 938.6 px.
        columnWidth = chartWidth / 7.0f;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Stays 0 until the first onMeasure. drawChart and the touch hit-test both divide or multiply
     * by it.
     */
    private float columnWidth;

    /** 初始化各种画笔 */
    private void initPaints() {
        // 星期几的坐标
        if (isInEditMode()) {
            // The layout-editor preview gets digit placeholders. drawChart indexes entries 0 to 6,
            // so the resource array needs at least seven.
            dayNames = new String[] { "1", "2", "3", "4", "5", "6", "7" };
        } else {
            dayNames = getResources().getStringArray(R.array.day_of_week);
        }

        dayLabelPaint = new Paint();
        dayLabelPaint.setTextSize(getResources().getDimension(R.dimen.size12));
        dayLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_bottom_line_color));
        dayLabelPaint.setAntiAlias(true);

        scorePaint = new Paint();
        scorePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        scorePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_score_color));
        // With centered alignment, the x given to drawText is the text's middle. drawChart adds
        // half the measured width to left-align these labels.
        scorePaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(scorePaint);
        }

        // Copies scorePaint, including its font and centered alignment, then overrides size and
        // color for the two axis titles.
        titlePaint = new Paint(scorePaint);
        titlePaint.setTextSize(getResources().getDimension(R.dimen.size10));
        titlePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_score_color));

        scoreValuePaint = new Paint();
        scoreValuePaint.setTextSize(getResources().getDimension(R.dimen.size12));
        scoreValuePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_score_color));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(scoreValuePaint);
        }

        timeValuePaint = new Paint();
        timeValuePaint.setTextSize(getResources().getDimension(R.dimen.size12));
        timeValuePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(timeValuePaint);
        }

        unitPaint = new Paint();
        unitPaint.setTextSize(getResources().getDimension(R.dimen.size10));
        unitPaint.setColor(getResources().getColor(R.color.xinlv_view_time_color));
        unitPaint.setAntiAlias(true);

        // 网格线
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_line_color));
        gridPaint.setAntiAlias(true);

        // Same 1 px stroke as the grid in a different color. It is used only for the zero line at
        // the chart bottom.
        bottomLinePaint = new Paint(gridPaint);
        bottomLinePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_bottom_line_color));

        // 画折线
        timeLinePaint = new Paint();
        timeLinePaint.setStrokeWidth(2);
        timeLinePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
        timeLinePaint.setAntiAlias(true);
        timeLinePaint.setAntiAlias(true);

        scoreLinePaint = new Paint();
        scoreLinePaint.setStrokeWidth(2);
        scoreLinePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_score_color));
        scoreLinePaint.setAntiAlias(true);
        scoreLinePaint.setAntiAlias(true);

        // drawChart centers each icon on its data point after the lines are drawn, so the icons
        // cover the line ends.
        scoreIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_week_report_sleep_score);
        timeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_week_report_sleep_time);

        selectionPaint = new Paint();
        selectionPaint.setStrokeWidth(1);
        selectionPaint.setColor(Color.BLACK);
        selectionPaint.setStyle(Paint.Style.STROKE);
        if (!isInEditMode()) {
            // Dashes and gaps are each 5 density-scaled pixels, and the phase of 5 shifts where
            // the pattern starts. The editor preview skips this and gets a solid line.
            PathEffect effects = new DashPathEffect(new float[] { 5 * LightApplication.getInstance().getDensity(), 5 * LightApplication.getInstance().getDensity(), 5 * LightApplication.getInstance().getDensity(), 5 * LightApplication.getInstance().getDensity() }, 5);
            selectionPaint.setPathEffect(effects);
        }
        selectionPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_bg));
    }

    /**
     * Days in order. If the array is null, too short, or has a null entry, that day gets no point.
     */
    private SleepSegment[] dataItems;

    /** 设置7天的数据 */
    public void setValueData(SleepSegment[] sleepSegmentTimes) {
        // The caller's array itself is kept, so later edits to its entries appear on the next
        // redraw.
        dataItems = sleepSegmentTimes;
        // Clears the selection so the readout is not drawn for a day taken from the previous data.
        selectedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        // The background spans the full view width, from chartTop down to the chart bottom.
        canvas.drawRect(new RectF(chartLeft,chartTop,getWidth(),chartTop+chartHeight),backgroundPaint);
        // Across four equal bands, the left labels drop 25 points per line and the right labels
        // drop 3 hours per line.
        String[] leftValue = new String[] { "100", "75", "50", "25", "0" };
        String[] righValue = new String[] { "12", "9", "6", "3", "0" };

        // 刻度下的网格
        Paint.FontMetricsInt fontMetricsInt = scorePaint.getFontMetricsInt();
        // FontMetrics.top is negative, so subtracting bottom + top usually moves each label's
        // baseline below its grid line, putting the text just under the line.
        float height = fontMetricsInt.bottom + fontMetricsInt.top;
        float left = chartLeft;
        float top = chartTop;
        // Lines fall at i * chartHeight / 4. With a chartHeight of 450 px that is 0, 112.5, 225,
        // 337.5 and 450 px below chartTop.
        float scoreHeight = 1.0f*chartHeight / 4;
        float timeMargin = DataUtils.dpToPx(getContext(), 1);
        float textMargin = DataUtils.dpToPx(getContext(), 5);
        for (int i = 0; i < leftValue.length; i++) {
            // The fifth line (i == 4) is the zero baseline and uses bottomLinePaint.
            canvas.drawLine(left, i * scoreHeight + top, getWidth(), i * scoreHeight + chartTop, (i != leftValue.length - 1)?gridPaint:bottomLinePaint);
            // The zero line gets no labels.
            if (i != leftValue.length - 1) {
                canvas.drawText(leftValue[i], textMargin + scorePaint.measureText(leftValue[i]) / 2, i * scoreHeight + top - height + timeMargin, scorePaint);
                canvas.drawText(righValue[i], getWidth() - scorePaint.measureText(righValue[i]) - textMargin, i * scoreHeight + top - height + timeMargin, scorePaint);
            }
        }

        String score = getResources().getString(R.string.ui_wr_sleep_score);
        // An x of half the title width makes the centered title start at the left edge. The hours
        // title mirrors this so it ends at the right edge.
        canvas.drawText(score, titlePaint.measureText(score) / 2, chartTop - scorePaint.getTextSize() / 2, titlePaint);
        String hours = getResources().getString(R.string.ui_wr_sleep_hour);
        canvas.drawText(hours,getWidth() - titlePaint.measureText(hours) / 2,chartTop - scorePaint.getTextSize() / 2,titlePaint);

        // 绘制
        scorePoints.clear();
        timePoints.clear();
        for (int i = 0; i < 7; i++) {
            // 绘制星期
            float textLength = dayLabelPaint.measureText(dayNames[i]);
            // Each name is centered on its column's x and sits one text size plus 10 px below the
            // bottom line.
            canvas.drawText(dayNames[i], leftMargin + i * columnWidth - textLength / 2, chartTop + chartHeight + dayLabelPaint.getTextSize() + 10, dayLabelPaint);

            // 绘制每天的分数点和时长点
            if (dataItems != null && dataItems.length > i && dataItems[i] != null) {
                // 计算坐标
                float x = i * columnWidth + leftMargin;

                // 计算坐标
                float scoreLength = dataItems[i].score * chartHeight / 100;
                // Scores above 100 are capped at the top line. For example, a score of 80 with a
                // chartHeight of 450 gives 360 px, so y = chartTop + 90.
                if (scoreLength > chartHeight) scoreLength = chartHeight;
                float y =  chartTop + chartHeight - scoreLength;
                Point p1 = new Point();
                p1.set((int) x, (int) y);
                scorePoints.add(p1);

                // Minutes are scaled against 12 hours. For example, 480 gives 480 * 450 / 12 / 60
                // = 300 px at a chartHeight of 450, and anything over 720 is capped at the top.
                float timeLength = (dataItems[i].duration * chartHeight / 12) / 60;
                if (timeLength > chartHeight) timeLength = chartHeight;
                y =  chartTop + chartHeight - timeLength;
                Point p2 = new Point();
                p2.set((int) x, (int) y);
                timePoints.add(p2);

                if (selectedIndex == i) {
                    String scoreValue = dataItems[i].score + "";
                    // Minutes become hours formatted with "#.0". For example, 450 gives "7.5", and
                    // 30 gives ".5" because the pattern has no required integer digit.
                    double timeValue = dataItems[i].duration * 1.0 / 60;
                    String timeValueStr = new DecimalFormat("#.0").format(timeValue);
                    float scroeWidth = scoreValuePaint.measureText(scoreValue);
                    float divScoreUnit = scoreValuePaint.measureText(getResources().getString(R.string.ui_shuimian_score));
                    float timeWidth = timeValuePaint.measureText(timeValueStr);
                    float timeUnit = timeValuePaint.measureText(getResources().getString(R.string.ui_week_report_sleep));
                    // The score and its unit are placed to end at i * columnWidth. startX is then
                    // clamped so the whole block of score, unit, hours and unit stays between
                    // chartLeft and chartLeft + chartWidth.
                    float startX = chartLeft + i * columnWidth - scroeWidth - divScoreUnit;
                    if (startX < chartLeft) {
                        startX = chartLeft;
                    } else if (startX > chartLeft + chartWidth - scroeWidth - divScoreUnit - timeWidth - timeUnit) {
                        startX = chartLeft + chartWidth - scroeWidth - divScoreUnit - timeWidth - timeUnit;
                    }
                    // Baselines at each paint's text size keep the readout inside the row reserved
                    // above chartTop.
                    canvas.drawText(scoreValue, startX, scoreValuePaint.getTextSize(),scoreValuePaint);
                    canvas.drawText(getResources().getString(R.string.ui_shuimian_score),startX + scroeWidth,scoreValuePaint.getTextSize(),scoreValuePaint);
                    // A 2 dp gap separates the score part from the hours part.
                    canvas.drawText(timeValueStr,startX + scroeWidth + divScoreUnit + DataUtils.dpToPx(getContext(), 2),timeValuePaint.getTextSize(), timeValuePaint);
                    canvas.drawText(getResources().getString(R.string.ui_week_report_sleep),startX + scroeWidth + divScoreUnit + timeWidth + DataUtils.dpToPx(getContext(), 2),timeValuePaint.getTextSize(),timeValuePaint);

                    // The dashed guide runs from the chart bottom up to y = textHeight, just under
                    // the readout.
                    canvas.drawLine(i * columnWidth + leftMargin,chartHeight + chartTop,i * columnWidth + leftMargin,textHeight,selectionPaint);
                }
            }
        }

        // 画点之间的线
        for (int j = 0; j < scorePoints.size() - 1; j++) {
            // Points are joined in list order, so a day without data is bridged by one segment
            // between its neighbours. Both lists always have the same length because each day with
            // data adds to both.
            canvas.drawLine(scorePoints.get(j).x, scorePoints.get(j).y, scorePoints.get(j + 1).x, scorePoints.get(j + 1).y, scoreLinePaint);
            canvas.drawLine(timePoints.get(j).x, timePoints.get(j).y, timePoints.get(j + 1).x, timePoints.get(j + 1).y,timeLinePaint);
        }
        for (int j = 0; j < scorePoints.size(); j++) {
            // Subtracting half the bitmap's width and height centers the icon on its point.
            canvas.drawBitmap(scoreIcon,scorePoints.get(j).x - scoreIcon.getWidth() / 2, scorePoints.get(j).y - scoreIcon.getHeight()/2,null);
            canvas.drawBitmap(timeIcon,timePoints.get(j).x - timeIcon.getWidth() / 2, timePoints.get(j).y - timeIcon.getHeight()/2,null);
        }

    }

    /**
     * Position of the accepted ACTION_DOWN. ACTION_MOVE compares against it to tell a horizontal
     * drag from a vertical one.
     */
    private float touchDownY;
    private float touchDownX;

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean needReDraw = true;
        // The raw action is compared, so action codes that carry pointer-index bits fall through
        // to the default branch.
        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A touch in the readout row above chartTop returns false. Under Android's touch
                // dispatch, the view then gets no further events from that gesture.
                if(y > chartTop){
                    touchDownX = x;
                    touchDownY = y;
                }else{
                    needReDraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float offsetX = Math.abs(x - touchDownX);
                float offsetY = Math.abs(y - touchDownY);
                // Only a mostly horizontal move changes the selection. A vertical one returns
                // false and leaves the selection as it is.
                if(offsetX > offsetY) {
                  
                    // Adding half a column before truncating picks the nearest column. For
                    // example, with a leftMargin of 90 and a columnWidth of 140, x = 300 gives
                    // (300 - 90 + 70) / 140 = 2.
                    selectedIndex = (int) ((x - leftMargin + columnWidth / 2) / columnWidth);
                    if (dataItems != null) {
                        // When data exists, the index is clamped to its range first, then to the
                        // seven drawn columns 0 to 6.
                        selectedIndex = Math.min(dataItems.length - 1, Math.max(0, selectedIndex));
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else if (selectedIndex >= 6) {
                        selectedIndex = (6);
                    }
                    invalidate();
                    // Stops the parent from intercepting the rest of the gesture, so a selecting
                    // drag is not taken over as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }else{
                    needReDraw = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                // Up, cancel and any other action keep the current selection and return false.
                needReDraw = false;
        }
        return needReDraw;
    }

    /**
     * -1 means no day is selected. Otherwise it is an index from 0 to 6, compared with the loop
     * index in drawChart.
     */
    private int selectedIndex = -1;
    /**
     * Pixel positions of the days that have data, cleared and refilled by drawChart on each pass.
     */
    private List<Point> scorePoints = new ArrayList<Point>();
    private List<Point> timePoints = new ArrayList<Point>();
}

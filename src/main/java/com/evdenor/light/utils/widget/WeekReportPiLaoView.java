/*
 * Draws a seven-day bar chart where each day's value (1 to 4) picks a bar height of one to four
 * quarters of the plot, with level labels on the left and day names underneath. onMeasure fixes
 * the view height and the plot origin. drawChart lays out the grid and columns, and in doing so
 * stores labelWidth and columnWidth. onTouchEvent reads those two widths to turn a horizontal drag
 * into a selected day, then redraws. The selected day gets a dashed marker and its state name
 * above the plot. setValueData replaces the values and clears the selection.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

/**
 * @Description: 周报疲劳度图表
 * @Class: WeekReportPiLaoView
 */
public class WeekReportPiLaoView extends View {

    /**
     * Top-left corner of the plot area, set in onMeasure; every grid row, bar and the touch test
     * are measured from originY.
     */
    private float originX;
    private float originY;

    private Paint dayTextPaint;
    private Paint timePaint;
    private Paint labelPaint;
    private Paint dashPaint;
    private Paint stateBarPaint;
    private Paint selectedStateBarPaint;
    private Paint gridPaint;
    private Paint bottomLinePaint;
    private String[] weekDayNames;
    private String[] stateNames;
    private String[] levelNames;

    private int[] values;
    private float touchDownX;
    private float touchDownY;
    /**
     * Widest level label measured by drawChart, and it only grows; together with columnWidth it is
     * written while drawing and read by onTouchEvent, so drag mapping follows the last drawn
     * layout.
     */
    private float labelWidth;
    private float columnWidth;
    private int viewWidth;
    private float textHeight;
    private float topSpace;
    /**
     * -1 means no day is selected; drags set it to 0..6, and only that day gets the dashed marker
     * and state name.
     */
    private int selectedIndex = -1;
    private float chartHeight;

    public WeekReportPiLaoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        Paint.FontMetricsInt fontMetricsInt = labelPaint.getFontMetricsInt();
        textHeight = fontMetricsInt.bottom - fontMetricsInt.top;

        // These locals shadow the fields of the same name, so originY is built from this 8dp
        // value, while the field topSpace is given 44dp separately.
        float topSpace = DataUtils.dpToPx(getContext(), 8);
        float chartHeight = DataUtils.dpToPx(getContext(), 120);

        float bottomSpace = DataUtils.dpToPx(getContext(), 14);
        Paint.FontMetricsInt fontMetricsInt1 = timePaint.getFontMetricsInt();
        float timeTextHeight = fontMetricsInt1.bottom - fontMetricsInt1.top;

        // Height stacks the plot under the label band and above the day names; for example with
        // timeTextHeight 19, textHeight 14, topSpace 16, chartHeight 240 and bottomSpace 28
        // (pixels), height is 19 + 14 + 16 + 240 + 28 = 317.
        int height = (int) (timeTextHeight + (textHeight + topSpace + chartHeight) + bottomSpace);
        this.topSpace = DataUtils.dpToPx(getContext(), 44) ;

        this.originX = 0;
        // The textHeight band above the plot holds the selected day's state name, and the dashed
        // marker starts at its bottom edge.
        this.originY = topSpace + textHeight;
        this.chartHeight = chartHeight;

       // Keeps the width chosen by super but replaces the height, whatever heightMeasureSpec
       // allowed.
       setMeasuredDimension(getMeasuredWidth(), height);
    }

    private void initPaints() {

        // Edit mode uses digit placeholders for day names, and stateNames is loaded only outside
        // edit mode.
        if (isInEditMode()) {
            weekDayNames = new String[]{"1","2","3","4","5","6","7"};
        } else {
            weekDayNames = getResources().getStringArray(R.array.day_of_week);
            stateNames  = getContext().getResources().getStringArray(R.array.dt_fatigue_type);
        }

        // 左侧疲劳等级
        dayTextPaint = new Paint();
        dayTextPaint.setTextSize(getResources().getDimension(R.dimen.size12));
        dayTextPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_select_color));
        dayTextPaint.setTextAlign(Paint.Align.CENTER);

        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(dayTextPaint);
        }

        // 星期
        timePaint = new Paint();
        timePaint.setTextSize(getResources().getDimension(R.dimen.size14));
        timePaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_time));

        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(timePaint);
        }

        // 状态
        labelPaint = new Paint();
        labelPaint.setTextSize(getResources().getDimension(R.dimen.size10));
        labelPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_select_color));
        labelPaint.setAntiAlias(true);

        // 虚线
        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1);
        dashPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_select_color));
        dashPaint.setStyle(Paint.Style.STROKE);

        if (!isInEditMode()) {
            // Dash and gap lengths are equal, scaled by the application's density, with phase 5;
            // the effect is applied only outside edit mode, so the preview draws a solid marker.
            DashPathEffect pathEffect = new DashPathEffect(new float[]{
                    LightApplication.getInstance().getDensity() * 5,
                    LightApplication.getInstance().getDensity() * 5,
                    LightApplication.getInstance().getDensity() * 5,
                    LightApplication.getInstance().getDensity() * 5
            }, 5);
            dashPaint.setPathEffect(pathEffect);
        }
        dashPaint.setAntiAlias(true);

        // 疲劳柱状图
        stateBarPaint = new Paint();
        stateBarPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_state_color));

        // 选中的疲劳柱状图
        selectedStateBarPaint = new Paint();
        selectedStateBarPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_select_state_color));

        // 网格
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_line));
        gridPaint.setAntiAlias(true);

        // Copies gridPaint's stroke width and anti-aliasing and changes only the colour.
        bottomLinePaint = new Paint(gridPaint);
        bottomLinePaint.setColor(getResources().getColor(R.color.week_report_detail_pilao_bottom_line));

        // levelNames comes from the same array as stateNames, and its length sets how many grid
        // rows drawChart draws.
        levelNames =  getResources().getStringArray(R.array.dt_fatigue_type);
    }

    public void setValueData(int[] values) {
        this.values = values;
        selectedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {


        // 等级文字
        Paint.FontMetrics fontMetrics = dayTextPaint.getFontMetrics();
        // top is negative and bottom positive, so subtracting their sum moves the baseline down;
        // with top -14 and bottom 4 the offset is -10, and each label sits just below its grid
        // line.
        float dateOffset = fontMetrics.top + fontMetrics.bottom;

        // 文字偏移
        float textOffset = DataUtils.dpToPx(getContext(), 2);

        // 画网格线
        int count = levelNames.length;
        // Row i sits at chartHeight*i/4 and labels run in reverse. With four names, rows 0..3
        // carry names 3, 2, 1 and 0, so a bar of value v tops out on the row labelled
        // levelNames[v-1]. The bottom edge is drawn later.
        for (int i = 0; i < count; i++) {
            canvas.drawLine(originX, originY + chartHeight * i / 4, originX + viewWidth, originY + chartHeight * i / 4, gridPaint);
            String text =levelNames[count- i-1];
            float textWidth = dayTextPaint.measureText(text);
            if (labelWidth < textWidth) {
                labelWidth = textWidth;
            }

            // The paint is centre-aligned, so centring at half the text width puts every label's
            // left edge 2dp from originX.
            canvas.drawText(text , originX + textWidth / 2 + DataUtils.dpToPx(getContext(), 2)
                    , originY + chartHeight * i / 4 - dateOffset + textOffset, dayTextPaint);
        }

        // 画左侧竖线
        canvas.drawLine(originX, originY, originX, originY + chartHeight, bottomLinePaint);

        // The usable width is split into 14 slots, two per day: one for the bar and one for the
        // gap. With width 720, 2dp as 4 and labelWidth 40, columnWidth is (720 - 4 - 40) / 14 ≈
        // 48.3.
        columnWidth = (viewWidth - DataUtils.dpToPx(getContext(), 2) - labelWidth) / 14;
        for (int i = 0; i < 7; i++) {
            float itemWidth = timePaint.measureText(weekDayNames[i]);
            // Day i is centred on odd slot 2i+1 after the labels; day 0 in that example is at 40 +
            // 48.3 = 88.3.
            float centerX = originX + (i * 2 + 1) * columnWidth + labelWidth;
            float left = centerX - itemWidth / 2;
            // The day name's left edge is shifted by half its width to centre it, and its baseline
            // sits one text size below the plot bottom.
            canvas.drawText(weekDayNames[i], left, originY + chartHeight + timePaint.getTextSize(), timePaint);

            // 本周疲劳柱状图
            if (values != null && i<values.length &&  values[i] > 0) {

                // Bar top is originY + chartHeight*(4-v)/4: value 1 fills the bottom quarter and
                // value 4 the full height. Values above 4 draw no bar but still reach the
                // selection branch; zero or negative values skip both.
                if (values[i] == 1) {
                    canvas.drawRect(
                            centerX - columnWidth / 2, originY + chartHeight * 3 / 4,
                            centerX + columnWidth / 2, originY + chartHeight,
                            i == selectedIndex ? selectedStateBarPaint : stateBarPaint);
                } else if (values[i] == 2) {
                    canvas.drawRect(
                            centerX - columnWidth / 2, originY + chartHeight * 2 / 4,
                            centerX + columnWidth / 2, originY + chartHeight,
                            i == selectedIndex ? selectedStateBarPaint : stateBarPaint);

                } else if (values[i] == 3) {
                    canvas.drawRect(
                            centerX - columnWidth / 2, originY + chartHeight / 4,
                            centerX + columnWidth / 2, originY + chartHeight,
                            i == selectedIndex ? selectedStateBarPaint : stateBarPaint);

                } else if (values[i] == 4) {
                    canvas.drawRect(
                            centerX - columnWidth / 2, originY,
                            centerX + columnWidth / 2, originY + chartHeight,
                            i == selectedIndex ? selectedStateBarPaint : stateBarPaint);
                }

                // 画虚线
                if (i == selectedIndex) {
                    // For value 3 with chartHeight 240 the marker ends at originY + 60, the top of
                    // that bar; out-of-range values keep originY and an empty name.
                    float lineBottom = originY;
                    String stateName = "";
                    if ( values[i]>=1 && values[i]<=4) {
                        stateName = stateNames[ values[i]-1];
                        lineBottom +=  ( 4 -  values[i]) * chartHeight /4;
                    }
                    // Runs from the bottom of the label band down to the bar top, over the bar's
                    // centre.
                    canvas.drawLine(centerX, textHeight, centerX, lineBottom, dashPaint);
                    // Baseline at the text size keeps the centred name inside the band above
                    // originY.
                    canvas.drawText(stateName, centerX - labelPaint.measureText(stateName) / 2,
                            labelPaint.getTextSize(), labelPaint);
                }
            }

        }


        // Drawn after the bars so the baseline lies on top of their bottom edges.
        canvas.drawLine(originX, originY + chartHeight, originX + viewWidth, originY + chartHeight, bottomLinePaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Presses above the plot top are not claimed, and returning false there means this
                // view receives no MOVE events for that gesture.
                if (y > originY) {
                    this.touchDownX = x;
                    this.touchDownY = y;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Only a drag that is more horizontal than vertical changes the selection;
                // otherwise break leads to false, leaving the event to the parent.
                if (Math.abs(x - touchDownX) > Math.abs(y - touchDownY)) {
                    // With labelWidth 30 and columnWidth 20, x=90 gives (90-30)/40=1.5, which
                    // becomes day 1. The cast truncates toward zero, and the result is then
                    // clamped to 0..6.
                    this.selectedIndex =  (int) ((x - labelWidth) / (columnWidth * 2));
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }

                    if (selectedIndex >= 6) {
                        selectedIndex = 6;
                    }
                    invalidate();
                } else {
                    break;
                }
                // Stops an enclosing scrolling parent from intercepting the rest of this
                // horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            // Release does not clear selectedIndex, so the marker stays until the next drag or
            // setValueData.
            case MotionEvent.ACTION_UP:

                break;
        }

        return false;
    }
}

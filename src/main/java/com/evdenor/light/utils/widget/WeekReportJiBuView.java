/*
 * Draws seven days of step counts as bars against a fixed 0 to 10000 scale and lets a horizontal
 * drag pick one day to highlight. onMeasure computes every layout field: a value row and unit band
 * above the 120 dp chart, day labels below, and the height from text metrics. drawChart reads
 * those fields to draw grid lines labelled 10000 down to 2500, the bars, and for the selected day
 * a dashed guide and its value text. onTouchEvent turns horizontal drags into a day index stored
 * in selectedIndex, and setValueData clears it.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

/**
 * 显示一个星期的计步的自定义控件
 */
public class WeekReportJiBuView extends View {

    // 不带有边框的编辑（y轴）文字的画笔
    private Paint yLabelPaint;
    // 日期（x轴）编辑的画笔
    private Paint dayLabelPaint;
    // 文件标题的画笔
    private Paint titlePaint;
    // 文字标题中间文字的画笔
    private Paint valueTextPaint;
    // 选中时虚线的画笔
    private Paint selectedOutlinePaint;
    /**
     * Fill for bars that are not selected.
     */
    private Paint barPaint;
    /**
     * Fill for the bar at selectedIndex.
     */
    private Paint selectedBarPaint;
    // 网格线的画笔
    private Paint gridPaint;
    // 边界的画笔
    private Paint bottomLinePaint;
    /**
     * Paint for the unit caption at the top left; it copies yLabelPaint's right alignment and
     * font.
     */
    private Paint unitPaint;

    private String[] dayLabels;
    private int[] valueData;

    /**
     * Highlighted day, or -1 for none; only a horizontal drag sets it and setValueData resets it.
     */
    private int selectedIndex = -1;

    // view的起始点
    private float originX;
    // 柱状图顶部的y坐标
    private float chartTop;
    // view的总宽度
    private float chartWidth;
    // 柱状图的高度
    private float chartHeight;
    // 每张柱状条的宽度
    private float columnWidth;
    // 柱状图左边的偏移
    private float leftOffset;
    // 单位文字的高度
    private float unitHeight;
    // y轴文字与左边界的距离
    private float yLabelGap;

    // view的日期编辑的宽高
    private float dayLabelHeight = 0;
    /**
     * Extra space counted only in the measured height, above the other bands.
     */
    private float topMargin = 0;
    // 选中值文字的高度
    private float valueTextHeight = 0;
    // 单位文字区域的高度
    private float bottomMargin = 0;
    // 选中值文字的基线
    private float valueTextBaseline;

    /**
     * Position of the last ACTION_DOWN inside the chart area; moves are compared against it to
     * tell horizontal drags from vertical ones.
     */
    private float touchDownX;
    private float touchDownY;


    public WeekReportJiBuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    /**
     * 丈量控件的宽高，以及最重要的viewh的起始x点和y点以及总高度和总宽度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super first makes getMeasuredWidth below return the width taken from the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 设置柱状图的高度
        float height = DataUtils.dpToPx(getContext(), 120);
        // view底部的的做为提示的文字相关丈量
        Paint.FontMetricsInt dayLabelFontMetrics = dayLabelPaint.getFontMetricsInt();
        // Full line height from the font's top to bottom metric, in whole pixels.
        dayLabelHeight = dayLabelFontMetrics.bottom - dayLabelFontMetrics.top;
        //增加topMargin
        topMargin = DataUtils.dpToPx(getContext(), 2);
        // 计步界面顶部文字的丈量
        Paint.FontMetricsInt valueFontMetrics = valueTextPaint.getFontMetricsInt();
        valueTextHeight = valueFontMetrics.bottom - valueFontMetrics.top;
        // “步” 这个单位
        Paint.FontMetricsInt unietfontMetircs = unitPaint.getFontMetricsInt();
        unitHeight = unietfontMetircs.bottom - unietfontMetircs.top;
        // bottomMargin=单位文字的高度+8dp
        bottomMargin = DataUtils.dpToPx(getContext(), 8) + unitHeight;

        // The height is the sum of the stacked bands, while the width is whatever the parent
        // offered; at density 3 the chart alone adds 360 px and the margins 6 + 24 px.
        int totalHeight = (int) (topMargin + height + dayLabelHeight + valueTextHeight + bottomMargin);
        // 丈量控件的总宽度
        int totalWidth = getMeasuredWidth();

        // 控计步柱状图的起始点以及宽高的修改
        originX = 0;

        Paint.FontMetrics outerFontMetrics = valueTextPaint.getFontMetrics();
        // Used directly as the baseline of the selected value, which puts that text's top just
        // inside the view's top edge.
        valueTextBaseline = outerFontMetrics.bottom - outerFontMetrics.top;

        // The chart area starts below the value row and the unit band.
        chartTop = valueTextHeight + bottomMargin;
        // view的总宽度
        chartWidth = totalWidth;
        // 柱状图的高度
        chartHeight = height;

        // view左边插入距离
        leftOffset = DataUtils.dpToPx(getContext(), 44);

        // 设置点击每个每张柱状条的宽度
        columnWidth = (chartWidth - leftOffset - yLabelGap) / 13;

        setMeasuredDimension(totalWidth, totalHeight);
    }

    private void initPaints() {
        if (isInEditMode()) {
            dayLabels = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        } else {
            dayLabels = getResources().getStringArray(R.array.day_of_week);
        }
        // 不带边框的y轴上文字的画笔设置
        yLabelPaint = new Paint();
        yLabelPaint.setTextSize(getResources().getDimension(R.dimen.size12));
        yLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_step));
        yLabelPaint.setTextAlign(Paint.Align.RIGHT);
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(yLabelPaint);
        }

        unitPaint = new Paint(yLabelPaint);
        unitPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_index));
        unitPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        // 日期的显示画笔设置
        dayLabelPaint = new Paint();
        dayLabelPaint.setTextSize(getResources().getDimension(R.dimen.size14));
        dayLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_select_time_color));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(dayLabelPaint);
        }

        // 设置计步功能列表界面顶部文字的画笔
        titlePaint = new Paint();
        titlePaint.setTextSize(getResources().getDimension(R.dimen.size14));
        titlePaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_select_time_color));
        titlePaint.setAntiAlias(true);

        // 设置计步功能列表界面顶部文字的画笔
        valueTextPaint = new Paint();
        valueTextPaint.setTextSize(getResources().getDimension(R.dimen.size12));
        valueTextPaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_select_time_color));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(valueTextPaint);
        }


        // 选中时虚线的画笔设置
        selectedOutlinePaint = new Paint();
        selectedOutlinePaint.setStrokeWidth(1);
        selectedOutlinePaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_select_state_color));
        selectedOutlinePaint.setStyle(Paint.Style.STROKE);
        if (!isInEditMode()) {
            // Four equal dashes and gaps of 5 dp (density times 5) with a phase of 5; in the
            // layout editor no dash is set and the guide is solid.
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{LightApplication.getInstance().getDensity() * 5.0F, LightApplication.getInstance().getDensity() * 5.0F, LightApplication.getInstance().getDensity() * 5.0F, LightApplication.getInstance().getDensity() * 5.0F}, 5);
            selectedOutlinePaint.setPathEffect(dashPathEffect);
        }
        selectedOutlinePaint.setAntiAlias(true);

        // 柱状图画笔的设置（没有点击）
        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_state_color));

        // 柱状图画笔的设置（已经点击）
        selectedBarPaint = new Paint();
        selectedBarPaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_select_state_color));
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.week_report_detail_jibu_line));
        gridPaint.setAntiAlias(true);

        // 底部线条的设置
        bottomLinePaint = new Paint(gridPaint);
        bottomLinePaint.setColor(getResources().getColor(R.color.week_report_detail_jibu__bottom_line));

        // Set here because onMeasure, which runs after the constructor, needs it for columnWidth.
        yLabelGap = DataUtils.dpToPx(getContext(), 5);
    }

    public void setValueData(int[] valueData) {
        this.valueData = valueData;
        // Clears the selection so an index chosen for the old array is not highlighted in the new
        // one.
        this.selectedIndex = -1;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    // 绘图的方法
    private void drawChart(Canvas canvas) {
        // 画左半边的线条和y轴的文字
        String[] reference = new String[]{"10000", "7500", "5000", "2500"};
        Paint.FontMetrics outerFontMetrics = yLabelPaint.getFontMetrics();
        // Font top is negative, so subtracting this sum moves each label's baseline below its grid
        // line.
        float offset = outerFontMetrics.bottom + outerFontMetrics.top;

        // The paint is right-aligned, so passing the text's own width as x puts its left edge at
        // 0; the baseline sits unitHeight below the value row.
        canvas.drawText(getResources().getString(R.string.ui_wr_sport_unit), unitPaint.measureText(getResources().getString(R.string.ui_wr_sport_unit)), valueTextHeight + unitHeight, unitPaint);
        float extraDistance = DataUtils.dpToPx(getContext(), 1);
        for (int index = 0; index < reference.length; index++) {

            // Lines at 0, 1/4, 2/4 and 3/4 of chartHeight from the top match 10000, 7500, 5000 and
            // 2500 steps; the zero line is the bottom line drawn after the bars.
            canvas.drawLine(originX, chartTop + chartHeight * index / 4, originX + chartWidth, chartTop + chartHeight * index / 4, gridPaint);

            canvas.drawText(reference[index], originX + yLabelGap + yLabelPaint.measureText(reference[index]), chartTop + chartHeight * index / 4 - offset + extraDistance, yLabelPaint);

        }
        // 绘制左边的竖线
        canvas.drawLine(originX, chartTop, originX, chartTop + chartHeight, bottomLinePaint);

        // Same 44 dp inset as leftOffset, so bars line up with the slots used by touch handling.
        float firstLineLeftX = originX + DataUtils.dpToPx(getContext(), 44);


        // 绘制7柱状条以及其下面的表示时间的文字
        for (int index = 0; index < 7; index++) {

            // Each day takes two slots, bar then gap, so day i starts 2·i slots past the inset;
            // e.g. day 3 with 71.8 px slots starts 430.8 px in.
            float currentX = index * 2 * columnWidth;

            float dayWidth = dayLabelPaint.measureText(dayLabels[index]);

            canvas.drawText(dayLabels[index], firstLineLeftX + currentX + columnWidth / 2 - dayWidth / 2, chartTop + chartHeight + dayLabelPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2), dayLabelPaint);

            // 如果这天没有数据就直接下一天
            if (valueData == null || index >= valueData.length || valueData[index] <= 0) {
                // Only the bar is skipped; the day label has already been drawn.
                continue;
            }

            // 画柱状图
            int value = valueData[index];
            // Scales against the fixed 10000 maximum and caps at full height; e.g. with a 360 px
            // chart, 6500 steps give 234 px and 14000 steps are cut to 360.
            float currentHeight = value * chartHeight / 10000;
            if (currentHeight > chartHeight) {
                currentHeight = chartHeight;
            }
            if (index == selectedIndex) {
                canvas.drawRect(firstLineLeftX + currentX, chartTop + chartHeight - currentHeight, firstLineLeftX + currentX + columnWidth, chartTop + chartHeight, selectedBarPaint);
                // Dashed guide from the chart top down to the bar's top, through the bar's centre.
                canvas.drawLine(firstLineLeftX + currentX + columnWidth / 2, chartTop, firstLineLeftX + currentX + columnWidth / 2, chartTop + chartHeight - currentHeight, selectedOutlinePaint);

                // The count plus the unit string, centred over the bar in the value row above the
                // chart.
                String strValue = value + getResources().getString(R.string.ui_jibu_count_unit);
                float strWidth = valueTextPaint.measureText(strValue);


                canvas.drawText(strValue, firstLineLeftX + currentX + columnWidth / 2 - strWidth / 2, valueTextBaseline, valueTextPaint);

            } else {
                canvas.drawRect(firstLineLeftX + currentX, chartTop + chartHeight - currentHeight, firstLineLeftX + currentX + columnWidth, chartTop + chartHeight, barPaint);
            }

        }
        // 画底部的线
        canvas.drawLine(originX, chartTop + chartHeight, originX + chartWidth, chartTop + chartHeight, bottomLinePaint);

    }

    // 点击view的和滑动view的时候的触摸事件
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only a DOWN below chartTop returns true; returning false on DOWN means the later events
        // of that gesture are not delivered to this view.
        boolean valid = false;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (y > chartTop) {
                    valid = true;
                    touchDownX = x;
                    touchDownY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves more horizontal than vertical, measured from the DOWN point, select a
                // day; vertical drags are left to the parent.
                if (Math.abs(x - touchDownX) > Math.abs(y - touchDownY)) {
                    // Two slots per day, with half a slot added to round; e.g. with leftOffset 132
                    // and 71.8 px slots, x = 400 gives (400 - 132 + 35.9) / 143.6 ≈ 2.1, so day 2.
                    // The int cast truncates toward zero.
                    int index = (int) ((x - leftOffset + columnWidth / 2) / (2 * columnWidth));
                    // Clamps to 0..6, so a drag beyond either end selects the first or last day.
                    if (index < 0) {
                        index = 0;
                    } else if (index < 6) {
                    } else {
                        index = 6;
                    }
                    // Days without a positive value can't be selected, and moving within the day
                    // already selected returns false without redrawing.
                    if (valueData != null && index < valueData.length && valueData[index] > 0 && selectedIndex != index) {
                        selectedIndex = index;
                        invalidate();
                        // Once a day is picked, the parent is asked not to intercept the rest of
                        // the gesture, so a scrolling container does not take over the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        valid = true;
                    }
                }
                break;
        }
        return valid;
    }


}

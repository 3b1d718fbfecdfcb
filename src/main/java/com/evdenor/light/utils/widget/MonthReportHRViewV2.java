/*
 * Draws a monthly line chart of integer readings, one per day, with a dashed guide at 80 and day
 * ticks at 1, 11, 21 and the last slot. setData stores the values and month timestamp, rescales
 * the y axis to the highest value plus 30 and clears the cached layout; onDraw runs prepareLayout,
 * which rebuilds geometry and labels when needed, and then drawChart. Readings of 5 or less count
 * as missing: they get no dot, and the line joins the nearest readings above 5 on each side.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.Calendar;

public class MonthReportHRViewV2 extends View{
	private long dateMillis;
	private int[] dayMarks; // x轴刻度值
	private String[] dateLabels; // x轴刻度文本
	
	/**
	 * One slot per day, index 0 being day 1; its length sets pointCount and the last x tick.
	 */
	private int values[];
	
	private Paint textPaint;
	private Paint labelPaint;
	private Paint gridPaint;
	private Paint solidGridPaint;
	private Paint backgroundPaint;
	private Paint pointPaint;
	private Paint linePaint;
	private Paint axisPaint;
	private Paint tagPaint;

	/**
	 * Each instance keeps its own scale, from its last setData call whose peak was above 0.
	 */
	private int maxValue = 180; // y轴最高刻度值
	
	private float pointRadius;
    private int pointCount;
    private float pointSpacing;
    /**
     * Adjacent points sit pointSpacing + stepWidth apart, so point i is at leftMargin + i *
     * (pointSpacing + stepWidth).
     */
    private float stepWidth;
    private float labelOffset;
    /**
     * X轴原点
     */
    private float originX;
    /**
     * Y轴原点
     */
    private float originY;

    private float chartHeight; // 表格内部高度
    private float viewWidth; // 总宽度
    
    private float leftMargin;
    private float rightMargin;
    
    /**
     * Cleared by setData so the next draw recomputes layout for new data even when the width is
     * unchanged.
     */
    private boolean prepared = false;
    
    public MonthReportHRViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }
    
    private void prepareLayout() {
        // Layout is reused only while valid and built for the current width; a resize or new data
        // rebuilds it.
        if (prepared && viewWidth == getWidth()) {
        	return;
        }
        // 初始化大部分参数
        originX = 0;
        originY = 1;
	    viewWidth = getWidth();

        chartHeight = DataUtils.dpToPx(getContext(), 150);
        pointCount = values.length;
        
        // x 坐标起始点
        leftMargin = originX + DataUtils.dpToPx(getContext(), 20);
        // x 坐标截至点
        rightMargin = DataUtils.dpToPx(getContext(), 2);
        // x轴留白
        pointSpacing = DataUtils.dpToPx(getContext(), 2);
        // The span is chosen so the last point lands at viewWidth - rightMargin - pointSpacing;
        // e.g. width 1080, leftMargin 60, rightMargin 6, spacing 6, 31 points gives (1080 - 60 - 6
        // - 186) / 30 = 27.6.
        stepWidth = (viewWidth - leftMargin - rightMargin - pointCount * pointSpacing) / (pointCount - 1);
        // 文本与表格距离
        labelOffset = DataUtils.dpToPx(getContext(), 2);
        pointRadius = DataUtils.dpToPx(getContext(), 2);
        
        // x轴外显刻度
        dayMarks = new int[]{1, 11, 21, pointCount};
        dateLabels = new String[dayMarks.length];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        // Calendar.MONTH counts from 0, so a June timestamp with 30 slots gives labels 6.1, 6.11,
        // 6.21 and 6.30.
        String datePrefix = String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";
        for (int i = 0; i < dayMarks.length; i++) {
        	dateLabels[i] = datePrefix + String.valueOf(dayMarks[i]);
        }
        
        prepared = true;
    }

	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dimension takes the spec's default size but never less than the suggested minimum;
        // the chart is always chartHeight tall regardless.
        int width = Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        int height = Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(width, height);
    }
    
    private void initPaints() {
    	textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        textPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (!isInEditMode()) {
        	DataUtils.applyFontToPaint(textPaint);
        }
        
        tagPaint = new Paint(textPaint);
        tagPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
        tagPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        
        labelPaint = new Paint();
        labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
        labelPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
        labelPaint.setAntiAlias(true);
        if (!isInEditMode()) {
        	DataUtils.applyFontToPaint(labelPaint);
        }
        
        pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(R.color.month_report_bp_value_point_color));
        pointPaint.setAntiAlias(true);
        
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.month_report_bp_value_line_color));
        linePaint.setStrokeWidth(3);
        linePaint.setAntiAlias(true);
        
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.month_report_bp_bg_line_color));
        gridPaint.setAntiAlias(true);
        // 虚线简写，10单位长度的实线和10单位长度的空白
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        
        solidGridPaint = new Paint(gridPaint);
        solidGridPaint.setPathEffect(null);
        
        axisPaint = new Paint(gridPaint);
        axisPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
        axisPaint.setPathEffect(null);
        
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.month_report_bp_bg));
        backgroundPaint.setAntiAlias(true);
    }
    
    /**
     * The array is kept by reference, so the caller's later changes show up on the next draw.
     */
    public void setData(int[] values, long dateMillis) {
    	this.values = values;
    	this.dateMillis = dateMillis;
    	prepared = false;
    	
    	// 更新y轴值
    	if (this.values != null) {
    		int tempMax = 0;
    		for (int value : this.values) {
				// Values of 5 or less still count toward the peak here even though they are not
				// drawn.
				tempMax = Math.max(tempMax, value);
			}
    		// A peak of 110 gives a scale top of 140; when no value is above 0 the previous scale
    		// stays.
    		if (tempMax > 0) {
            	maxValue = tempMax + 30;
            }
    	}
    	
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values == null)
            return;
        // Only reached with a non-null array, since prepareLayout reads values.length.
        prepareLayout();

        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
    	// 绘制背景色块
    	float bottom = viewWidth - rightMargin - pointRadius;
    	// bottom holds an x coordinate: the right edge shared by the background, the guide and the
    	// x axis.
    	canvas.drawRect(originX, originY, bottom, originY + chartHeight, backgroundPaint);
    	
        // y轴
        canvas.drawLine(leftMargin, originY, leftMargin, originY + chartHeight, axisPaint);
        
        // y轴刻度值
        int[] scrollValues = new int[] {80};
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // FontMetrics.top is negative and bottom positive, so subtracting this sum moves the
        // label's baseline down by |top| - bottom from the guide line.
        float fontTotalHeight = fontMetrics.bottom + fontMetrics.top;
        int fixMargin = 1;
        float fixMarginPx = DataUtils.dpToPx(getContext(), fixMargin);
        for (int i = 0; i < scrollValues.length; i++) {
        	// valueToY clamps, so with a scale top below 80 the guide sits at the top of the
        	// chart.
        	float lineY = originY + valueToY(scrollValues[i]);
            canvas.drawLine(leftMargin, lineY, bottom, lineY, gridPaint);
            canvas.drawText(
            		String.valueOf(scrollValues[i]), 
            		leftMargin - labelOffset,
            		lineY - fontTotalHeight + fixMarginPx, 
            		textPaint);
        }
        
        // x轴
        canvas.drawLine(originX, originY + chartHeight, bottom, originY + chartHeight, axisPaint);
        
        for (int i = 0; i < dayMarks.length; i++) {
        	// Day d maps to slot d - 1, the x formula the readings use, so ticks line up with
        	// points.
        	float lineX = leftMargin + (dayMarks[i] - 1) * (pointSpacing + stepWidth);
        	float textWidth = labelPaint.measureText(dateLabels[i]);
        	
        	float dayTagX = lineX - textWidth / 2;
        	float dayTagY = originY + chartHeight + labelPaint.getTextSize() 
        			+ DataUtils.dpToPx(getContext(), 2);
        	// The last label is shifted a further half width left so it ends at its tick instead
        	// of running past the right edge.
        	if (i == dayMarks.length - 1) {
        		dayTagX = dayTagX - textWidth / 2;
        	}
        	// x轴刻度值
        	canvas.drawText(dateLabels[i], dayTagX, dayTagY, labelPaint);
        	
        	// 表格网格线
            canvas.drawLine(lineX, originY, lineX, originY + chartHeight, solidGridPaint);
            
            // x轴刻度
            canvas.drawLine(lineX, originY + chartHeight - pointRadius, lineX, originY + chartHeight, axisPaint);
        	
        }
        
        for (int i = 0; i < pointCount; i++) {
        	float pointX = leftMargin + i * pointSpacing + i * stepWidth;
        	// Values of 5 or less are treated as no reading and skipped.
        	if (values == null || i >= values.length || values[i] <= 5) {
        		continue;
        	}
        	float pointY = valueToY(values[i]);
        	
        	// 跳过不大于5的值，找到下一个有效点
        	int j = i + 1;
        	// Finds the next reading above 5 so the line bridges skipped days; e.g. [0, 72, 3, 0,
        	// 90] draws dots at slots 1 and 4 and one line between them.
        	for (; j < pointCount; j++) {
        		if (values[j] > 5) {
        			break;
        		}
        	}
        	
        	// When no later valid reading exists j equals pointCount and only the dot is drawn.
        	if (j < pointCount) {
        		float nextPointX = leftMargin + j * (pointSpacing + stepWidth);
            	float nextPointY = valueToY(values[j]);
            	
            	// 连线
            	canvas.drawLine(pointX, pointY, nextPointX, nextPointY, linePaint);
        	}
        	
        	// 数据点
        	canvas.drawCircle(pointX, pointY, pointRadius, pointPaint);
        	
            // Resumes at j after the increment, skipping the slots already found to be missing.
            i = j - 1;
        }
    }

    private float valueToY(int value) {
        // Clamped into 0..maxValue and mapped linearly with 0 at the chart bottom; e.g. maxValue
        // 140 and chartHeight 450 put 80 at 450 - 80 * 450 / 140 ≈ 192.9.
        value = Math.max(0, Math.min(maxValue, value));
        return chartHeight - 0
                - (value + 0) * chartHeight / (maxValue + 0);
    }
}

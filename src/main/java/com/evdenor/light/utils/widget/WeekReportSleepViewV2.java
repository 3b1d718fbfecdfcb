/*
 * Draws a seven-day bar chart of values on a 0–100 scale. It shows a left axis, five grid lines
 * labeled 100 down to 20, an x axis at the bottom, one bar for each day with a positive value, and
 * the day name centered under each bar slot. computeLayout caches all sizes on the first onDraw,
 * using the view's width at that moment and a fixed 150 dp chart height. setValueData only stores
 * the array and requests a redraw.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class WeekReportSleepViewV2 extends View {
	private Paint valuePaint;
	private Paint axisPaint;
	private Paint barPaint;
	private Paint gridPaint;
	private Paint labelPaint;
	private Paint smallLabelPaint;
	
	
	private float originX;
	private float originY;
	
	/** 标尺长度*/
	private float chartHeight;
	/** 空间宽度*/
	private float viewWidth;
	/** 柱宽度*/
	private float barWidth;
	
	private float columnSpacing;
	/**
	 * Set by the first computeLayout. Later draws reuse the cached sizes even if the view's width
	 * changes.
	 */
	private boolean layoutReady;
	private float labelOffset;
	private float leftMargin;
	private float rightPadding;

	/** 星期的名字 */
	private String[] dayNames;

	/** 构造方法 */
	public WeekReportSleepViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关掉硬件加速
		initPaints();
	}
	
	private void computeLayout(){
		if(!layoutReady){
			originX = 0;
			// With originY = 1, the top (100) grid line is at y = 1 and the x axis is at 1 +
			// chartHeight.
			originY = 1;
			viewWidth = getWidth();
			chartHeight = DataUtils.dpToPx(getContext(), 150);
			leftMargin = originX + DataUtils.dpToPx(getContext(), 30);
			rightPadding= originX + DataUtils.dpToPx(getContext(), 5);

			barWidth = DataUtils.dpToPx(getContext(), 25);
			
			// Splits the leftover width into six gaps between seven bars. For example, 1080 px at
			// 3 px per dp gives (1080 - 90 - 15 - 525) / 6 = 75, and the last bar then ends at
			// 1065, 15 px from the right.
			columnSpacing = (viewWidth - leftMargin - rightPadding - 7 * barWidth)/6;
			
			labelOffset = DataUtils.dpToPx(getContext(), 5);
			layoutReady = true; 
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size comes only from the layout spec or the suggested minimum, so the container must
		// give enough height for the 150 dp chart plus the day labels.
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(),getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(),getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)));
	}
	
	/** 初始化各种画笔 */
	private void initPaints() {
		if (isInEditMode()) {
			dayNames = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		} else {
			dayNames = getResources().getStringArray(R.array.day_of_week);
		}

		labelPaint = new Paint();
		labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		labelPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
		// With right alignment, the drawText x is where the text ends. drawChart adds the measured
		// width so each label starts at labelOffset.
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(labelPaint);
		}

		valuePaint = new Paint(labelPaint);
		valuePaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
		valuePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

		smallLabelPaint = new Paint();
		smallLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		smallLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(smallLabelPaint);
		}


		barPaint = new Paint();
		barPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
		
		
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_back_line_color));
		gridPaint.setAntiAlias(true);
		
		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.week_report_detail_sleep_time_color));
	}

	/**
	 * One value per day on a 0–100 scale. Entries past index 6 are ignored, and zero, negative or
	 * missing entries leave that day without a bar.
	 */
	private int[] values;

	/** 设置7天的数据 */
	public void setValueData(int[] sleepScore) {
		values = sleepScore;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs before drawChart so the cached sizes are already set on the first frame.
		computeLayout();
		drawChart(canvas);
	}

	private void drawChart(Canvas canvas) {
		// 绘制坐标轴
		canvas.drawLine(originX, originY, originX, originY+chartHeight, axisPaint); //y
		
		// 绘制标尺
		String[] leftValue = new String[] { "100", "80", "60", "40", "20"};

		// 标尺刻度
		float height = labelPaint.getFontMetrics().bottom + labelPaint.getFontMetrics().top;
		float offset = DataUtils.dpToPx(getContext(), 1);
		for(int i =0;i< leftValue.length;i++){
			// Lines fall at i / 5 of the chart height, which is 0, 90, 180, 270 and 360 px below
			// originY for 450 px, matching labels 100 to 20. The 0 level is the x axis drawn after
			// the loop.
			canvas.drawLine(originX, originY + chartHeight * i / leftValue.length, originX + viewWidth, originY + chartHeight * i / leftValue.length, gridPaint);
			canvas.drawText(leftValue[i], originX + labelOffset + labelPaint.measureText(leftValue[i]), originY + chartHeight * i / leftValue.length - height + offset, labelPaint);
		}
		
		// x 轴联通
		canvas.drawLine(originX, originY + chartHeight, originX + viewWidth, originY + chartHeight,axisPaint); //x

		// 绘制
		for (int i = 0; i < 7; i++) {
			// 绘制星期
			float startX = leftMargin + i * barWidth + i * columnSpacing;
			float textLength = smallLabelPaint.measureText(dayNames[i]);
			// Each name is centered on its bar slot, one text size plus 2 dp below the x axis.
			canvas.drawText(dayNames[i], startX + barWidth/2 - textLength / 2f, originY + chartHeight + smallLabelPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2),
					smallLabelPaint);

			// 绘制数据
			if (values != null && i < values.length && values[i] > 0) { // 有数据，画柱形图
				float valueLength = values[i] * chartHeight / 100;
				// For example, 60 with a chartHeight of 450 gives 270 px, so the bar runs from y =
				// 181 down to the axis at 451. Values over 100 stop at the top line.
				if (valueLength > chartHeight) valueLength = chartHeight; //超出100
				float y =  originY + ( chartHeight - valueLength);
				
				canvas.drawRect(startX, y, startX+barWidth, originY + chartHeight, barPaint);
			}
		}
	}
}

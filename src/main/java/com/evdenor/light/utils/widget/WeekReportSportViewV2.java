/*
 * Renders seven days of values on a 0–100 scale as bars in the sport colors. It shows a left axis,
 * grid lines labeled 100 down to 20, an x axis, and a bar for each positive value, with the day
 * names below. The first onDraw runs computeLayout, which fixes all positions from the current
 * width and a 150 dp chart height and then caches them. setValueData just keeps the array and
 * calls invalidate.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class WeekReportSportViewV2 extends View {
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
	 * Becomes true after the first layout pass. Sizes are not recomputed afterwards, even when the
	 * width changes.
	 */
	private boolean layoutReady;
	private float labelOffset;
	private float leftMargin;
	private float rightPadding;

	/** 星期的名字 */
	private String[] dayNames;

	/** 构造方法 */
	public WeekReportSportViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关掉硬件加速
		initPaints();
	}
	
	private void computeLayout(){
		if(!layoutReady){
			originX = 0;
			// Puts the top grid line at y = 1 and the x axis at 1 + chartHeight.
			originY = 1;
			viewWidth = getWidth();
			chartHeight = DataUtils.dpToPx(getContext(), 150);
			leftMargin = originX + DataUtils.dpToPx(getContext(), 30);
			rightPadding= originX + DataUtils.dpToPx(getContext(), 5);

			barWidth = DataUtils.dpToPx(getContext(), 25);
			
			// The six gaps share whatever width the bars and margins leave. For example, a 1080 px
			// width at 3 px per dp leaves 450 px, so each gap is 75 px.
			columnSpacing = (viewWidth - leftMargin - rightPadding - 7 * barWidth)/6;
			
			labelOffset = DataUtils.dpToPx(getContext(), 5);
			layoutReady = true; 
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No intrinsic size is reported, so the layout must supply room for the 150 dp chart and
		// the labels under it.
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
		labelPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_main));
		// Right alignment means the x passed to drawText marks the text's end. drawChart offsets
		// by the measured width so the labels begin at labelOffset.
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(labelPaint);
		}

		valuePaint = new Paint(labelPaint);
		valuePaint.setColor(getResources().getColor(R.color.week_report_detail_sport_main));
		valuePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

		smallLabelPaint = new Paint();
		smallLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		smallLabelPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_main));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(smallLabelPaint);
		}


		barPaint = new Paint();
		barPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_main));
		
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_line));
		gridPaint.setAntiAlias(true);
		
		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.week_report_detail_sport_main));
	}

	/**
	 * Read by index 0 to 6 only. A null array, a short array, or a value of 0 or less draws no bar
	 * for that day.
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
		// Layout must be cached before drawChart reads the sizes.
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
			// Each band is a fifth of the chart height, so label 100 sits at the top and label 20
			// at four fifths down. The zero level is the x axis.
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
			// Day names are centered on their bar slot, one text size plus 2 dp under the x axis.
			canvas.drawText(dayNames[i], startX + barWidth/2 - textLength / 2f, originY + chartHeight + smallLabelPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2),
					smallLabelPaint);

			// 绘制数据
			if (values != null && i < values.length && values[i] > 0) { // 有数据，画柱形图
				float valueLength = values[i] * chartHeight / 100;
				// For example, 40 with a chartHeight of 450 gives 180 px, so the bar's top is at y
				// = 1 + 270 = 271. Anything over 100 is capped at the top line.
				if (valueLength > chartHeight) valueLength = chartHeight; //超出100
				float y =  originY + ( chartHeight - valueLength);
				
				canvas.drawRect(startX, y, startX+barWidth, originY + chartHeight, barPaint);
			}
		}
	}
}

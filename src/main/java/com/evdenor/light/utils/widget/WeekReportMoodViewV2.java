/*
 * Draws seven stacked bars of mood shares on a 0 to 1 scale, with grid lines at 20% steps and a
 * percent caption. Each day's row from setValueData is read at indices 1 to 5, stacked from the
 * bottom in the fixed order 1, 3, 5, 2, 4, with each segment filled in that mood's colour. The
 * layout is computed once from the view width on the first onDraw, and every height goes through
 * valueToY, which clamps to 0..1.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class WeekReportMoodViewV2 extends View{
	
	/**
	 * Stacking order from bottom to top; each entry indexes both a day's row and moodPaints.
	 */
	private static final int [] moodOrder = new int[]{1,3,5,2,4};
	private Paint textPaint,labelPaint,gridPaint,axisPaint,valuePaint;
	/**
	 * Six slots so mood numbers 1 to 5 index it directly; slot 0 stays null.
	 */
	private Paint[] moodPaints;
	
	/**
	 * One row per day; drawing reads indices 1 to 5 of each row, so a row needs at least six
	 * entries, and index 0 is not read.
	 */
	private float[][] valueData;
	
	private float originX,topOffset,chartWidth,chartHeight,barWidth,columnGap,leftPadding,rightPadding,labelOffset;
	private String[] dayLabels;

	private boolean initialized;

	public WeekReportMoodViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		initPaints();
	}
	
	/**
	 * Runs only on the first draw, because it needs the laid-out width; later size changes keep
	 * the first layout.
	 */
	private void initDimensions() {
		if(!initialized) {
			
			originX = 0;
			topOffset = 1;

			chartWidth = getWidth();
			chartHeight = DataUtils.dpToPx(getContext(), 150);

			leftPadding = originX + DataUtils.dpToPx(getContext(), 30);
			rightPadding = originX + DataUtils.dpToPx(getContext(), 5);

			barWidth = DataUtils.dpToPx(getContext(), 25);

			// Width left after paddings and seven 25 dp bars, split into six gaps; e.g. 1080 px at
			// density 3 gives (1080 - 90 - 15 - 525) / 6 = 75 px.
			columnGap = (chartWidth - leftPadding - rightPadding - barWidth * 7) / 6;

			labelOffset = DataUtils.dpToPx(getContext(), 5);

			initialized = true;
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)), 
            Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)));
    }
	
	private void initPaints() {
		if (isInEditMode()) {
			dayLabels = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		} else {
			dayLabels = getResources().getStringArray(R.array.day_of_week);
		}
		textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		textPaint.setColor(getResources().getColor(R.color.week_report_detail_mood_main));
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setAntiAlias(true);
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(textPaint);
		}

		valuePaint = new Paint(textPaint);
		valuePaint.setColor(getResources().getColor(R.color.week_report_detail_mood_main));
		valuePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		labelPaint = new Paint();
		labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		labelPaint.setColor(getResources().getColor(R.color.week_report_detail_mood_main));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(labelPaint);
		}
		//
		moodPaints = new Paint[6];
		moodPaints[1] = new Paint();
		moodPaints[1].setColor(getResources().getColor(R.color.week_report_detail_mood_1));
		moodPaints[2] = new Paint();
		moodPaints[2].setColor(getResources().getColor(R.color.week_report_detail_mood_2));
		moodPaints[3] = new Paint();
		moodPaints[3].setColor(getResources().getColor(R.color.week_report_detail_mood_3));
		moodPaints[4] = new Paint();
		moodPaints[4].setColor(getResources().getColor(R.color.week_report_detail_mood_4));
		moodPaints[5] = new Paint();
		moodPaints[5].setColor(getResources().getColor(R.color.week_report_detail_mood_5));

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(getResources().getColor(R.color.week_report_detail_mood_back_line));
 		gridPaint.setAntiAlias(true);

		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.week_report_detail_mood_main));
		axisPaint.setPathEffect(null);
	}
	
	/**
	 * The scale is fixed at 0..1, so unlike the values the axis needs no recalculation here.
	 */
	public void  setValueData(float[][] data){
		this.valueData = data;
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initDimensions();
		drawChart(canvas);
	}
	
	private void drawChart(Canvas canvas) {
		// start to draw vertical line
		 canvas.drawLine(originX, 0, originX, chartHeight, axisPaint);

		// Five grid lines at 20% steps; the top one at 100% carries the "(%)" unit caption instead
		// of 100.
		float[] reference = { 0.2f, 0.4f, 0.6f, 0.8f, 1f };
		String[] text = {"20","40","60","80","(%)"};
		Paint.FontMetrics outerFontMetrics = textPaint.getFontMetrics();
 		float offset = outerFontMetrics.bottom + outerFontMetrics.top;
		float extraDistance = DataUtils.dpToPx(getContext(), 1);
		
		for (int index = 0; index < reference.length; index++) {
			// At 100% valueToY returns 0, so the 1 px topOffset puts the top line at y 1.
			float currentHeight = topOffset + valueToY(reference[index]);
			canvas.drawLine(originX, currentHeight, originX + chartWidth, currentHeight, gridPaint);

			String xl = String.valueOf(text[index]);
			float width = textPaint.measureText(xl);
			canvas.drawText(xl, originX + labelOffset + width, currentHeight - offset + extraDistance, textPaint);
		}

		// draw bottom line;
		canvas.drawLine(originX, chartHeight, originX + chartWidth, chartHeight, axisPaint);

		// draw columns
		for (int index = 0; index < 7; index++) {

			float currentX = leftPadding + index * barWidth + index * columnGap;

			float onedayWidth = labelPaint.measureText(dayLabels[index]);
			float labelX  = currentX+ barWidth/2 - onedayWidth/2;
			float labelY = chartHeight+labelPaint.getTextSize()+DataUtils.dpToPx(getContext(), 2);
			canvas.drawText(dayLabels[index], labelX, labelY, labelPaint);

			// A day whose row exists is stacked even if its shares are all zero, which draws only
			// empty segments.
			if (valueData != null && index < valueData.length) {

				float previousHeight = chartHeight;
				float currentHeight;
				float sum = 0;
				for(int i = 0; i < moodOrder.length; i++) {
					int moodValue = moodOrder[i];
					// Running total: each segment spans from the previous total to the new one.
					// For example, shares 0.2, 0.1, 0, 0.5 and 0.2 at indices 1, 3, 5, 2 and 4
					// give boundaries at 0.2, 0.3, 0.3, 0.8 and 1.0, so the mood 5 segment has
					// zero height.
					sum+= valueData[index][moodValue];
					// valueToY clamps at 1, so once the total passes 1 the remaining segments
					// collapse to zero height at the top.
					currentHeight = valueToY(sum);
					canvas.drawRect(currentX, currentHeight, currentX + barWidth, previousHeight, moodPaints[moodValue]);
					previousHeight = currentHeight;
				}
			}
		}
	}
	
	private float valueToY(float value) {
		// Clamps to 0..1 and maps linearly: 0 goes to chartHeight, 0.5 to half way and 1 to the
		// top.
		value = Math.max(0, Math.min(1, value));
		return chartHeight - (value - 0f) * chartHeight / (1f - 0f);
	}

}

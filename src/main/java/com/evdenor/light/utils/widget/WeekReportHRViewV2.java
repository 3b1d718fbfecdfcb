/*
 * Draws a seven-column bar chart of daily values. The constructor builds the paints and day
 * labels. setValueData stores the array, sets the vertical scale to its largest entry plus 10, and
 * redraws. The first onDraw computes the layout from the view width, then draws the axes, one
 * dashed reference line at 80, the day labels and a bar for each positive value, with every height
 * mapped through valueToY.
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

public class WeekReportHRViewV2 extends View{
	
	/**
	 * Top of the value range; stays 150 until setValueData replaces it, so a chart drawn before
	 * any data still has a scale.
	 */
	private int maxValue = 150;
	
	private Paint textPaint, labelPaint, gridPaint, barPaint, axisPaint,  valuePaint;
	private int[] valueData;
	private String[] dayLabels;

	private float originX, topOffset, chartWidth, chartHeight, barWidth, columnGap, leftPadding, rightPadding, labelOffset;
	/**
	 * Guards initDimensions so the layout is computed only once; a later change of width keeps the
	 * first layout.
	 */
	private boolean initialized;
	
	public WeekReportHRViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		initPaints();
	}
	private void initDimensions() {
		if(!initialized) {
			
			originX = 0;
			topOffset = 1;

			chartWidth = getWidth();
			chartHeight = DataUtils.dpToPx(getContext(), 150);

			leftPadding = originX + DataUtils.dpToPx(getContext(), 30);
			rightPadding = originX + DataUtils.dpToPx(getContext(), 5);

			barWidth = DataUtils.dpToPx(getContext(), 25);

			// Splits the width left after both paddings and seven bars into six equal gaps; e.g. a
			// 1080 px view at density 3 gives (1080 - 90 - 15 - 525) / 6 = 75 px.
			columnGap = (chartWidth - leftPadding - rightPadding - barWidth * 7) / 6;

			labelOffset = DataUtils.dpToPx(getContext(), 5);

			initialized = true;
		}
		
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the spec size for exact and at-most specs and the suggested
		// minimum only when unspecified, so wrap_content takes all the space the parent offers.
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)), 
            Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)));
    }
	
	private void initPaints() {
		if (isInEditMode()) {
			// In the layout editor the labels are the digits 1 to 7 instead of the string array,
			// and the custom font calls below are skipped.
			dayLabels = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		} else {
			dayLabels = getResources().getStringArray(R.array.day_of_week);
		}
		textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		textPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
		textPaint.setTextAlign(Paint.Align.RIGHT);
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(textPaint);
		}
		//
		valuePaint = new Paint(textPaint);
		valuePaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
		valuePaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		labelPaint = new Paint();
		labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		labelPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(labelPaint);
		}
		//
		barPaint = new Paint();
		barPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_line));
 		gridPaint.setAntiAlias(true);
 		gridPaint.setPathEffect(new DashPathEffect(new float[]{10,10},0));
		//
		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.week_report_detail_hr_main));
		axisPaint.setPathEffect(null);
	}
	
	public void  setValueData(int[] hrValueData){
		this.valueData = hrValueData;
		
		int mvalue = 0;
		// A null array throws NullPointerException here; an empty or all-zero array leaves
		// maxValue at 10.
		for (int value : valueData) {
			mvalue = Math.max(mvalue, value);
		}
		// The 10 of headroom keeps the tallest bar below the top; e.g. values {60, 95, 72} give
		// maxValue 105, so the 95 bar reaches about 90% of chartHeight.
		maxValue = mvalue + 10;
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getWidth is only meaningful after layout, so the dimensions are computed here on the
		// first draw rather than in the constructor.
		initDimensions();
		drawChart(canvas);
	}
	
	private void drawChart(Canvas canvas) {
		// start to draw vertical line
		canvas.drawLine(originX, 0, originX, chartHeight, axisPaint);

		int[] reference = { 80 };
		Paint.FontMetrics outerFontMetrics = textPaint.getFontMetrics();
 		// Font top is negative, so this sum is negative; subtracting it moves the baseline down
 		// and the label hangs just below its grid line.
 		float offset = outerFontMetrics.bottom + outerFontMetrics.top;
		float extraDistance = DataUtils.dpToPx(getContext(), 1);
		
		for (int index = 0; index < reference.length; index++) {
			// The 1 px topOffset moves the reference line slightly below the exact value position.
			float currentHeight = topOffset + valueToY(reference[index]);
			canvas.drawLine(originX, currentHeight, originX + chartWidth, currentHeight, gridPaint);
			String text = String.valueOf(reference[index]);
			float width = textPaint.measureText(text);
			// With right alignment, x is the text's right edge, so adding its width puts the left
			// edge labelOffset from the axis.
			canvas.drawText(text, originX + labelOffset + width, currentHeight - offset + extraDistance, textPaint);
		}

		// draw bottom line;
		canvas.drawLine(originX, chartHeight, originX + chartWidth, chartHeight, axisPaint);

		// draw columns
		for (int index = 0; index < 7; index++) {

			// e.g. with the 75 px bars and gaps above, column 2 starts at 90 + 150 + 150 = 390 px.
			float currentX = leftPadding + index * barWidth + index * columnGap;

			float onedayWidth = labelPaint.measureText(dayLabels[index]);
			float labelX  = currentX+ barWidth/2 - onedayWidth/2;

			// Baseline is one text size plus 2 dp below the bottom axis.
			float labelY = chartHeight+labelPaint.getTextSize()+DataUtils.dpToPx(getContext(), 2);
			canvas.drawText(dayLabels[index], labelX, labelY, labelPaint);

			// Days past the array's end, or with zero or negative values, get a label but no bar.
			if (valueData != null && index < valueData.length && valueData[index] > 0) {
				// draw value column
				int value = valueData[index];
				float currentHeight = valueToY(value);
				canvas.drawRect(currentX, currentHeight, currentX + barWidth, chartHeight, barPaint);
			}
		}
	}
	
	private float valueToY(int value) {
		// Clamps to 0..maxValue and maps linearly from the bottom; e.g. with maxValue 105, value
		// 52 lands about half way up, and anything above 105 draws a full-height bar.
		value = Math.max(0, Math.min(maxValue, value));
		return chartHeight - (value - 0) * chartHeight / (maxValue - 0);
	}
	
}

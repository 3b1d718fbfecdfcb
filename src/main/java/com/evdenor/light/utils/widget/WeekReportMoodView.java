/*
 * Shows, for each of seven days, a mood icon and its label above the day's name, on a grid of 15
 * equal slots across the view. initResources loads the paints, label arrays, five icon bitmaps and
 * spacings once. onMeasure takes the height from the first icon plus the text and gap sizes, and
 * the width from the screen width. onSizeChanged sets the slot width, and drawChart places a
 * divider, the day labels and, for each non-zero value, its icon and mood label.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

public class WeekReportMoodView extends View{

	private float bottomMargin, moodLabelHeight, iconPadding, labelSpacing, dayLabelHeight, horizontalPadding;
	private Paint textPaint, moodLabelPaint, dividerPaint;
	private String[] dayLabels, moodLabels;
	private Bitmap moodIcon1,moodIcon2,moodIcon3,moodIcon4,moodIcon5;
	private float columnWidth;
	
	private int[] valueData;
	
	public WeekReportMoodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		initResources();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// In the layout editor the size measured by super is kept.
		if (isInEditMode()) {
			return;
		}
		// The first icon's height stands for all five when stacking icon, mood label, day label
		// and the three gaps.
		int height = (int) (moodIcon1.getHeight() + moodLabelHeight
				+ dayLabelHeight + iconPadding + labelSpacing + bottomMargin);
		int width = LightApplication.getInstance().getScreenWidth();
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// w / 15 is integer division, so the remainder is dropped; e.g. 1080 px gives 72 and 1000
		// px gives 66. Days use the odd slots 1 to 13, leaving slots 0 and 14 as margins.
		columnWidth = w / 15;
	}
	
	
	private void initResources() {
		Resources resources = getResources();
		if (isInEditMode()) {
			dayLabels = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		} else {
			dayLabels = resources.getStringArray(R.array.day_of_week);
		}
		moodLabels = resources.getStringArray(R.array.dt_mood_type);
		textPaint = new Paint();
		textPaint.setTextSize(resources.getDimension(R.dimen.size14));
		textPaint.setColor(resources.getColor(R.color.font_common_black4));
		textPaint.setAntiAlias(true);
		//
		moodLabelPaint = new Paint();
		moodLabelPaint.setColor(resources.getColor(R.color.week_report_detail_mood_type));
		moodLabelPaint.setTextSize(resources.getDimension(R.dimen.common_text_s5));
		//
		dividerPaint = new Paint();
		dividerPaint.setColor(resources.getColor(R.color.week_report_detail_mood_divider));
		dividerPaint.setStrokeWidth(1);
		dividerPaint.setAntiAlias(true);
		//
		moodIcon1 = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_week_report_mood_state1)).getBitmap();
		moodIcon2 = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_week_report_mood_state2)).getBitmap();
		moodIcon3 = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_week_report_mood_state3)).getBitmap();
		moodIcon4 = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_week_report_mood_state4)).getBitmap();
		moodIcon5 = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_week_report_mood_state5)).getBitmap();
		//
		iconPadding = DataUtils.dpToPx(getContext(), 5);
		labelSpacing = DataUtils.dpToPx(getContext(), 10);
		bottomMargin = DataUtils.dpToPx(getContext(), 10);
		Paint.FontMetrics outterFontMetrics = textPaint.getFontMetrics();
		// Full line height of the day label font, top to bottom metric; the mood label height
		// below is computed the same way.
		dayLabelHeight = outterFontMetrics.bottom-outterFontMetrics.top;
		Paint.FontMetrics innerFontMetrics = moodLabelPaint.getFontMetrics();
		moodLabelHeight = innerFontMetrics.bottom-innerFontMetrics.top;
		horizontalPadding = DataUtils.dpToPx(getContext(), 20);
	}
	public void  setValueData(int[] moodValueData){
		this.valueData = moodValueData;
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawChart(canvas);
	}
	
	private void drawChart(Canvas canvas){
		// The divider sits just above the day-label band and the bottom margin.
		float y = getHeight()-dayLabelHeight-bottomMargin;
		canvas.drawLine(horizontalPadding, y, getWidth()-horizontalPadding, y, dividerPaint);
		for (int i = 0; i < 7; i++) {
			// Day i uses slot 2i + 1; e.g. i = 3 with 72 px slots starts at 504 px.
			float currentX = columnWidth * (i * 2 + 1);
			// Baseline half a label height above the bottom edge.
			canvas.drawText(dayLabels[i], currentX + columnWidth / 2 - textPaint.measureText(dayLabels[i]) / 2, getHeight() - dayLabelHeight / 2, textPaint);
			if (valueData != null && i < valueData.length && valueData[i] != 0) {
				// Values 1 to 4 pick icons 1 to 4 and any other non-zero value picks icon 5; each
				// icon's top-left corner sits at the slot start and y 0.
				canvas.drawBitmap(valueData[i] == 1 ? moodIcon1 : (valueData[i] == 2 ? moodIcon2 : (valueData[i] == 3 ? moodIcon3
						: (valueData[i] == 4 ? moodIcon4 : moodIcon5))), currentX, 0, null);
				// Mood values are 1-based; value 1 reads the first entry of the mood label array.
				int index = valueData[i] - 1;
				// Mood labels sit labelSpacing above the bottom margin.
				canvas.drawText(moodLabels[index], currentX + columnWidth / 2 - moodLabelPaint.measureText(moodLabels[index]) / 2,
						getHeight() - bottomMargin - labelSpacing - moodLabelHeight, moodLabelPaint);
			}
		}
	}
}

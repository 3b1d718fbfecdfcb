/*
 * Draws a day of breath records as a 24-hour bar chart and lets the user pick an hour by touch.
 * setData takes records keyed by hour 0 to 23 and restarts the growth animation. onSizeChanged
 * splits the width into 48 slots, with hour i filling slots 2i+1 to 2i+2. onDraw advances the
 * animation and draws the axis, the bars and the later hours of today, plus, for the selected
 * hour, a pointer and a bubble showing its time and value. Touching a bar with a record selects it
 * and passes that record to the listener.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ralviza.BreathRecord;
import ralviza.BreathSelectListener;
import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.Calendar;

public class BreathSetView extends View {

	private float slotWidth;
	private float baselineY;
	private float chartHeight;
	private SparseArray<BreathRecord> records;
	private Paint linePaint;
	private Paint barPaint;
	private Paint selectedBarPaint;
	private Paint labelPaint;
	private float animProgress = 0;
	private Interpolator interpolator;
	private long startTime;

	private Bitmap arrowBitmap;
	private Bitmap bubbleBitmap;
	private Paint timePaint;
	private Paint valuePaint;
	private Paint unitPaint;

	/**
	 * Hour of the selected bar, or -1 when none; setData does not reset it.
	 */
	private int selectedIndex = -1;
	private boolean today;
	/**
	 * Left margin of the chart: half the bubble width plus 10 px, so a bubble over the first bar
	 * starts right of the view's edge.
	 */
	private float offsetX = 0;
	private float bubbleTop;
	private String startLabel;
	private String endLabel;

	private BreathSelectListener selectListener;

	public BreathSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		interpolator = new LinearInterpolator();
		initPaints();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// All operands are int, so the slot width is truncated: w 500 with a 60 px bubble gives
		// 420/48 = 8, not 8.75.
		slotWidth = (w - 20 - bubbleBitmap.getWidth()) / 48;
		chartHeight = h * 2 / 3;
		// The bubble band above the chart is a sixth of the height or the bubble's height,
		// whichever is larger; h 300 gives chart 200, band 50 and baseline 250 when the bubble is
		// at most 50 px tall.
		bubbleTop = Math.max(h / 3 / 2, bubbleBitmap.getHeight());
		baselineY = chartHeight + bubbleTop;
		// If the label and pointer would not fit below the baseline, the baseline moves up and the
		// chart shrinks while the band stays.
		if (baselineY + labelPaint.getTextSize() + arrowBitmap.getHeight() > h) {
			baselineY = h - labelPaint.getTextSize() - arrowBitmap.getHeight();
			chartHeight = baselineY - bubbleTop;
		}
		offsetX = bubbleBitmap.getWidth() / 2 + 10;
	}

	private void initPaints() {
		linePaint = new Paint();
		Resources res = getResources();
		linePaint.setColor(res.getColor(R.color.light));
		labelPaint = new Paint();
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextSize(getResources().getDimension(
				R.dimen.breath_label_size));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(labelPaint);
		}

		barPaint = new Paint();
		barPaint.setColor(res.getColor(R.color.timeline_bars));
		selectedBarPaint = new Paint();
		selectedBarPaint.setColor(res.getColor(R.color.accent));

		arrowBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.breath_pointer);
		bubbleBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.breath_time_bg);

		timePaint = new Paint();
		timePaint.setColor(Color.WHITE);
		timePaint.setTextSize(getResources().getDimension(
				R.dimen.breath_label_size));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(timePaint);

		}
		valuePaint = new Paint();
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextSize(getResources().getDimension(
				R.dimen.breath_number_size));
		if (!isInEditMode()) {
			DataUtils.applyFontToPaint(valuePaint);
		}
		unitPaint = new Paint();
		unitPaint.setColor(Color.WHITE);
		unitPaint.setTextSize(getResources().getDimension(
				R.dimen.breath_unit_size));
		startLabel = getResources().getString(R.string.key_night);
		endLabel = getResources().getString(R.string.key_day);
	}

	public void setOnSelectListener(BreathSelectListener l) {
		selectListener = l;
	}

	public void setData(long time, SparseArray<BreathRecord> data) {
		records = data;
		today = DataUtils.isToday(getContext(), time);
		animProgress = 0;
		startTime = 0;
		// Null or empty data also triggers a redraw, clearing earlier bars.
		invalidate();
	}

	private void updateAnimation() {
		if (startTime <= 0) {
			// The first draw schedules growth to begin 500 ms later. startTime is reset by
			// setData.
			startTime = SystemClock.elapsedRealtime() + 500;
		}
		// Growth is linear over 1000 ms, and redraws are requested only while that time has not
		// run out.
		long diff = Math.max(0, SystemClock.elapsedRealtime() - startTime);

		int duration = 1000;
		if (diff < duration) {
			animProgress = interpolator.getInterpolation(diff * 1f / duration);
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the size gives a positive slot width and chart height; a view
		// narrower than 68 px plus the bubble width gets slot width 0.
		if (slotWidth > 0 && chartHeight > 0) {
			updateAnimation();
			drawChart(canvas);
		}
	}

	private void drawChart(Canvas canvas) {
		// draw x axis with its start and end labels
		String leftText = startLabel;
		float leftTextWidth = labelPaint.measureText(leftText);

		// The axis runs from the start of the first bar to the end of the last, and the two labels
		// are centred under those bars.
		canvas.drawLine(slotWidth + offsetX, baselineY,
				slotWidth * 48 + offsetX, baselineY, linePaint);
		canvas.drawText(leftText, offsetX + slotWidth + slotWidth / 2
				- leftTextWidth / 2, baselineY + arrowBitmap.getHeight()
				+ labelPaint.getTextSize(), labelPaint);
		String rightText = endLabel;
		float rightTextWidth = labelPaint.measureText(rightText);
		canvas.drawText(rightText, offsetX + slotWidth * 47 + slotWidth / 2
				- rightTextWidth / 2, baselineY + arrowBitmap.getHeight()
				+ labelPaint.getTextSize(), labelPaint);

		// draw a bar for each hour that has a record
		for (int i = 0; i < 24; i++) {
			if (records != null && records.get(i) != null) {
				// A value of 60 fills the chart height and 30 fills half; during growth all bars
				// rise at the same rate and each stops at its own height.
				float realHeight = Math.min(animProgress * chartHeight,
						records.get(i).value * chartHeight / 60);
				canvas.drawRect(slotWidth * (2 * i + 1) + offsetX, baselineY
						- realHeight, slotWidth * (2 * i + 2) + offsetX,
						baselineY, i == selectedIndex ? selectedBarPaint
								: barPaint);
			}
		}

		// fill the hours after now when showing today
		if (today) {
			// Hours after the current one are covered with full-height bars in the axis colour,
			// e.g. at 14:20 hours 15 to 23.
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			for (int i = hour + 1; i < 24; i++) {
				float realHeight = animProgress * chartHeight;
				canvas.drawRect(slotWidth * (2 * i + 1) + offsetX, baselineY
						- realHeight, slotWidth * (2 * i + 2) + offsetX,
						baselineY, linePaint);
			}
		}

		if (selectedIndex != -1) {
			// arrow
			float left = slotWidth * (2 * selectedIndex + 1) + offsetX;
			float startX = left + slotWidth / 2;
			canvas.drawBitmap(arrowBitmap,
					startX - arrowBitmap.getWidth() / 2, baselineY, null);

			// bubble
			if (records != null && records.get(selectedIndex) != null) {
				canvas.drawBitmap(
						bubbleBitmap,
						startX - bubbleBitmap.getWidth() / 2,
						bubbleTop - bubbleBitmap.getHeight(),
						null);
				String time = DataUtils
						.formatTimeOfDayMillis(records.get(selectedIndex).time);
				float timeWidth = timePaint.measureText(time);
				float timeX = startX - timeWidth / 2;
				// baselineY - chartHeight equals bubbleTop, so the time's baseline sits its text
				// size plus 5 px below the bubble's top edge.
				float timeY = baselineY - chartHeight - bubbleBitmap.getHeight()
						+ timePaint.getTextSize() + 5;
				canvas.drawText(time, timeX, timeY, timePaint);

				String value = records.get(selectedIndex).value + "";
				float valueWidth = valuePaint.measureText(value);
				String unit = getResources().getString(R.string.key_time);
				float unitWidth = unitPaint.measureText(unit);
				// Value and unit are centred together as one string.
				float valueX = startX - (valueWidth + unitWidth) / 2;
				float valueY = timeY + valuePaint.getTextSize() + 2;
				canvas.drawText(value, valueX, valueY, valuePaint);
				float unitX = valueX + valuePaint.measureText(value);
				canvas.drawText(unit, unitX, valueY, unitPaint);
			}

		}
	}

	private boolean handleSelection(float x, float y) {
		boolean handled = false;
		if (y > baselineY - chartHeight && y < baselineY) {
			// Each hour gets a band 2*slotWidth wide. With slotWidth 10 and offsetX 40, x in
			// [50,70) maps to 0 and x in [70,90) maps to 1.
			int clicked = (int) ((x - offsetX - slotWidth) / (2 * slotWidth));
			// Truncation toward zero also maps x in (30,50) of that example to hour 0. Touching
			// the selected hour again or an hour with no record changes nothing, but any touch
			// inside the chart band is still consumed.
			if (clicked != selectedIndex && records != null
					&& records.get(clicked) != null) {
				selectedIndex = clicked;
				postInvalidate();
				if (selectListener != null) {
					selectListener.onSelect(records.get(clicked));
				}
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		// Only down and move select; up and any other action return false.
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				handled = handleSelection(x, y);
				break;
			case MotionEvent.ACTION_DOWN:
				handled = handleSelection(x, y);
				break;
		}
		return handled;
	}
}

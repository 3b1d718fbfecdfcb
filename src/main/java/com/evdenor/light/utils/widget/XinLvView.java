/*
 * Draws a heart-rate gauge as an upper half ring: a thin outer arc, a thick track, two rows of
 * tick marks and scale labels. Once a record is set, it also draws a value arc with the reading,
 * its unit and a status text. Every size scales from the screen width against a 720-pixel
 * reference, so onSizeChanged must run before the first draw to build the rects. setValueData sets
 * a start sweep, a target sweep and a duration. onDraw calls updateAnimation each frame, which
 * eases currentAngle with an overshoot curve and posts another invalidate until the duration has
 * passed.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import ralviza.HeartRateRecord;
import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

public class XinLvView extends View {

	/**
	 * Half the side of outerRect, so outerRect.top + radius is the arc's center line; it is 250 px
	 * on a 720-px-wide screen.
	 */
	private int radius;
	private RectF outerRect;
	private Paint outerArcPaint;
	private Paint textPaint;
	private Paint valueTextPaint;
	private Paint unitPaint;
	/**
	 * Sweep in degrees that the value arc animates to, kept within 1..180 by setValueData.
	 */
	private float targetAngle;
	/**
	 * Sweep the current animation starts from, never below 0.
	 */
	private float startAngle;
	
	private Canvas bufferCanvas = new Canvas();
	private Paint trackPaint;
	private Paint valuePaint;
	private Paint tickPaint;
	private Paint innerTickPaint;
	
	private RectF trackRect;
	private RectF tickRect;
	private RectF innerTickRect;
	
	/**
	 * Elapsed-realtime origin of the animation; it is 0 until the first updateAnimation, which
	 * puts it 700 ms ahead so the first sweep waits before moving.
	 */
	private long startTime;
	private int animDuration;
	private Interpolator interpolator = new OvershootInterpolator();
	/**
	 * Sweep the value arc is drawn with this frame; it can briefly pass targetAngle because the
	 * overshoot curve goes above 1.
	 */
	private float currentAngle;
	
	private HeartRateRecord data;
	/**
	 * Right-hand scale label, matching the 150 that setValueData maps to a full 180-degree sweep.
	 */
	private static final String maxLabel = Integer.toString(150);
	
	public XinLvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		initPaints();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is the full screen width and height is 370/720 of it, so a 720-px-wide screen
		// gives a 370-px-high view.
		int measureHeight = getScreenWidth() * 370 / 720;
		
		setMeasuredDimension(getScreenWidth(), measureHeight);
	}
	
	private int getScreenWidth() {
		// The layout editor does not use the application singleton, so it falls back to the
		// measured width.
		return isInEditMode() ? getMeasuredWidth() : LightApplication.getInstance().getScreenWidth();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// create buffer canvas
		Bitmap bufferBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bufferCanvas.setBitmap(bufferBmp);
		
		// create default size bound rect
		radius = getScreenWidth() * 250 / 720;
		int trackWidth = getScreenWidth() * 180 / 720;
		int tickWidth = getScreenWidth() * 100 / 720;
		int innerTickWidth = getScreenWidth() * 90 / 720;
		trackPaint.setStrokeWidth(getScreenWidth() * 30 / 720);
		valuePaint.setStrokeWidth(getScreenWidth() * 30 / 720);
		tickPaint.setStrokeWidth(getScreenWidth() * 20 / 720);
		innerTickPaint.setStrokeWidth(getScreenWidth() * 10 / 720);
		outerRect = new RectF();
		// outerRect is a 2*radius square centered horizontally; its top is set so that the half
		// ring plus the text row under its center line (radius + text size + 20) is centered in
		// the height.
		outerRect.left = (w - radius * 2)/2;
		outerRect.top = (h - radius - textPaint.getTextSize() - 20f)/2;
		outerRect.right = (w - radius * 2) / 2 + radius * 2;
		outerRect.bottom = (h - radius - textPaint.getTextSize() - 20f) / 2 + radius * 2;
		
		trackRect = new RectF();
		trackRect.left = outerRect.left + (radius - trackWidth)/2;
		trackRect.top = outerRect.top + (radius - trackWidth)/2;
		trackRect.right = outerRect.right - (radius - trackWidth)/2;
		trackRect.bottom = outerRect.bottom - (radius - trackWidth)/2;
		
		tickRect = new RectF();
		tickRect.left = outerRect.left + (radius - tickWidth)/2;
		tickRect.top = outerRect.top + (radius - tickWidth)/2;
		tickRect.right = outerRect.right - (radius - tickWidth)/2;
		tickRect.bottom = outerRect.bottom - (radius - tickWidth)/2;
		
		innerTickRect = new RectF();
		innerTickRect.left = outerRect.left + (radius - innerTickWidth)/2;
		innerTickRect.top = outerRect.top + (radius - innerTickWidth)/2;
		innerTickRect.right = outerRect.right - (radius - innerTickWidth)/2;
		innerTickRect.bottom = outerRect.bottom - (radius - innerTickWidth)/2;
	}
	
	private void initPaints() {
		outerArcPaint = new Paint();
		outerArcPaint.setStrokeWidth(2f);
		outerArcPaint.setColor(Color.WHITE);
		outerArcPaint.setAntiAlias(true);
		outerArcPaint.setStyle(Style.STROKE);
		
		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(android.R.color.white));
		textPaint.setTextSize(getResources().getDimension(R.dimen.cavas_xinhu_text_size_small));
		// The custom font is applied only at run time; the layout editor skips DataUtils.
		if(!isInEditMode())
			DataUtils.applyFontToPaint(textPaint);
		
		// Copies the color, size and font of textPaint before its size is raised for the reading.
		valueTextPaint = new Paint(textPaint);
		valueTextPaint.setTextSize(getResources().getDimension(R.dimen.cavas_xinhu_text_size));

		unitPaint = new Paint();
		unitPaint.setColor(getResources().getColor(android.R.color.white));
		unitPaint.setTextSize(getResources().getDimension(R.dimen.cavas_xinlv_text_size_small));
		unitPaint.setAntiAlias(true);
		
		trackPaint = new Paint();
		trackPaint.setStrokeWidth(30f);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Style.STROKE);
		trackPaint.setColor(getResources().getColor(R.color.xinlv_track));
		
		valuePaint = new Paint();
		valuePaint.setStrokeWidth(30f);
		valuePaint.setAntiAlias(true);
		valuePaint.setStyle(Style.STROKE);
		valuePaint.setColor(Color.WHITE);
		
		tickPaint = new Paint();
		tickPaint.setStrokeWidth(20f);
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setColor(Color.WHITE);
		
		innerTickPaint = new Paint();
		innerTickPaint.setStrokeWidth(10f);
		innerTickPaint.setAntiAlias(true);
		innerTickPaint.setStyle(Style.STROKE);
		innerTickPaint.setColor(Color.WHITE);
	}
	
	/**
	 * data must not be null, because its value is read at once. A value of 75 gives 75 * 180 / 150
	 * = 90 degrees; values above 150 stop at 180, and 0 gives the 1-degree minimum.
	 */
	public void setValueData(HeartRateRecord data) {
		this.data = data;
		
		startAngle = Math.max(0f, currentAngle);
		targetAngle = Math.max(1f, Math.min((float)data.value * 180 / 150, 180f));
		// Duration scales with the distance to travel relative to the target: 0 to 90 degrees
		// takes 1000 ms, and 90 to 180 takes 1000 / 180 * 90 = 500 ms. The 1-degree floor on
		// targetAngle keeps this division away from zero.
		animDuration = (int)Math.abs(1000f/targetAngle * (targetAngle - currentAngle));
		
		if(targetAngle > 0) {
			postInvalidate();
		}
		
		// A nonzero startTime means an earlier animation ran, so the new one starts now. On the
		// first call startTime stays 0, and updateAnimation adds the 700 ms delay.
		if(startTime != 0) {
			startTime = SystemClock.elapsedRealtime();
		}
		updateAnimation();
	}
	
	private void updateAnimation() {
		if(startTime <= 0) {
			startTime = SystemClock.elapsedRealtime() + 700;
		}
		
		// During the delay time is 0, so the fraction stays 0 and the arc holds at startAngle
		// while posted invalidates keep frames coming.
		long time = Math.max(0, SystemClock.elapsedRealtime() - startTime);
		
		// Past the duration the angle snaps to the target and no further invalidate is posted,
		// which ends the frame loop.
		if(animDuration <= 0 || time > animDuration) {
			currentAngle = targetAngle;
		}
		else {
			float fraction = time * 1f / animDuration;
			fraction = interpolator.getInterpolation(fraction);
			
			currentAngle = (targetAngle - startAngle) * fraction + startAngle;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Advances the animation before drawing so the arcs use this frame's angle.
		updateAnimation();
		
		drawOuterArc(canvas);
		drawTrackArc(canvas);		
		drawScaleLabels(canvas);
		drawTicks(canvas);
		if(data != null) {
			drawValueArc(canvas);
			drawValueText(canvas);
		}
	}
	
	private void drawOuterArc(Canvas canvas) {
		// Start 0 with sweep -180 runs counterclockwise from the right end through the top, giving
		// the upper half.
		canvas.drawArc(outerRect, 0, -180, false, outerArcPaint);
	}
	
	private void drawTrackArc(Canvas canvas) {
		canvas.drawArc(trackRect, 0, -180, false, trackPaint);
	}
	
	private void drawScaleLabels(Canvas canvas) {
		float width = textPaint.measureText("0");
		// Both labels are centered on the ring's ends and sit one text line below its center line.
		canvas.drawText("0", outerRect.left - width/2, outerRect.top + radius + textPaint.getTextSize() + 10, textPaint);
		
		width = textPaint.measureText(maxLabel);
		canvas.drawText(maxLabel, outerRect.right - width/2, outerRect.top + radius + textPaint.getTextSize() + 10, textPaint);
	}
	
	private void drawValueArc(Canvas canvas) {
		// Grows clockwise from the left end (-180) by currentAngle degrees.
		canvas.drawArc(trackRect, -180, currentAngle, false, valuePaint);
	}
	
	private void drawTicks(Canvas canvas) {
		// Draws 45 one-degree ticks, one every 4 degrees: outer ones from -179 to -3 and inner
		// ones 2 degrees later, from -177 to -1, so the two rows interleave.
		for(int i=0; i<45; i++) {
			canvas.drawArc(tickRect, i * 4 - 179, 1, false, tickPaint);
			canvas.drawArc(innerTickRect, i * 4 - 177, 1, false, innerTickPaint);
		}
	}
	
	private void drawValueText(Canvas canvas) {
		String state = DataUtils.getStatusText(getContext(), data.state);
		float width = textPaint.measureText(state);
		// The status goes under the center line, and the number goes above it with the unit line
		// between; all three are centered on the arc's center x.
		canvas.drawText(state, outerRect.left + radius - width/2, 
				outerRect.top + radius + textPaint.getTextSize() + 10, textPaint);
		
		width = valueTextPaint.measureText(data.value + "");
		canvas.drawText(data.value + "", outerRect.left + radius - width/2, 
				outerRect.top + radius - unitPaint.getTextSize() - 10, valueTextPaint);
		
		width = unitPaint.measureText(getResources().getString(R.string.data_unit_xin_lv));
		canvas.drawText(getResources().getString(R.string.data_unit_xin_lv), outerRect.left + radius - width/2, 
				outerRect.top + radius - 5, unitPaint);
	}
}

/*
 * Draws a round blood-pressure dial on its background drawable. An outer arc grows clockwise from
 * the top for the high value, and an inner arc grows counterclockwise for the low value; each ends
 * in a short, thicker marker. The view is square, sized to the background's intrinsic width, and
 * the ring geometry scales from the height against a 456-px reference. setValueData stores start
 * and target sweeps; onDraw calls updateAnimation each frame, which eases both sweeps together
 * with an overshoot curve and keeps invalidating until the duration passes.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import ralviza.DailyRecord;

import com.evdenor.light.R;

public class XueYaView extends View {
	
	private Paint trackPaint;
	private Paint markerPaint;
	private Paint secondaryPaint;
	private Paint secondaryMarkerPaint;
	
	private float primaryTarget; //primary circle's arc peak angle
	private float secondaryTarget; //secondary inner circle's arc peak angle
	private float previousPrimary;
	private float previousSecondary;
	private float currentPrimary = 0;
	private float currentSecondary = 0;
	
	private RectF outerRect;
	private RectF innerRect;
	private RectF secondaryRect;
	private RectF secondaryInnerRect;
	/**
	 * Width of the inner arc; it is 0 until onSizeChanged, which applies it to both inner paints.
	 */
	private float strokeWidth;
	private float size;
	
	private long startTime;
	private int animDuration = 0;
	private Interpolator interpolator = new OvershootInterpolator();
	
	public XueYaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		initPaints();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension((int)size, (int)size);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// On a 456-px height the inner ring sits 52 px in and is 26 px thick; the integer math
		// rounds down on other sizes.
		float gap = h * 52 / 456;
		strokeWidth = h * 26 / 456;
		secondaryPaint.setStrokeWidth(strokeWidth);
		secondaryMarkerPaint.setStrokeWidth(strokeWidth + 36f);
		
		outerRect = new RectF();
		outerRect.left = 4;
		outerRect.top = 4;
		// The outer ring fills the square with a 4-px margin, and the marker ring sits 11 px
		// inside it.
		outerRect.right = h - 4;
		outerRect.bottom = h - 4;
		
		innerRect = new RectF();
		innerRect.left  = outerRect.left + 11;
		innerRect.top  = outerRect.top + 11;
		innerRect.right  = outerRect.right - 11;
		innerRect.bottom  = outerRect.bottom - 11;

		secondaryRect = new RectF();
		secondaryRect.left  = gap + strokeWidth/2;
		// The inner ring's bounds are shifted 5 px up.
		secondaryRect.top  = gap + strokeWidth/2 - 5;
		secondaryRect.right  = h - gap - strokeWidth/2;
		secondaryRect.bottom  = h - gap - strokeWidth/2 - 5;
		
		secondaryInnerRect = new RectF();
		secondaryInnerRect.left  = secondaryRect.left + 20;
		secondaryInnerRect.top  = secondaryRect.top + 20;
		secondaryInnerRect.right  = secondaryRect.right - 20;
		secondaryInnerRect.bottom  = secondaryRect.bottom - 20;
	}
	
	private void initPaints() {
		Drawable background = getResources().getDrawable(R.drawable.xueya_bg);
		setBackground(background);
		size = background.getIntrinsicWidth();
		
		trackPaint = new Paint();
		trackPaint.setStrokeWidth(8f);
		trackPaint.setColor(getResources().getColor(R.color.xueya_outer_arc));
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Style.STROKE);
		
		// Same color as the track but wider, for the end marker.
		markerPaint = new Paint(trackPaint);
		markerPaint.setStrokeWidth(30f);
		
		secondaryPaint = new Paint();
		secondaryPaint.setStrokeWidth(strokeWidth);
		secondaryPaint.setColor(getResources().getColor(R.color.xueya_inner_arc));
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setStyle(Style.STROKE);
		
		secondaryMarkerPaint = new Paint(secondaryPaint);
		secondaryMarkerPaint.setStrokeWidth(strokeWidth + 36f);
	}
	
	public void setValueData(DailyRecord data) {
		// A null record or a zero high value leaves the dial unchanged.
		if(data == null || data.highValue == 0)
			return;
		this.previousPrimary = currentPrimary;
		this.previousSecondary = currentSecondary;
		// A high value of 280 makes a full circle, so 140 gives 180 degrees, and the 1-degree
		// floor keeps the duration division from dividing by zero. Low values use 210 for a full
		// circle, so 105 gives 180 degrees.
		this.primaryTarget = Math.max(1, (float)data.highValue * 360 / 280);
		this.secondaryTarget = (float)data.lowValue * 360 / 210;
		
		// Duration follows the larger of the two moves relative to the primary target, with a 1 ms
		// minimum. Moving from 0 to 180 and 120 degrees takes 1000 / 180 * 180 = 1000 ms.
		animDuration = (int)Math.max(1000f/primaryTarget * Math.max(Math.abs(primaryTarget - previousPrimary), 
				Math.abs(secondaryTarget - previousSecondary)), 1);
		
		// Only the first call, with startTime still 0, gets the 700 ms delay that updateAnimation
		// adds; later calls start at once.
		if(startTime != 0) {
			startTime = SystemClock.elapsedRealtime();
		}
		updateAnimation();
	}
	
	private void updateAnimation() {
		if(startTime <= 0) {
			startTime = SystemClock.elapsedRealtime() + 700;
		}
		
		long time = Math.max(0, SystemClock.elapsedRealtime() - startTime);
		
		if(animDuration <= 0 || time > animDuration) {
			currentPrimary = primaryTarget;
			currentSecondary = secondaryTarget;
		}
		else {
			float fraction = time * 1f / animDuration;
			fraction = interpolator.getInterpolation(fraction);
			
			currentPrimary = (primaryTarget - previousPrimary) * fraction + previousPrimary;
			currentSecondary = (secondaryTarget - previousSecondary) * fraction + previousSecondary;
			postInvalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		updateAnimation();
		
		drawPrimaryArcs(canvas);
		drawSecondaryArcs(canvas);
	}
	
	private void drawPrimaryArcs(Canvas canvas) {
		canvas.drawArc(outerRect, -90, currentPrimary, false, trackPaint);
		// The marker is a 2-degree stroke that covers the last 2 degrees of the arc, up to its
		// tip.
		canvas.drawArc(innerRect, -90 + currentPrimary, -2, false, markerPaint);
	}
	
	private void drawSecondaryArcs(Canvas canvas) {
		// The negative sweep runs counterclockwise from the top. The marker then covers the 2
		// degrees just clockwise of the tip, which are the arc's last 2 degrees.
		canvas.drawArc(secondaryRect, -90, -currentSecondary, false, secondaryPaint);
		canvas.drawArc(secondaryInnerRect, -90 - currentSecondary, 2, false, secondaryMarkerPaint);
	}
}

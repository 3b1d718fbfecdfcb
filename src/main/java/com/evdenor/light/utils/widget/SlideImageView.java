/*
 * Scrolls the image's drawable sideways without end, drawing it twice side by side and requesting
 * a new frame after each draw.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SlideImageView extends ImageView {
	
	private int drawableWidth, drawableHeight;
	
	private long lastDrawTime;
	
	private float offset = 0;
	
	

	public SlideImageView(Context context) { 
		super(context);
		measureDrawable();
	}

	public SlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		measureDrawable();
	}

	public SlideImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		measureDrawable();
	}
	
	private void measureDrawable() {
		// Without a drawable yet, for example when built in code, the size is read on draw.
		if(getDrawable() == null) {
			return;
		}
		drawableWidth = getDrawable().getIntrinsicWidth();
		drawableHeight = getDrawable().getIntrinsicHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getDrawable() == null) {
			return;
		}
		if(drawableWidth == 0) {
			measureDrawable();
		}
		long time = System.currentTimeMillis();
		if(lastDrawTime > 0) {
			// Elapsed milliseconds over 3.7 give about 270 px per second; the first draw has no
			// previous time and doesn't move.
			offset += (time - lastDrawTime) / 3.7f;
			offset %= drawableWidth;
		}

		// The drawable is drawn with its own bounds, without ImageView's scaling, since
		// super.onDraw isn't called. The second copy sits one width to the left and fills the gap
		// the first leaves as it moves right.
		canvas.save();
		canvas.translate(offset, 0);
		getDrawable().draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(offset - drawableWidth, 0);
		getDrawable().draw(canvas);
		canvas.restore();
		
		lastDrawTime = time;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}

/*
 * Draws a rounded progress bar filled with a drawable tiled into an offscreen bitmap, which can
 * scroll sideways. onSizeChanged builds the tiled bitmap, updateRects sizes the bar from progress,
 * and onDraw paints the grey bar and masks the bitmap into it.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.evdenor.light.R;

public class RoundProgressView extends View {
	
	private Drawable drawable;
	
	private Bitmap bitmap;
	
	private Paint paint, bitmapPaint;
	
	private int progress = 0, imageWidth; 
	
	private RectF roundRect;
	
	private Rect srcRect, dstRect; 
	
	private boolean animated;
	
	private long lastFrameTime;
	
	private float offset, radius;
	
	public RoundProgressView(Context context) {
		super(context);
		initAttributes(null, 0);
	}
	
	public RoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs, 0);
	}
	
	public RoundProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs, defStyle);
	}
	
	private void initAttributes(AttributeSet attrs, int defStyle) {
		// A software layer lets the SRC_IN paint keep bitmap pixels only where the rounded bar was
		// just drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundProgressView, defStyle, 0);
		animated = a.getBoolean(1, false);
		if(a.hasValue(0)) {
			drawable = a.getDrawable(0);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF424242);
		bitmapPaint = new Paint(paint);
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		radius = 20; 
		a.recycle();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(drawable != null) {
			if(bitmap != null) {
				bitmap.recycle();
			}
			imageWidth = drawable.getIntrinsicWidth();
			// Example: w = 300 and a 40 px tile give a 340 px bitmap, so a 300 px window can slide
			// one whole tile.
			bitmap = Bitmap.createBitmap(w + imageWidth, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// tile the drawable horizontally, one extra tile wide for scrolling
			for(int i = 0; i < w + imageWidth; i += imageWidth) {
				drawable.setBounds(i, 0, i + imageWidth, h);
				drawable.draw(canvas);
			}
			srcRect = new Rect(0, 0, w, h);
			dstRect = new Rect(0, 0, w, h); 
			updateRects();
			// Half the height makes both ends full semicircles.
			radius = h / 2f; 
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap != null) {
			canvas.drawRoundRect(roundRect, radius, radius, paint);
			// dstRect picks the window of the tiled bitmap and srcRect is where it lands on the
			// view; equal widths mean no stretching.
			canvas.drawBitmap(bitmap, dstRect, srcRect, bitmapPaint);
			if(animated) {
				long now = SystemClock.uptimeMillis();
				// About 130 px per second; on the first frame lastFrameTime is 0, and the modulo
				// folds that large step back into one tile.
				offset += (now - lastFrameTime) / 7.7f;
				offset %= (float)imageWidth;
				lastFrameTime = now;
				dstRect.left = (int) offset; 
				dstRect.right = (int) (offset + srcRect.right);
				postInvalidate();
			}
		}
	}
	
	private void updateRects() {
		if(srcRect == null) {
			return;
		}
		// Never narrower than one circle. Example: width 300, radius 10, progress 50 gives 20 +
		// 280 × 0.5 = 160 px.
		srcRect.right = (int) (radius * 2 + (getWidth() - radius * 2) * progress / 100f);
		dstRect.right = dstRect.left + srcRect.right; 
		roundRect = new RectF(srcRect);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		updateRects();
		postInvalidate();
	}

	public Drawable getDrawable() {
		return drawable;
	}

	/**
	 * The tiled bitmap is only built in onSizeChanged, so a drawable set here is used after the
	 * next size change.
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	
	
}

/*
 * Draws a battery gauge: a fill drawable clipped to the charge level, over a background that also
 * sets the view's size. setBatteryStatus stores the level and charging state and posts message 0.
 * handleMessage turns that message into a redraw, and onDraw posts it again with a delay to blink
 * the fill when the level is low or the bolt while charging. While the view is selected or
 * activated, only the background is drawn.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ralviza.CallbackHandler;
import ralviza.HandlerCallback;

import com.evdenor.light.R;

public class BatteryView extends View implements HandlerCallback {

	private Drawable batteryDrawable;
	private Rect padding;
	private Paint paint;
	private int width, height;
	private Bitmap boltBitmap;

	private int level = 50;
	private boolean charging = false;
	private long lastBlinkTime;

	private CallbackHandler handler = new CallbackHandler(this);

	public BatteryView(Context context) {
		super(context);
		init();
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	public void handleMessage(Message msg) {
		// Dropping queued 0 messages keeps at most one redraw pending when setBatteryStatus and
		// onDraw both post.
		handler.removeMessages(0);
		postInvalidate();
	}

	private void init() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		Drawable drawable = getBackground();
		if (drawable != null) {
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			padding = new Rect();
			drawable.getPadding(padding);
			// Turns the background's padding into the inner fill rectangle, e.g. a 100x40
			// background with 5 px padding gives 5,5 to 95,35; width and height stay 0 without a
			// background.
			padding.set(padding.left, padding.top, width - padding.right,
					height - padding.bottom);
		}

		batteryDrawable = getResources().getDrawable(
				R.drawable.battery_value_bg);
		boltBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.battery_charging);
		paint = new Paint();
		paint.setAntiAlias(true);
		// With XOR, the bolt clears the fill where the two overlap and shows where they do not.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		batteryDrawable.setState(getDrawableState());

		if (isActivated()) {
			setBackgroundResource(R.drawable.battery_bg_active);
			Drawable bgDrawable = getBackground();
			if (bgDrawable instanceof AnimationDrawable) {
				AnimationDrawable animation = (AnimationDrawable) bgDrawable;
				if (!animation.isRunning()) {
					animation.start();
				}
			}
		} else {
			setBackgroundResource(R.drawable.battery_bg);
		}
	}

	public void setBatteryStatus(int level, boolean charging) {
		// Levels of 0 or below are ignored and the previous level is kept; resetting lastBlinkTime
		// starts each blink cycle in its visible half.
		if (level > 0) {
			this.level = level;
		}
		this.charging = charging;
		lastBlinkTime = SystemClock.elapsedRealtime();
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected() || isActivated()) {
			return;
		}
		long currentTime = SystemClock.elapsedRealtime();
		if (level < 30 && !charging && !isSelected() && isEnabled()) {
			// Whole seconds since the last status change decide visibility: at 0.5 s or 2.5 s the
			// fill shows, at 1.2 s it is hidden.
			if ((currentTime - lastBlinkTime) / 1000 % 2 == 0) {
				drawLevel(canvas);
			}
			handler.sendEmptyMessageDelayed(0, 1000);
		} else {
			drawLevel(canvas);
			if (charging) {
				if ((currentTime - lastBlinkTime) / 1500 % 2 == 0) {
					canvas.save();
					canvas.drawBitmap(
							boltBitmap,
							padding.centerX() - boltBitmap.getWidth() / 2,
							padding.centerY() - boltBitmap.getHeight() / 2,
							paint);
					canvas.restore();
				}
				handler.sendEmptyMessageDelayed(0, 1500);
			}
		}
	}

	private void drawLevel(Canvas canvas) {
		// Fill width is a percentage of the inner rectangle: 90 px wide at level 40 gives 36 px,
		// clipped at x = 41 with a left padding of 5.
		float l = padding.width() / 100f * level;
		canvas.save();
		canvas.clipRect(0, 0, l + padding.left, height);
		batteryDrawable.setBounds(padding);
		batteryDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size is always the background's intrinsic size, whatever the parent allows.
		setMeasuredDimension(width, height);
	}
}

/*
 * Draws an on/off switch from a track bitmap and a thumb bitmap, with the thumb at currentX
 * between leftPosition and rightPosition. Those positions are recomputed after each measure pass
 * from the bitmap sizes and the open state. Touch drags move the thumb within that range, relative
 * to where the last drag ended. Release or cancel starts an animator toward one end, whose
 * listener classes get this view and can reach its fields through the public static accessors. The
 * open state is kept inside a saved Bundle.
 */
package com.evdenor.light.utils.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import ralviza.SlideAnimatorListener;
import ralviza.SlideAnimatorUpdateListener;
import ralviza.SlideListener;
import ralviza.DataUtils;

import com.evdenor.light.R;

public class SlideSwitch extends View {
	private Bitmap trackBitmap;
	private Bitmap thumbBitmap;
	
	private SlideListener slideListener = null; // 滑动监听器
	private Paint paint;
	
	private Rect thumbBounds;// 滑块的矩形范围
	private Rect trackBounds;// 开关的矩形范围
	private int downX;       //首次按下触摸点的X
	private int moveX;		//滑动时的X
	
	private boolean dragging;//是否正在被拖动
	
	private boolean open; // 表示开关的开启状态 
	private int currentX; // 滑块当前的x
	private int leftPosition; //开关关闭的状态 ,即圆按钮最左边时的坐标
	private int rightPosition;//滑块在开关开启状态的时候的坐标,开关打开，状态时小球的坐标

	private boolean slideable = true;
	/**
	 * Thumb x at the start of the current drag; each move is measured from here, and it is reset
	 * on layout and on release.
	 */
	private int lastPosition = 6;

	/**
	 * 4 dp, letting the thumb reach that far past each end of the track.
	 */
	private int padding;
	private int dragOffset = 0;

	// 供动画监听器访问内部状态
	public static int setCurrentX(SlideSwitch slideSwitch, int currentX) {
		// These setters return the value they store.
		slideSwitch.currentX = currentX;
		return currentX;
	}

	public static void requestRedraw(SlideSwitch slideSwitch) {
		slideSwitch.redraw();
	}

	public static boolean setOpen(SlideSwitch slideSwitch, boolean open) {
		slideSwitch.open = open;
		return open;
	}

	public static int setLastPosition(SlideSwitch slideSwitch, int lastPosition) {
		slideSwitch.lastPosition = lastPosition;
		return lastPosition;
	}

	public static SlideListener getSlideListener(SlideSwitch slideSwitch) {
		return slideSwitch.slideListener;
	}

	public static boolean isDragging(SlideSwitch slideSwitch) {
		return slideSwitch.dragging;
	}

	public static int getRightPosition(SlideSwitch slideSwitch) {
		return slideSwitch.rightPosition;
	}

	public static int getLeftPosition(SlideSwitch slideSwitch) {
		return slideSwitch.leftPosition;
	}
	
	public SlideSwitch(Context context) {
		this(context, null);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both bitmaps come from drawables cast to BitmapDrawable, so those resources must be bitmaps
	 * or the cast fails.
	 */
	public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setAntiAlias(true);

		Resources res = getResources();
		trackBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.slide_track_v2)).getBitmap();
		thumbBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.slide_thumb_v2)).getBitmap();
		padding = (int) DataUtils.dpToPx(context, 4.0F);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width follows the track bitmap and height the thumb bitmap plus 4 px, unless the parent
		// fixes or caps them.
		int width = measureSize(trackBitmap.getWidth(), widthMeasureSpec);
		int height = measureSize(thumbBitmap.getHeight() + 4, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Positions depend on the measured size, so they are recomputed here on every measure
		// pass.
		updateLayout();
	}
	/**
	 * 初始布局
	 */
	private void updateLayout() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		thumbBounds = new Rect(0, (height - thumbBitmap.getHeight())/2, 0, 0);

		// Example: a 100 px view with an 80 px track, a 40 px thumb and 8 px padding gives
		// trackLeft 10, leftPosition 2 and rightPosition 10+80-40+8 = 58.
		int trackLeft = (width - trackBitmap.getWidth()) / 2;
		trackBounds = new Rect(trackLeft, (height - trackBitmap.getHeight())/2, width, height);
		
		leftPosition = trackLeft - padding;
		rightPosition = trackLeft + trackBitmap.getWidth() - thumbBitmap.getWidth() + padding;
		
		// currentX snaps to the end for the open state, so any drag position is dropped when this
		// runs.
		if (open) {
			currentX = rightPosition;
		} else {
			currentX = leftPosition; // 初始x的位置
		}
		lastPosition = currentX;
	}
	
	private int measureSize(int size, int measureSpec) {
		int result = size;
		int mode = MeasureSpec.getMode(measureSpec);
		int requestSize = MeasureSpec.getSize(measureSpec);
		
		// EXACTLY takes the parent's size, AT_MOST the smaller of natural and allowed size, and
		// UNSPECIFIED the natural size.
		if (mode == MeasureSpec.EXACTLY) {
			result = requestSize;
		} else if (mode == MeasureSpec.AT_MOST) {
			result = Math.min(size, requestSize);
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Only the left and top of thumbBounds are used when drawing the thumb below.
		thumbBounds.set(currentX, thumbBounds.top, currentX + getMeasuredWidth()/2-12, getMeasuredHeight()-6);
		// 画背景图片
		canvas.drawBitmap(trackBitmap, trackBounds.left, trackBounds.top, paint);
		// 画滑块
		canvas.drawBitmap(thumbBitmap, thumbBounds.left, thumbBounds.top, paint);
	}
	
	public void setPullBitmap(Bitmap slideButtonBitmap) {
		// Positions computed from the old thumb size stay until the next measure pass.
		thumbBitmap = slideButtonBitmap;
		redraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When sliding is disabled, touches get the default View handling.
		if (!slideable) {
			return super.onTouchEvent(event);
		}
		dragging = true;
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = (int) event.getRawX();
			// Offset from the down point in screen coordinates, added to where the last drag
			// ended; e.g. lastPosition 2 and a 30 px move gives 32, clamped into the left and
			// right positions.
			dragOffset = moveX - downX;
			int newPosition = dragOffset + lastPosition;
			if (newPosition > rightPosition) {
				newPosition = rightPosition;
			}
			if (newPosition < leftPosition) {
				newPosition = leftPosition;
			}
			if (newPosition >= leftPosition && newPosition <= rightPosition) {
				currentX = newPosition;
				redraw();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag returns the thumb to the end matching the current open state.
			animateTo(open);
			break;
		case MotionEvent.ACTION_UP:
			int distance = (int) (event.getRawX() - downX);
			lastPosition = currentX;
			// Release past the midpoint of leftPosition and rightPosition counts as open. A swipe longer than a third of
			// the track width decides by direction instead. Example: with a 120 px track, a 41 px
			// swipe right opens from any position.
			boolean newOpen = lastPosition > (leftPosition + rightPosition)/2;
			int viewWidth = trackBitmap.getWidth();
			if(Math.abs(distance) > viewWidth/3){
				newOpen = distance >0;
			}
			animateTo(newOpen);
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view once the down event is
		// taken.
		return true;
	}
	
	private void redraw(){
		// invalidate is only called on the main thread; other threads go through postInvalidate.
		if(Looper.getMainLooper() == Looper.myLooper()){
			invalidate();
		}else{
			postInvalidate();
		}
	}
	
	public void setSlideListener(SlideListener listener) {
		this.slideListener = listener;
	}
	
	private void animateTo(final boolean newOpen) {
		// Animates from wherever the thumb is now to the chosen end over 500 ms; the listeners get
		// this view and the chosen state.
		ValueAnimator anim = ValueAnimator.ofInt(currentX, newOpen ? rightPosition : leftPosition);
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.start();
		anim.addUpdateListener(new SlideAnimatorUpdateListener(this));
		anim.addListener(new SlideAnimatorListener(this, newOpen));
	}

	/**
	 * 设置是否可滑动
	 * @param slideable
	 */
	public void setSlideable(boolean slideable) {
		this.slideable = slideable;
	}

	/**
	 * 设置开关状态
	 * @param open
	 */
	public void setState(boolean open) {
		// Also clears dragging and resets the thumb to the end for the new state.
		this.open = open;
		dragging = false;
		updateLayout();
		redraw();
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// updateLayout places the thumb for the restored state on the next measure pass.
			open = bundle.getBoolean("isOpen");
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is wrapped under instanceState so onRestoreInstanceState can unwrap
		// it.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putBoolean("isOpen", open);
		return bundle;
	}
}

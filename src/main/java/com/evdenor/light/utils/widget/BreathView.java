/*
 * Draws a round gauge whose needle swings to the value of a breath record. setValueData maps the
 * value to an angle and a duration. Each onDraw calls updateAnimation, which moves currentAngle
 * along an overshoot curve and requests the next frame until the duration is over. Rings, needle
 * and centre dot are drawn around the middle of the intrinsic size, taken from the background or,
 * without one, from the first layout size.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import ralviza.BreathRecord;

import com.evdenor.light.R;

public class BreathView extends View {

    private Drawable needle;
    private Paint centerPaint;
    private Paint ringPaint;
    private Paint innerRingPaint;
    private int innerRadius;
    private int outerRadius;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private float startAngle;
    private float targetAngle;
    /**
     * The start angle lies below the 0 to 206 range, so the first value swings in from below the
     * scale; at -53 the rotation in drawNeedle is exactly 180 degrees.
     */
    private float currentAngle = -50 - 3;
    private int duration;
    private long startTime;

    private BreathRecord valueData;
    private Interpolator interpolator;

    public BreathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        interpolator = new OvershootInterpolator();
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (intrinsicHeight > 0 && intrinsicWidth > 0) {
            setMeasuredDimension(intrinsicWidth, intrinsicHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (intrinsicWidth <= 0) {
            intrinsicWidth = w;
            intrinsicHeight = h;
        }
        // Radii follow the height: h 400 gives an outer ring of 100, an inner ring of 24 and a
        // centre dot of 12.
        outerRadius = h / 2 / 2;
        innerRadius = h / 2 / 2 / 8;
    }

    private void initPaints() {
        setBackgroundResource(R.drawable.breath_bg);
        Drawable bgDrawable = getBackground();
        if (bgDrawable != null) {
            intrinsicHeight = bgDrawable.getIntrinsicHeight();
            intrinsicWidth = bgDrawable.getIntrinsicWidth();
        }
        needle = getResources().getDrawable(R.drawable.breath_needle);

        ringPaint = new Paint();
        ringPaint.setColor(getResources().getColor(R.color.breath_ring_bg));
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);

        innerRingPaint = new Paint(ringPaint);
        innerRingPaint.setColor(getResources()
                .getColor(R.color.breath_ring_bg_inner));

        centerPaint = new Paint(ringPaint);
        centerPaint.setColor(getResources().getColor(
                R.color.breath_ring_center));
    }

    public void setValueData(BreathRecord valueData) {
        this.valueData = valueData;
        // A new swing starts from wherever the needle is now, even mid-animation, and valueData
        // must not be null; e.g. value 20 gives (20-12)*206/17, about 96.9 degrees.
        startAngle = currentAngle;
        // values 12 - 29 map to 0 - 206 degrees
        targetAngle = Math.max(
                0,
                Math.min((this.valueData.value - 12) * 206f / 17, 206));

        // 1500ms per 309 degrees of travel, at least 100ms
        duration = (int) Math.abs(1500f / 309 * (targetAngle - startAngle));
        // From -53 to 96.9 degrees the travel is about 149.9 degrees, which gives 727 ms.
        duration = Math.max(duration, 100);

        // startTime is 0 only before the first animation, which keeps the 700 ms start delay set
        // in updateAnimation; later values start at once.
        if (startTime != 0) {
            startTime = SystemClock.elapsedRealtime();
        }

        updateAnimation();
    }

    private void updateAnimation() {
        if (startTime <= 0) {
            startTime = SystemClock.elapsedRealtime() + 700;
        }
        long diff = Math.max(0, SystemClock.elapsedRealtime() - startTime);
        // Once the duration is over, the needle snaps to the target and no more frames are
        // requested; before that, the overshoot curve can carry it past the target.
        if (duration <= 0 || diff > duration) {
            currentAngle = targetAngle;
        } else {
            float progress = diff * 1.0f / duration;
            progress = interpolator.getInterpolation(progress);
            currentAngle = startAngle + progress * (targetAngle - startAngle);
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateAnimation();

        drawOuterRings(canvas);
        drawNeedle(canvas);
        drawCenterDot(canvas);
    }

    private void drawOuterRings(Canvas canvas) {
        canvas.drawCircle(intrinsicWidth / 2f, intrinsicHeight / 2f,
                outerRadius,
                ringPaint);
        canvas.drawCircle(intrinsicWidth / 2f, intrinsicHeight / 2f,
                innerRadius * 2,
                innerRingPaint);
    }

    private void drawCenterDot(Canvas canvas) {
        canvas.drawCircle(intrinsicWidth / 2f, intrinsicHeight / 2f,
                innerRadius,
                centerPaint);
    }

    private void drawNeedle(Canvas canvas) {
        // The needle's bounds rise from the centre to its full height, so rotating about the
        // centre sets where it points; save and restore keep the rotation off the centre dot.
        canvas.save();
        canvas.rotate(180 + 50 + 3 + currentAngle, intrinsicWidth / 2f,
                intrinsicHeight / 2f);
        needle.setBounds(
                intrinsicWidth / 2 - needle.getIntrinsicWidth() / 2,
                intrinsicHeight / 2 - needle.getIntrinsicHeight(),
                intrinsicWidth / 2 + needle.getIntrinsicWidth() / 2,
                intrinsicHeight / 2);
        needle.draw(canvas);
        canvas.restore();
    }
}

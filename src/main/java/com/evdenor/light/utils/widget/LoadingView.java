/*
 * Animates three coloured dots sliding across the view's width on a five-second cycle. Each onDraw
 * derives the cycle position from the time since construction, places the dots through the
 * interpolator, and schedules a message 10 ms later. handleMessage answers that message with
 * postInvalidate, which keeps the redraw loop going. The second and third dots lag the first by
 * 0.03 and 0.06 of the cycle, which is 150 ms and 300 ms.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import ralviza.CallbackHandler;
import ralviza.HandlerCallback;
import ralviza.LoadingInterpolator;

import com.evdenor.light.R;

public class LoadingView extends View implements HandlerCallback {

    private Paint firstPaint;
    private Paint secondPaint;
    private Paint thirdPaint;
    private float dotSize;
    private long startTime;
    private CallbackHandler handler = new CallbackHandler(this);
    private Interpolator interpolator = new LoadingInterpolator(this);

    public LoadingView(Context context) {
        super(context);
        initPaints();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    public void handleMessage(Message msg) {
        // Pending messages are dropped first, so several draws that each queued one still lead to
        // a single invalidate.
        handler.removeMessages(0);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // The height is always one dot diameter, whatever the height spec asks for.
        int desiredHeight = (int) dotSize;
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    private void initPaints() {
        dotSize = getResources().getDimension(R.dimen.loading_dot_size);
        firstPaint = new Paint();
        firstPaint.setAntiAlias(true);
        firstPaint.setColor(getResources().getColor(R.color.loading_1));
        secondPaint = new Paint();
        secondPaint.setAntiAlias(true);
        secondPaint.setColor(getResources().getColor(R.color.loading_2));
        thirdPaint = new Paint();
        thirdPaint.setAntiAlias(true);
        thirdPaint.setColor(getResources().getColor(R.color.loading_3));
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is the fraction of the current cycle: 7500 ms after start gives 2500 of 5000, so
        // 0.5.
        float pos = (SystemClock.elapsedRealtime() - startTime) % 5000 * 1.0f / 5000;
        float posFirst = interpolate(pos, 0);
        float posSecond = interpolate(pos, 0.03f);
        float posThird = interpolate(pos, 0.06f);
        // An interpolated 0 puts a dot's centre at dotSize/2 and 1 puts it at the width minus
        // dotSize/2, which keeps the circle inside the view.
        float offsetFirst = posFirst * (getWidth() - dotSize) + dotSize / 2;
        float offsetSecond = posSecond * (getWidth() - dotSize) + dotSize / 2;
        float offsetThird = posThird * (getWidth() - dotSize) + dotSize / 2;
        canvas.save();
        // The dots are drawn third to first, so the leading dot ends up on top where they overlap.
        canvas.drawCircle(offsetThird, dotSize / 2, dotSize / 2, thirdPaint);
        canvas.drawCircle(offsetSecond, dotSize / 2, dotSize / 2, secondPaint);
        canvas.drawCircle(offsetFirst, dotSize / 2, dotSize / 2, firstPaint);
        canvas.restore();
        handler.sendEmptyMessageDelayed(0, 10);
    }

    private float interpolate(float pos, float offset) {
        // Wraps the lagged position back into the cycle: pos 0.02 with offset 0.06 becomes 0.96.
        // An exact match, such as 0.06 with 0.06, yields 1 rather than 0.
        return interpolator.getInterpolation(pos - offset > 0 ? pos - offset : 1 + pos - offset);
    }

}

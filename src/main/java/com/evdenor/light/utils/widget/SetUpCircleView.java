/*
 * Draws a 300-degree ring of radial spokes, with a filled disc over their inner part, and lights
 * spokes from the start angle up to the current progress. start() runs a worker thread that
 * advances the progress to full. The Handler then reports completion to the listener and starts a
 * slow wind-back thread. A generation counter, bumped by start and reset, makes stale threads and
 * messages stop.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class SetUpCircleView extends View {

    private Paint progressPaint;
    private Paint arcPaint;
    private float innerInset;

    private Paint centerPaint;
    private int centerY;
    private int centerX ;
    private float radius;
    /**
     * Progress end in degrees-like steps: 210 is empty and 360 is full; written by worker threads
     * and by the UI thread.
     */
    private volatile int angle = 210;

    public SetUpCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerInset = (int) DataUtils.dpToPx(context, 13);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        arcPaint.setColor(getResources().getColor(R.color.CP2));
        arcPaint.setStrokeWidth(2);
        arcPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(arcPaint);
        progressPaint.setColor(getResources().getColor(R.color.common_white));

        centerPaint = new Paint();
        centerPaint.setColor(getResources().getColor(R.color.CP1));
        radius = DataUtils.dpToPx(context, 128);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates to the start angle first, then moves the origin to the centre so each spoke can
        // be drawn from (0,0) straight up.
        canvas.rotate(210f, centerX, centerY);
        canvas.translate(centerX, centerY);

        canvas.save();
        // 150 spokes at 2 degrees each cover 300 degrees.
        for (int i = 210; i < 360; i++) {
            canvas.rotate(2);
            canvas.drawLine(0, 0, 0, -radius, arcPaint);
        }
        canvas.restore();

        canvas.save();
        // The number of lit spokes is angle - 210, which is zero at the start angle.
        for (int i = 210; i < angle; i++) {
            canvas.rotate(2);
            canvas.drawLine(0, 0, 0, -radius, progressPaint);
        }
        canvas.restore();

        // The disc hides the inner part of every spoke, leaving a band innerInset wide.
        canvas.drawCircle(0, 0, radius - innerInset, centerPaint);
    }

    private volatile boolean animating = false;
    // Bumped by start and reset; a sweep thread stops once its captured value no longer matches.
    private volatile int generation = 0;
    /**
     * Bound to the looper of the thread that builds the view, so the listener call and the
     * wind-back start run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // Drops a finish message from a run that start or reset has since replaced.
                    if (msg.arg1 != generation) break;
                    // The listener must be set before a sweep completes, as it is called without a
                    // check.
                    listener.onCircleFinish();
                    animateBack();
                    break;

            }
        }
    };

    private OnCircleFinishListener listener;

    public interface OnCircleFinishListener {
        void onCircleFinish();
    }

    public void setListener(OnCircleFinishListener listener) {
        this.listener = listener;
    }

    private void animateForward() {
        final int gen = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // About 5ms per tick, so a full sweep takes at least 0.75s; the loop stops at 360
                // or when start or reset begins a new run.
                while (animating && gen == generation && angle < 360) {
                    synchronized (SetUpCircleView.this) {
                        if (gen == generation) angle++;
                    }
                    SystemClock.sleep(5);
                    postInvalidate();
                }
                // Posts completion only when this same run actually reached 360.
                if(animating && gen == generation && angle >= 360)
                handler.obtainMessage(1, gen, 0).sendToTarget();
            }
        }).start();
    }


    // Slowly winds the progress back to the start angle.
    private void animateBack() {
        final int gen = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At 200ms per step, winding back from 360 to 209 takes about 30 seconds.
                while (gen == generation && angle >= 210) {
                    synchronized (SetUpCircleView.this) {
                        if (gen == generation) angle--;
                    }
                    SystemClock.sleep(200);
                    postInvalidate();
                }

            }
        }).start();
    }

    public void reset() {
        synchronized (this) {
            // Does nothing at full progress; once the wind-back has stepped below 360, a reset
            // stops it.
            if(angle < 360){
                generation++;
                animating = false;
                angle = 210;
                postInvalidate();
            }
        }

    }

    public void start() {
        synchronized (this) {
            // Bumping generation stops every thread from a previous run before the new sweep
            // starts.
            generation++;
            animating = true;
            angle = 210;
            animateForward();
        }
    }

    public void setElapsed(long e){
        // Maps elapsed milliseconds over a 30-second span onto 150 steps; for example, 15000 gives
        // 210 + 75 = 285.
        angle = 210 +(int)(e/30000f*150);
        animateBack();
    }

}

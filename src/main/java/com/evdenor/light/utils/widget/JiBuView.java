/*
 * Draws a 24-hour bar chart of step counts and lets the user pick an hour by touch. setData takes
 * a SparseArray keyed by hour 0 to 23. Each onDraw advances a one-second grow-in animation through
 * updateProgress, then drawBars paints one bar per hour that has data, placing hour i in slot 2i+1
 * of 48 equal slots. Touching or dragging over the bars selects an hour with data and reports it
 * to the listener. It also starts a 150 ms message loop in handleMessage that cycles four icons
 * above the selected bar through frame.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ralviza.CallbackHandler;
import ralviza.HandlerCallback;
import ralviza.HourData;
import ralviza.DataUtils;
import ralviza.SelectionListener;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.Calendar;

public class JiBuView extends View implements HandlerCallback {

    private static final int MAX_STEPS = 3000;
    private float barHeight;
    private float itemWidth;
    private float progress = 0;
    private Paint selectedPaint;
    private Paint pastPaint;
    private Paint futurePaint;
    private Paint textPaint;
    private Paint labelPaint;
    private Interpolator interpolator = new LinearInterpolator();
    private long startTime;
    private SparseArray<HourData> data;
    private SelectionListener listener;
    private Drawable[] icons;
    private int iconWidth;
    private float iconHeight;
    private int frame;
    private CallbackHandler handler = new CallbackHandler(this);
    private Rect iconBounds;
    private boolean hasCurrentHour;
    private int selectedIndex = -1;
    private float leftOffset;

    public JiBuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size ignores the measure specs: the width is the full screen width and the height is
        // 300/720 of it, e.g. 1080 px wide gives 450 px tall.
        int height = LightApplication.getInstance().getScreenWidth() * 300 / 720;
        setMeasuredDimension(LightApplication.getInstance().getScreenWidth(), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All operands are ints, so the width is truncated: w 720 and iconWidth 40 give 660 / 48 =
        // 13 px per slot. The bar height leaves one icon height on top and one and a half label
        // heights below for the hour text. These lines read icons, which the constructor loads
        // before any size change.
        itemWidth = (w - 20 - iconWidth) / (24 * 2);
        barHeight = h - icons[0].getIntrinsicHeight() - labelPaint.getTextSize() * 1.5f;
        leftOffset = 10 + iconWidth / 2;
        iconHeight = icons[0].getIntrinsicHeight();
    }

    private void initPaints() {
        Resources res = getResources();
        icons = new Drawable[] { res.getDrawable(R.drawable.umeng_common_download_notification_icon_1), res.getDrawable(R.drawable.umeng_common_download_notification_icon_2), res.getDrawable(R.drawable.umeng_common_download_notification_icon_3),
                res.getDrawable(R.drawable.umeng_common_download_notification_icon_4) };
        iconWidth = icons[0].getIntrinsicWidth();

        futurePaint = new Paint();
        futurePaint.setColor(getResources().getColor(R.color.jibu_future));
        pastPaint = new Paint();
        pastPaint.setColor(getResources().getColor(R.color.jibu_past));
        selectedPaint = new Paint();
        selectedPaint.setColor(Color.WHITE);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimension(R.dimen.jibu_font_size_xs));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(textPaint);
        }
        textPaint.setFakeBoldText(true);
        labelPaint = new Paint(textPaint);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.jibu_font_size_xx));
        iconBounds = new Rect();
    }

    public void setData(SelectionListener listener, long currentDay, SparseArray<HourData> data) {
        this.data = data;
        // Only today's chart gets future-hour placeholders. Resetting progress and startTime
        // restarts the grow-in animation on the next draw.
        hasCurrentHour = DataUtils.isToday(getContext(), currentDay);
        progress = 0;
        startTime = 0;
        if (this.data != null && this.data.size() > 0)
            postInvalidate();
        this.listener = listener;
    }

    private void updateProgress() {
        // The first draw after setData schedules the start 500 ms ahead, and elapsed stays 0 until
        // then. Progress then rises linearly, e.g. 250 ms after the start it is 0.25. Invalidation
        // is requested only while elapsed is under 1000 ms, which ends the redraw loop.
        if (startTime <= 0) {
            startTime = SystemClock.elapsedRealtime() + 500;
        }
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startTime);
        if (elapsed < 1000) {
            progress = interpolator.getInterpolation(elapsed * 1.0f / 1000);
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateProgress();
        if (itemWidth > 0 && barHeight > 0) {
            drawBars(canvas);
        }
    }

    private void drawBars(Canvas canvas) {
        // The hour label, e.g. 07:00, is centred under the selected bar by shifting it left by
        // half the difference between text width and bar width. Its baseline is one text size
        // below the bars' common bottom.
        if (selectedIndex != -1) {
            String text = String.format("%02d:00", selectedIndex);
            float textWidth = labelPaint.measureText(text);
            canvas.drawText(text, leftOffset + (selectedIndex * 2 + 1) * itemWidth - (textWidth - itemWidth) / 2, iconHeight + barHeight + labelPaint.getTextSize(),
                    labelPaint);
        }
        if (data != null) {
            for (int i = 0; i < 24; i++) {
                final HourData sleep = data.get(i);
                if (sleep != null) {
                    // A bar grows with progress but never past its share of MAX_STEPS: with
                    // barHeight 200 and 1500 steps it stops at 100. Counts above 3000 are capped
                    // to the full height.
                    float height = Math.min(barHeight * progress, (sleep.getSteps() * barHeight / MAX_STEPS));
                    if (height > barHeight)
                        height = barHeight;
                    float top = iconHeight + barHeight - height;
                    float left = leftOffset + (i * 2 + 1) * itemWidth;
                    Paint paint;
                    if (selectedIndex == i) {
                        // The selected bar shows one of the four icons, chosen by frame, centred
                        // on the bar with its bottom on the bar's top.
                        int index = frame % icons.length;
                        float intrinsicWidth = icons[index].getIntrinsicWidth();
                        float intrinsicHeight = icons[index].getIntrinsicHeight();
                        iconBounds.left = (int) (left + itemWidth / 2 - intrinsicWidth / 2);
                        iconBounds.top = (int) (top - intrinsicHeight);
                        iconBounds.right = (int) (left + itemWidth / 2 + intrinsicWidth / 2);
                        iconBounds.bottom = (int) top;
                        icons[index].setBounds(iconBounds);
                        icons[index].draw(canvas);
                        paint = selectedPaint;
                    } else {
                        paint = pastPaint;
                    }
                    canvas.drawRect(left, top, left + itemWidth, iconHeight + barHeight, paint);
                }
            }
            if (hasCurrentHour) {
                // Adding 1 skips the current hour, so only hours still to come that have no entry
                // get a futurePaint bar, which rises to full height with progress.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
                for (int i = hour; i < 24; i++) {
                    if (data.get(i) == null) {
                        canvas.drawRect(leftOffset + (i * 2 + 1) * itemWidth, iconHeight + barHeight - (progress * barHeight), leftOffset + (i * 2 + 2) * itemWidth, iconHeight + barHeight, futurePaint);
                    }
                }
            }
        }
    }

    private boolean handleTouch(float x, float y) {
        boolean handled = false;
        // Only touches in the lower band, within one and a half bar heights of the view's bottom,
        // count.
        if (y > getHeight() - barHeight - barHeight / 2) {
            // Maps x back to an hour. For x in slot 5 (hour 2's bar): 5 / 2 = 2.
            int index = (int) ((x - leftOffset) / itemWidth) / 2;
            // Indexes outside 0 to 23 find no entry in the SparseArray, so they are ignored along
            // with hours that have no data. Each new selection posts another delayed message;
            // handleMessage removes pending ones before rescheduling, so the loops merge into one.
            if (index != selectedIndex && data != null && data.get(index) != null) {
                selectedIndex = index;
                if (listener != null) {
                    listener.onItemSelected(selectedIndex);
                }
                postInvalidate();
                handler.sendEmptyMessageDelayed(0, 150);
            }
            // Returning true for any touch in the band, even one that changes nothing, keeps
            // ACTION_MOVE events coming, so a drag moves the selection across bars.
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        boolean handled = false;
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            handled = handleTouch(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            handled = handleTouch(x, y);
            break;
        }
        return handled;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            handler.removeMessages(0);
            // Only the column above the selected bar, from the top of the view down to the icon's
            // bottom, is redrawn. frame advances to the next of the four icons every 150 ms, and
            // the loop reschedules itself on each message.
            postInvalidate(iconBounds.centerX() - iconWidth / 2, 0, iconBounds.centerX() + iconWidth / 2, iconBounds.bottom);
            handler.sendEmptyMessageDelayed(0, 150);
            frame++;
        }
    }

}

package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.DataUtils;
import ralviza.SleepRecord;
import ralviza.SportSleepModel;

import com.evdenor.light.R;

import java.util.ArrayList;

/**
 * A night as bars from bedtime to wake time: deep sleep (state 48) full height, light sleep (32)
 * half height, awake time (16) not drawn. A tap on a bar selects it and tells the listener its
 * state and its time span.
 */
public class SleepView extends View {

    private final Paint deepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SleepRecord record;
    private ArrayList<SportSleepModel> samples = new ArrayList<SportSleepModel>();
    private int selectedIndex = -1;
    private SelectListener selectListener;

    public SleepView(Context context) {
        this(context, null);
    }

    public SleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        deepPaint.setColor(getResources().getColor(R.color.sleep_deep));
        lightPaint.setColor(getResources().getColor(R.color.sleep_light));
        selectedPaint.setColor(getResources().getColor(R.color.sleep_selected_light));
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setData(SleepRecord record, ArrayList<SportSleepModel> samples) {
        this.record = record;
        this.samples = samples;
        selectedIndex = -1;
        invalidate();
    }

    private long getSpan() {
        return Math.max(1, record.wakeTimestamp - record.sleepTimestamp);
    }

    private float xOf(long time) {
        return getPaddingLeft() + (time - record.sleepTimestamp) * 1f
                * (getWidth() - getPaddingLeft() - getPaddingRight()) / getSpan();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (record == null) {
            return;
        }
        float bottom = getHeight() - getPaddingBottom();
        float top = getPaddingTop();
        for (int i = 0, n = samples.size(); i < n; i++) {
            SportSleepModel sample = samples.get(i);
            int state = sample.getState() & 0xf0;
            if (state != 48 && state != 32) {
                continue;
            }
            float left = xOf(sample.getStartTime());
            float right = xOf(sample.getStartTime() + sample.getDuration() * 60000L);
            float barTop = state == 48 ? top : (top + bottom) / 2;
            Paint paint = i == selectedIndex ? selectedPaint : (state == 48 ? deepPaint : lightPaint);
            canvas.drawRect(left, barTop, right, bottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (record == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            select(event.getX());
        }
        return true;
    }

    private void select(float x) {
        for (int i = 0, n = samples.size(); i < n; i++) {
            SportSleepModel sample = samples.get(i);
            int state = sample.getState() & 0xf0;
            long end = sample.getStartTime() + sample.getDuration() * 60000L;
            if ((state == 48 || state == 32) && x >= xOf(sample.getStartTime()) && x <= xOf(end)) {
                selectedIndex = i;
                invalidate();
                if (selectListener != null) {
                    String name = getResources().getString(state == 48 ? R.string.sleep_deep : R.string.sleep_light);
                    String time = DataUtils.formatTimeOfDayMillis(sample.getStartTime()) + "-"
                            + DataUtils.formatTimeOfDayMillis(end);
                    selectListener.onSleepStateSelected(name, time);
                }
                return;
            }
        }
    }

    public interface SelectListener {
        void onSleepStateSelected(String state, String time);
    }
}

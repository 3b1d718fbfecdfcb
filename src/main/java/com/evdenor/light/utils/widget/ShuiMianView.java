/*
 * Draws one night of sleep as a horizontal chart: a fill image rising inside a clipped band,
 * dashed edge lines with icons, time labels along the bottom, and one bar per deep or light
 * segment, with a touched segment highlighted and described at the top. setData merges contiguous
 * same-state segments and derives the pixel scale, and onSizeChanged fixes the layout origins.
 * onDraw runs a short rise animation that drives both the fill and the bar heights. Touches map an
 * x position back to a time and pick the segment covering it.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ralviza.Analytics;
import ralviza.DataUtils;
import ralviza.SleepDay;
import ralviza.SportSleepModel;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ShuiMianView extends View {

	
    private Bitmap fillBitmap, rightBitmap, leftBitmap;

    private float originX = 0, originY = 0, barHeight = 0, lightHeight;

    private float animProgress = 0;
    
    private long animStartTime;

    private Interpolator interpolator = new LinearInterpolator();

    private SleepDay sleepDay;

    private List<SportSleepModel> segments;

    private Paint deepPaint, lightPaint, selectedDeepPaint, selectedLightPaint, dashPaint, labelPaint, infoPaint;

    private float pixelsPerMinute;

    private int selectedIndex = -1;

    private float downX, downY;
    
    public ShuiMianView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initResources();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!isInEditMode()) {
            // Height keeps a 720:350 ratio to the screen width; for example, 1080 px wide gives
            // 525 px.
            int height = LightApplication.getInstance().getScreenWidth() * 350 / 720;
            setMeasuredDimension(LightApplication.getInstance().getScreenWidth(), height);
        } else {
            // In the layout editor the application object isn't available, so height is two fifths
            // of the measured width instead.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / 5 * 2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centers the fill image, whose width is the whole time axis.
        originX = (w - fillBitmap.getWidth()) / 2;
        originY = getResources().getDimensionPixelOffset(R.dimen.sleep_night_top);
        // Leaves room under the bars for one row of labels plus a 5 px gap.
        barHeight = h - originY - labelPaint.getTextSize() - 5;
        // Light bars reach halfway between the fill image height and the full bar height; for
        // example, a 200 px bar and a 100 px image give 150 px.
        lightHeight = barHeight - (barHeight - fillBitmap.getHeight()) / 2f;
    }

    private void initResources() {
        fillBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xiuxi_heng);
        
        rightBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.night_zuoshang);
        leftBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.night_youshang);
        
        labelPaint = new Paint();
        labelPaint.setTextSize(getResources().getDimension(R.dimen.sleep_night_label_size));
        labelPaint.setColor(getResources().getColor(R.color.text_black));
        // Custom fonts come from application utilities that are skipped in edit mode.
        if(!isInEditMode()) {
            DataUtils.applyFontToPaint(labelPaint);
        }
        labelPaint.setFakeBoldText(true);
        

        infoPaint = new Paint();
        infoPaint.setTextSize(getResources().getDimension(R.dimen.sleep_info_text_size));
        infoPaint.setColor(getResources().getColor(R.color.text_gray));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        if(!isInEditMode()) {
            DataUtils.applyFontToPaint(infoPaint);
        }
        int dashColor = getResources().getColor(android.R.color.white);
        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1);
        dashPaint.setColor(dashColor);
        dashPaint.setStyle(Paint.Style.STROKE);
        if(!isInEditMode()) {

            // Dashes and gaps are each 5 density-scaled pixels.
            DashPathEffect pathEffect = new DashPathEffect(new float[]{5 * LightApplication.getInstance().getDensity(), 
                    5 * LightApplication.getInstance().getDensity(), 5 * LightApplication.getInstance().getDensity(),5 * LightApplication.getInstance().getDensity()}, 5);  
            dashPaint.setPathEffect(pathEffect);  

        }
        

        deepPaint = new Paint();
        deepPaint.setColor(getResources().getColor(R.color.sleep_deep));
        lightPaint = new Paint();
        lightPaint.setColor(getResources().getColor(R.color.sleep_light));
        selectedDeepPaint = new Paint();
        selectedDeepPaint.setColor(getResources().getColor(R.color.clock_green));
        selectedLightPaint = new Paint();
        selectedLightPaint.setColor(getResources().getColor(R.color.sleep_selected_light));

    }

    /**
     * The passed list and its segment objects are changed in place and then kept by the view, so
     * the caller shares them.
     */
    public void setData(SleepDay sleepDay, List<SportSleepModel> segments) {
        this.sleepDay = sleepDay;
        animProgress = 0;
        animStartTime = 0;
        selectedIndex = -1;

        List<SportSleepModel> toRemove = new ArrayList<SportSleepModel>();
        // lastTime holds the end of the previous segment in milliseconds, starting at the night's
        // start, so a gap or a state change opens a new run.
        long lastTime = this.sleepDay.startTime;
        int lastType = 0, firstIndex = 0;
        for(int i = 0, count = segments.size(); i < count; i ++) {
            SportSleepModel segment = segments.get(i);
            // A segment starts a new run unless it has the same state as the one before and begins
            // exactly where that one ended. Example: deep 22:00 for 30 min, then deep 22:30 for 20
            // min, leaves one deep segment of 50 min.
            if(segment.getState() != lastType || lastTime != segment.getStartTime()) {
                firstIndex = i;
            } else if(lastTime == segment.getStartTime()){ // 合并相同类型的睡眠片段
                SportSleepModel seg = segments.get(firstIndex);
                seg.setDuration(seg.getDuration() + segment.getDuration());
                toRemove.add(segment);
            }
            lastType = segment.getState();
            // Uses this segment's own unmerged duration, so the next contiguity test compares
            // against its real end.
            lastTime = segment.getStartTime() + segment.getDuration() * 60 * 1000L;
        }
        if(toRemove.size() > 0) {
            segments.removeAll(toRemove);
            Collections.sort(segments); // 保证正确的时序
        }
        this.segments = segments;

        // Night times are in milliseconds, so this is pixels per millisecond: a 600 px image over
        // 8 hours gives 600 / 28,800,000. The max guards an empty night against division by zero.
        pixelsPerMinute = 1f * fillBitmap.getWidth() / Math.max(1, this.sleepDay.endTime - this.sleepDay.startTime);

        postInvalidate();
    }

    private void updateAnimation() {
        if(animStartTime <= 0) {
            // setData clears animStartTime, so new data replays the rise from the next draw.
            animStartTime = SystemClock.elapsedRealtime() + 500; // 延迟开始动画
        }
        // Clamped to zero during the 500 ms delay. Example: 1250 ms after the first draw gives 750
        // ms and a progress of 0.75; from 1500 ms on it stays at 1 and redraw requests stop.
        long postTime = Math.max(0, SystemClock.elapsedRealtime() - animStartTime);
        if(postTime < 1000) {
            animProgress = interpolator.getInterpolation(postTime  * 1f / 1000);
            postInvalidate();
        } else {
            animProgress = 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stepped before drawing, so the fill and the bars use the same progress in one frame.
        updateAnimation();
        drawTimeline(canvas);
        if(sleepDay != null) {
            drawTimeLabels(canvas);
        }
        if(segments != null && segments.size() > 0) {
            drawSegments(canvas);
        }
    }

    private void drawTimeline(Canvas canvas) {
        canvas.save();
        // The clip bottom is the bar baseline, so the part of the fill image still below it stays
        // hidden while it rises.
        canvas.clipRect(0,10,originX + fillBitmap.getWidth(), originY + barHeight);
        canvas.drawBitmap(fillBitmap, originX, originY + barHeight - fillBitmap.getHeight() * animProgress, null);
        canvas.restore();

        // Dashed lines mark the night's start and end 10 px outside the fill image.
        canvas.drawLine(originX - 10, originY, originX - 10, originY + barHeight, dashPaint);
        canvas.drawLine(originX + fillBitmap.getWidth() + 10, originY, originX + fillBitmap.getWidth() + 10, originY + barHeight, dashPaint);

        // Icons are centered on the dashed lines at a third of originY, pushed in to 1 px from the
        // view edge when they would overflow it.
        canvas.drawBitmap(leftBitmap, 
        originX - 10 - leftBitmap.getWidth() / 2 >= 0 ? originX - 10 - leftBitmap.getWidth() / 2 : 1,
         originY / 3.0f, null);
        
        canvas.drawBitmap(rightBitmap,
         originX + fillBitmap.getWidth() + 10 + rightBitmap.getWidth() / 2 <= getWidth() ?
         originX + fillBitmap.getWidth() + 10 - rightBitmap.getWidth() / 2 :
         getWidth() - rightBitmap.getWidth() - 1, originY / 3.0f, null);
    }

    private void drawTimeLabels(Canvas canvas) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(sleepDay.startTime);

        String text = DataUtils.formatTimeOfDay(cal);
        float labelWidth = labelPaint.measureText(text);

        // Label baselines sit 5 px under the bars plus one text height.
        float textY = originY + barHeight + 5 + labelPaint.getTextSize();
        if(originX - 10 - labelWidth / 2 > 1) {
            canvas.drawText(text, originX - 10 - labelWidth / 2, textY, labelPaint);
        } else {
            canvas.drawText(text, 1, textY, labelPaint);
        }
        // Limit the first hourly label must clear: the start label's right edge plus 10 px.
        float lastXEnd = originX - 10 + labelWidth / 2 + 10;

        text = DataUtils.formatTimeOfDayMillis(sleepDay.endTime);
        labelWidth = labelPaint.measureText(text);
        if(originX + fillBitmap.getWidth() + 10 + labelWidth / 2 < getWidth()) {
            canvas.drawText(text, originX + fillBitmap.getWidth() + 10 - labelWidth / 2, textY, labelPaint);
        } else {
            canvas.drawText(text, getWidth() - labelWidth - 1, textY, labelPaint);
        }
        // Hourly labels must end before this x, near the end label.
        float lastXStart = originX + fillBitmap.getWidth() - labelWidth / 2;

        long startTime = sleepDay.startTime;
        long duration = sleepDay.endTime - startTime;

        // Moves to the hour after the start hour; adding hours rolls across midnight. Example: a
        // 22:40 start tries the 23 o'clock label, then 00, and so on until the end time.
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        while(cal.getTimeInMillis() < sleepDay.endTime) {
            long off = cal.getTimeInMillis() - startTime;
            text = DataUtils.formatTimeOfDay(cal);
            labelWidth = labelPaint.measureText(text);
            // Places the hour linearly between the edges of the fill image.
            float start = originX + off * fillBitmap.getWidth() / duration;
            // A label is drawn only when it fits between the last drawn label and the end limit;
            // skipped hours leave the limit where it was.
            if(lastXEnd < start - labelWidth / 2 && lastXStart > start + labelWidth / 2) {
                canvas.drawText(text, start - labelWidth / 2, textY, labelPaint);
                lastXEnd = start + labelWidth / 2 + 10;
            }
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    private void drawSegments(Canvas canvas) {
        for(int i = 0, count = segments.size(); i < count; i ++) {
            SportSleepModel segment = segments.get(i);
            // Only states 48 and 32 get bars: 48 uses the deep paints, label and full bar height,
            // 32 the light paints, label and lightHeight.
            if(segment.getState() != 48 
            && segment.getState() != 32) {
                continue;
            }
            float start = getSegmentX(segment);
            float width = getSegmentWidth(segment);
            // Both helpers return -1 for a segment they can't place: one starting outside the
            // night, or one lasting longer than the whole night.
            if(start <= 0 || width <= 0) continue;
            if(segment.getState() == 48) {
                // Bars grow upward from the baseline with the same progress as the fill image.
                canvas.drawRect(start, originY + barHeight - barHeight * animProgress,
                start + width, originY + barHeight,
                i == selectedIndex ? selectedDeepPaint : deepPaint);
            } else {
                canvas.drawRect(start, originY + barHeight - lightHeight * animProgress,
                start + width, originY + barHeight,
                i == selectedIndex ? selectedLightPaint : lightPaint);
            }
        }
        if(selectedIndex >= 0) {
            SportSleepModel segment = segments.get(selectedIndex);

            String type = getResources().getString(
                    segment.getState() == 48 ? R.string.sleep_deep : R.string.sleep_light);
            String text = type + "  " + getResources().getString(R.string.sleep_info_time_head)
                    + " " + DataUtils.formatTimeOfDayMillis(segment.getStartTime()) + getResources().getString(R.string.sleep_info_time_mid)
                    + "  " + DataUtils.formatTimeOfDayMillis(segment.getStartTime() + segment.getDuration() * 60 * 1000L)
                    + getResources().getString(R.string.sleep_info_time_tail);
            // A baseline one text height down puts the line at the top of the view.
            canvas.drawText(text, getWidth() / 2, infoPaint.getTextSize(), infoPaint); // 居中
        }
    }

    /**
     * Example: a 600 px image over an 8 h night starting 22:00 puts a 23:30 start at 5,400,000 ms
     * × 600 / 28,800,000 = 112.5 px right of originX.
     */
    private float getSegmentX(SportSleepModel segment) {
        return segment.getStartTime() >= this.sleepDay.startTime && segment.getStartTime() <= this.sleepDay.endTime ?
                originX + (segment.getStartTime() - this.sleepDay.startTime) * pixelsPerMinute : -1;
    }

    /**
     * A 45 min segment on the same scale is 2,700,000 ms, or 56.25 px wide.
     */
    private float getSegmentWidth(SportSleepModel segment) {
        return segment.getDuration() * 60 * 1000L <= (this.sleepDay.endTime - this.sleepDay.startTime) ?
                segment.getDuration() * 60 * 1000L * pixelsPerMinute : -1;
    }

    private void selectAt(float x) {
        if(sleepDay == null || segments == null) {
            return;
        }
        // Inverts getSegmentX, turning a pixel x back into a time in milliseconds.
        long time = this.sleepDay.startTime + (long) ((x - originX) / pixelsPerMinute);
        int index = -1;
        for(int i = 0, count = segments.size(); i < count; i ++) {
            SportSleepModel segment = segments.get(i);
            // Both ends count, so at a shared boundary the earlier segment in the list wins.
            if(segment.getStartTime() <= time && segment.getStartTime() + segment.getDuration() * 60 * 1000L >= time) {
                index = i;
                break;
            }
        }
        if(index < 0 || index == selectedIndex) {
            return;
        }
        SportSleepModel segment = segments.get(index);
        // Segments of state 16 can't be selected and leave the current selection as it is.
        if(segment.getState() == 16) {
            return;
        }
        selectedIndex = index;
        postInvalidate();
        Analytics.onEvent(getContext(), "sl_17"); // 记录事件
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        int action = event.getAction();
        float x = event.getX(), y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only touches below originY start a selection; returning false for a DOWN means
                // Android sends this view no further events of that gesture.
                if(y > originY) {
                    downX = x;
                    downY = y;
                    handle = true;
                    selectAt(x);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(Math.abs(x - downX) > Math.abs(y - downY)) { // 横向滑动，处理选择
                    handle = true;
                    selectAt(x);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }
        return handle;
    }
}

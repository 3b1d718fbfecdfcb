/*
 * Draws a day of heart-rate readings as 24 hourly bars that rise in a short animation, with the
 * touched hour highlighted and its time and value shown in a bubble above. The width is split into
 * 48 slots: hour i fills slot 2i + 1 and even slots are gaps. onSizeChanged sets the slot width
 * and vertical bands, setData loads the hourly records and restarts the animation, and touches
 * choose an hour and pass its record to a listener.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ralviza.HeartRateRecord;
import ralviza.DataUtils;
import ralviza.SelectListener;

import com.evdenor.light.R;

import java.util.Calendar;

public class XinLvSetView extends View {
    private Bitmap cursorBitmap, bubbleBitmap;

    private Paint linePaint, barPaint, selectedBarPaint,
    valuePaint,countPaint,unitPaint, labelPaint;

    private float leftOffset = 0,slotWidth, chartHeight, baseline, bubbleY = 0, animProgress = 0;

    private SparseArray<HeartRateRecord> records;

    private int selectedIndex = -1;
    
    private long animStartTime;
    
    private Interpolator interpolator = new LinearInterpolator();

    private boolean showFuture;

    private String startLabel, endLabel;

    private SelectListener selectListener;

    public XinLvSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer arithmetic floors the slot width; for example, width 720 and an 80 px bubble
        // give 620 / 48 = 12 px.
        slotWidth = (w - 20 - bubbleBitmap.getWidth()) / 48;
        // Bars take two thirds of the height; the band above them holds the bubble.
        chartHeight = h * 2 / 3;
        // The bubble band is a sixth of the height but never shorter than the bubble image.
        bubbleY = Math.max(h / 3 / 2, bubbleBitmap.getHeight());
        baseline = chartHeight + bubbleY;
        // Half a bubble plus 10 px keeps a bubble above the first bar on screen.
        leftOffset = bubbleBitmap.getWidth() / 2 + 10;
    }

    private void initPaints() {
        linePaint = new Paint();
        Resources resources = getResources();
        linePaint.setColor(resources.getColor(R.color.card_weight_line));
        
        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));
        if(!isInEditMode()) {
        	DataUtils.applyFontToPaint(labelPaint);
        }
        
        barPaint = new Paint();
        barPaint.setColor(resources.getColor(R.color.card_xin_lv));
        selectedBarPaint = new Paint();
        selectedBarPaint.setColor(resources.getColor(R.color.card_red));
        cursorBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.heart_arrow);
        bubbleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.heart_popup);
        valuePaint = new Paint();
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));
        if(!isInEditMode()) {
        	DataUtils.applyFontToPaint(valuePaint);
        }
        
        countPaint =new Paint();
        countPaint.setColor(Color.WHITE);
        countPaint.setTextSize(getResources().getDimension(R.dimen.chart_num_size));
        if(!isInEditMode()) {
        	DataUtils.applyFontToPaint(countPaint);
        }
        
        unitPaint = new Paint();
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTextSize(getResources().getDimension(R.dimen.chart_unit_size));

        startLabel = getResources().getString(R.string.chart_label_start_time);
        endLabel = getResources().getString(R.string.chart_label_end_time);

    }

    /**
     * records is keyed by hour, 0 to 23, and future placeholders show only when time is today. The
     * selected hour isn't cleared, so it carries over to the new data.
     */
    public void setData(long time, SparseArray<HeartRateRecord> records) {
        this.records = records;
        showFuture = DataUtils.isToday(getContext(), time);
        animProgress = 0;
        animStartTime = 0;
        
        // With no records the view isn't invalidated here.
        if(this.records != null && this.records.size() > 0) {
            invalidate();
        }
    }
    
    
    
    /**
     * Waits 500 ms after the first draw, then raises progress linearly to 1 over 1000 ms; each
     * step requests another frame, and setData restarts the sequence.
     */
    private void updateAnimation() {
        if(animStartTime <= 0) {
            animStartTime = SystemClock.elapsedRealtime() + 500; // 延迟开始动画
        }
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
        // Before the first size change the slot width and chart height are still 0.
        if(slotWidth <= 0 || chartHeight <= 0) {
            return;
        }
        updateAnimation();
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {

        String text = startLabel;
        float labelWidth = labelPaint.measureText(text);
        // The axis runs from slot 1 to the end of slot 48.
        canvas.drawLine(leftOffset + slotWidth, baseline, leftOffset +48* slotWidth, baseline, linePaint);
        // The start label is centered under slot 1, the first hour's bar; the end label goes under
        // slot 47, the last hour's bar.
        canvas.drawText(text, leftOffset + slotWidth + slotWidth / 2 - 
        		labelWidth / 2, baseline + 10  + labelPaint.getTextSize(),
        		labelPaint);
        
        text = endLabel;
        labelWidth = labelPaint.measureText(text);
        canvas.drawText(text, leftOffset + 47 * slotWidth + slotWidth / 2 - 
        		labelWidth / 2, baseline + 10 + labelPaint.getTextSize(), 
        		labelPaint);
        
        for(int i = 0; i < 24; i ++) {
            if(records != null && records.get(i) != null) {
                // A value of 150 fills the chart; all bars rise at the same speed and stop at
                // their own height. Example: chartHeight 300 and value 75 give 150 px, capped at
                // 90 px while progress is 0.3.
                float height = Math.min(animProgress * chartHeight, records.get(i).value * chartHeight / 150f);
                canvas.drawRect(leftOffset + (i * 2 + 1) * slotWidth, baseline - height,
                		leftOffset + (i  * 2 + 2) * slotWidth, baseline,
                		i == selectedIndex ? selectedBarPaint : barPaint);
            }
        }

        if(showFuture) {
            // From the hour after now up to 23, full-height placeholder bars are drawn with the
            // line paint; during hour 23 the range is empty.
            int from = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
            for(int i = from; i < 24; i ++) {
                float height = animProgress * chartHeight;
                canvas.drawRect(leftOffset + (i * 2 + 1) * slotWidth, baseline - height,
                		leftOffset + (i  * 2 + 2) * slotWidth, baseline,
                		linePaint);
            }
        }

        if(selectedIndex != -1) {
            // The cursor is centered under the selected bar, one cursor height below the baseline.
            canvas.drawBitmap(cursorBitmap,
            		leftOffset + (selectedIndex * 2 + 1) * slotWidth - (cursorBitmap.getWidth() - slotWidth) / 2,
            		baseline + cursorBitmap.getHeight(), null);
            if(records != null && records.get(selectedIndex) != null) {
                // The bubble is centered over the bar with its bottom at bubbleY, the top of the
                // chart band.
                canvas.drawBitmap(bubbleBitmap,
                		leftOffset + (selectedIndex * 2 + 1) * slotWidth - (bubbleBitmap.getWidth() - slotWidth) / 2,
                		bubbleY - bubbleBitmap.getHeight(), null);

                text = DataUtils.formatTimeOfDayMillis(records.get(selectedIndex).time);
                labelWidth = valuePaint.measureText(text);
                float onX = leftOffset + (selectedIndex * 2 + 1) * slotWidth - (bubbleBitmap.getWidth() - slotWidth) / 2 - (labelWidth - bubbleBitmap.getWidth()) / 2;
                // baseline minus chartHeight equals bubbleY, so the time sits one text height plus
                // 5 px below the bubble's top.
                float textY = this.baseline - chartHeight - bubbleBitmap.getHeight() + valuePaint.getTextSize()+5;
                canvas.drawText(text,onX,
                		textY , valuePaint);
                
              //画气泡里的值
                String value=records.get(selectedIndex).value+"";
                float unitWidth=unitPaint.measureText(getResources().getString(R.string.x_tazhou)) ;
                float valueWidth=countPaint.measureText(value);
                float totalWidth=valueWidth+unitWidth;
                // Value and unit are centered on the bubble as one group; the unit is drawn right
                // after the value's measured width.
                float xpos=leftOffset + (selectedIndex * 2 + 1) * slotWidth - (bubbleBitmap.getWidth() - slotWidth) / 2 - (totalWidth - bubbleBitmap.getWidth()) / 2;
                float ypos=textY + countPaint.getTextSize()+2;
                canvas.drawText(value,xpos,
                		ypos, countPaint);
                
                canvas.drawText(getResources().getString(R.string.x_tazhou),xpos+countPaint.measureText(value), ypos, unitPaint);
            }
        }
    }

    private boolean handleTouch(float x, float y) {
        if(y > baseline - chartHeight && y < baseline) {
            // Each hour owns a two-slot span starting at leftOffset + 2i × slotWidth, so the gap
            // left of a bar selects it too. Example: leftOffset 50, slotWidth 12 and x 100 give 50
            // / 24 = hour 2.
            int selectedIndex = (int)((x - leftOffset) / (slotWidth * 2));
            // Hours without a record can't be selected, and the listener hears only real changes.
            if(selectedIndex != this.selectedIndex && records != null && records.get(selectedIndex) != null) {
                this.selectedIndex = selectedIndex;
                postInvalidate();
                if(selectListener != null) {
                    selectListener.onSelect(records.get(selectedIndex));
                }
            }
            // Any touch inside the chart band is claimed, even without a change, so the gesture
            // keeps sending its events here.
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        int action = event.getAction();
        float x = event.getX(), y = event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // DOWN and MOVE are handled alike, so dragging across the bars moves the selection.
            handle = handleTouch(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            handle = handleTouch(x, y);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            break;
        }
        return handle;
    }

    public void setOnSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }
}

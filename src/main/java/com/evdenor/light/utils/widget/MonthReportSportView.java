/*
 * Draws a month of daily counts as vertical bars, one per day, and lets a horizontal drag pick a
 * day whose value, unit, icon and date are shown around its bar. setData stores the values, works
 * out the day count and month from the timestamp, and asks for a redraw. Nothing is drawn until a
 * non-zero timestamp arrives. onSizeChanged turns the view size into column width and chart
 * bounds, which both drawChart and onTouchEvent read, so the paints and bitmaps made in the
 * constructor must exist before the first layout. The touch handler writes selectedIndex, and
 * drawChart reads it to pick the highlighted bar and the date labels.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.Calendar;
import java.util.Date;

public class MonthReportSportView extends View {

    /**
     * Per-day values, with day 1 at index 0; setData replaces the array itself without copying it,
     * and the default 31 zeros mean a drag before setData selects nothing.
     */
    public int[] values = new int[31];

    private Paint valuePaint;
    private Paint barPaint;
    private Paint highlightPaint;
    private Paint selectedTextPaint;
    private Paint selectedSmallPaint;
    private Paint selectedDayPaint;
    /**
     * Days in the month of timestamp, 28 to 31; bounds both the drawing loop and the touch index.
     */
    private int dayCount = 0;
    private long timestamp;
    /**
     * Index of the highlighted day, or -1 for none; reset by every setData.
     */
    private int selectedIndex = -1;
    private float leftMargin;
    private float chartTop;
    /**
     * Position of the last accepted ACTION_DOWN, used to tell a horizontal drag from a vertical
     * one.
     */
    private float touchX, touchY;
    private float columnWidth;
    private float chartHeight;
    private Bitmap arrowBitmap;
    private Bitmap iconBitmap;
    private int month;

    public MonthReportSportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In the layout editor the size from the measure spec is kept and the application call
        // below is skipped.
        if (isInEditMode()) return;
        int screenWidth = LightApplication.getInstance().getScreenWidth();
        // Width always equals the screen width whatever the spec says; height keeps a 720:410
        // ratio, so a 1080 px screen gives 1080 * 410 / 720 = 615 px.
        int height = (screenWidth * 410 / 720);
        setMeasuredDimension(screenWidth, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable width is split into 61 equal columns, 31 bars and the 30 gaps between them,
        // so bar i spans columns 2i to 2i+1; with w = 650 and size20 = 20 each column is 610 / 61
        // = 10 px.
        columnWidth = (w - getResources().getDimension(R.dimen.size20) * 2) / 61;
        // Bar height is what remains after the value text and icon above, the date text and arrow
        // below, and 40 px of padding; it reads paints and bitmaps, so initPaints must already
        // have run.
        chartHeight = h - selectedTextPaint.getTextSize() - valuePaint.getTextSize() - arrowBitmap.getHeight() - iconBitmap.getHeight() - 40;

        leftMargin = getResources().getDimension(R.dimen.size20);
        // Bars start below the selected value text and the icon drawn 10 px under it.
        chartTop = selectedTextPaint.getTextSize() + iconBitmap.getHeight() + 20;
    }

    public void setData(long timestamp, int[] data) {
        this.timestamp = timestamp;
        this.values = data;
        Date date = new Date(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A February timestamp in a non-leap year gives 28; Calendar.MONTH is zero-based, hence
        // month + 1 wherever labels are built.
        dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        selectedIndex = -1;
        // postInvalidate lets setData be called from any thread.
        postInvalidate();
    }

    private void initPaints() {
        // Bitmaps are decoded here, before any layout, because onSizeChanged subtracts their
        // heights.
        arrowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_xinlv_detail_touch_arrow);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_week_report_pilao_select);
        selectedTextPaint = new Paint();
        selectedTextPaint.setColor(getResources().getColor(R.color.jibu_view_selected_color));
        selectedTextPaint.setTextSize(getResources().getDimension(R.dimen.size17));
        selectedTextPaint.setTypeface(DataUtils.getDinBoldTypeface());
        // Right alignment makes the number end at the bar centre so the unit can start just after
        // it.
        selectedTextPaint.setTextAlign(Paint.Align.RIGHT);
        selectedTextPaint.setAntiAlias(true);

        selectedSmallPaint = new Paint();
        selectedSmallPaint.setColor(getResources().getColor(R.color.jibu_view_selected_color));
        selectedSmallPaint.setTextSize(getResources().getDimension(R.dimen.size13));
        selectedSmallPaint.setAntiAlias(true);

        valuePaint = new Paint();
        valuePaint.setColor(getResources().getColor(R.color.jibu_view_value_color));
        valuePaint.setTextSize(getResources().getDimension(R.dimen.size10));

        selectedDayPaint = new Paint();
        selectedDayPaint.setColor(getResources().getColor(R.color.jibu_view_selected_color));
        selectedDayPaint.setTextSize(getResources().getDimension(R.dimen.size13));
        selectedDayPaint.setAntiAlias(true);

        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(R.color.jibu_view_value_color));

        highlightPaint = new Paint();
        highlightPaint.setColor(getResources().getColor(R.color.jibu_view_paint_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        // A zero timestamp means setData has not run, so there is no month to draw.
        if (timestamp == 0) return;
        for (int i = 0; i < dayCount; i++) {
            // Days past the end of the array and days with zero or negative values are skipped,
            // leaving an empty column.
            if (values != null && values.length > i && values[i] > 0) {
                // 10000 maps to the full chart height: with chartHeight 300 a value of 5000 gives
                // a 150 px bar, and anything over 10000 is clamped at chartTop.
                float top = (chartTop + chartHeight - (values[i] * chartHeight / 10000));
                if (top < chartTop) {
                    top = chartTop;
                }
                if (i == selectedIndex) {
                    canvas.drawRect(leftMargin + i * 2 * columnWidth, top,
                            leftMargin + (i * 2 + 1) * columnWidth, chartTop + chartHeight, highlightPaint);
                    String sportNumStr = "" + values[i];
                    float textX = leftMargin + (i * 2) * columnWidth + columnWidth / 2;
                    float textWidth = selectedTextPaint.measureText(sportNumStr);
                    // Keeps the right-aligned number from starting left of the view on the first
                    // days.
                    if (textX < textWidth) {
                        textX = textWidth;
                    }
                    canvas.drawText(sportNumStr, textX, selectedTextPaint.getTextSize(), selectedTextPaint);
                    String steps = getResources().getString(R.string.ui_jibu_count_unit);
                    // selectedSmallPaint is left-aligned, so the unit starts 2 px right of where
                    // the number ends.
                    canvas.drawText(steps, textX + 2, selectedTextPaint.getTextSize(), selectedSmallPaint);
                    // Icon is centred over the selected bar just under the number; the arrow sits
                    // at the very bottom of the view, below the date label.
                    canvas.drawBitmap(iconBitmap, (leftMargin + (selectedIndex * 2) * columnWidth + columnWidth / 2 - iconBitmap.getWidth() / 2), 10 + selectedTextPaint.getTextSize(), null);
                    canvas.drawBitmap(arrowBitmap, (leftMargin + (selectedIndex * 2) * columnWidth + columnWidth / 2 - arrowBitmap.getWidth() / 2), getHeight() - arrowBitmap.getHeight(), null);
                } else {
                    canvas.drawRect(leftMargin + i * 2 * columnWidth, top,
                            leftMargin + (i * 2 + 1) * columnWidth, chartTop + chartHeight, barPaint);
                }
            }
        }
        //基线
        canvas.drawLine(leftMargin, chartTop + chartHeight, leftMargin + ((dayCount - 1) * 2 + 1) * columnWidth, chartTop + chartHeight, barPaint);

        // With a selected day that has a value, its date is centred under its bar and the first
        // and last dates are drawn only where they do not overlap it; otherwise only the first and
        // last dates appear.
        if (selectedIndex >= 0 && selectedIndex < dayCount && values != null && values.length > selectedIndex && values[selectedIndex] > 0) {
            String selectedDayString = getResources().getString(R.string.date_month_day, month + 1,  (selectedIndex + 1));
            float selectedDayX = leftMargin + (selectedIndex * 2) * columnWidth + columnWidth / 2 - selectedDayPaint.measureText(selectedDayString) / 2;
            if (selectedDayX < 0) {
                selectedDayX = 0;
            }
            canvas.drawText(selectedDayString, selectedDayX, getHeight() - arrowBitmap.getHeight() - 10, selectedDayPaint);

            String firstDayString = getResources().getString(R.string.date_month_day, month + 1,  "1");
            float firstDayX = leftMargin + columnWidth / 2 - valuePaint.measureText(firstDayString) / 2;
            if (firstDayX < 0) {
                firstDayX = 0;
            }
            // The first-day label is drawn only if the selected label starts right of its end,
            // which also hides it when day 1 is selected.
            if (selectedDayX > firstDayX + valuePaint.measureText(firstDayString)) {
                canvas.drawText(firstDayString, firstDayX, getHeight() - arrowBitmap.getHeight() - 10, valuePaint);
            }

            String lastDayString = getResources().getString(R.string.date_month_day, month + 1,  dayCount);
            float lastDayX = leftMargin + (dayCount - 1) * 2 * columnWidth + columnWidth / 2 - valuePaint.measureText(lastDayString) / 2;
            // Pulls the last-day label back so its right edge meets the view edge.
            if (lastDayX + valuePaint.measureText(lastDayString) > getWidth()) {
                lastDayX = getWidth() - valuePaint.measureText(lastDayString);
            }
            // The last-day label is skipped when the selected label reaches it, including when the
            // last day is selected.
            if (selectedDayX + selectedDayPaint.measureText(selectedDayString) < lastDayX) {
                canvas.drawText(lastDayString, lastDayX, getHeight() - arrowBitmap.getHeight() - 10, valuePaint);
            }
        } else {
            String firstDay = getResources().getString(R.string.date_month_day, month + 1,  "1");
            float firstDayX = leftMargin + columnWidth / 2 - valuePaint.measureText(firstDay) / 2;
            if (firstDayX < 0) {
                firstDayX = 0;
            }
            canvas.drawText(firstDay, firstDayX, getHeight() - arrowBitmap.getHeight() - 10, valuePaint);

            String lastDay = getResources().getString(R.string.date_month_day, month + 1,  dayCount);
            float lastDayX = leftMargin + (dayCount - 1) * 2 * columnWidth + columnWidth / 2 - valuePaint.measureText(lastDay) / 2;
            if (lastDayX + valuePaint.measureText(lastDay) > getWidth()) {
                lastDayX = getWidth() - valuePaint.measureText(lastDay);
            }
            canvas.drawText(lastDay, lastDayX, getHeight() - arrowBitmap.getHeight() - 10, valuePaint);
        }

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = event.getAction();
        float x = event.getX(), y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a press below chartTop claims the gesture; returning true is what makes
                // later MOVE events arrive here.
                if(y > chartTop){
                    touchX = x;
                    touchY = y;
                    return true;
                }else {
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The selection stays after the finger lifts.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only moves more horizontal than vertical, measured from the down point, change
                // the selection, leaving vertical drags to scrolling parents.
                if(Math.abs(x - touchX) > Math.abs(y - touchY)){
                    // The column number halved gives the day, so a gap column maps to the bar on
                    // its left: with leftMargin 20 and columnWidth 10, x = 75 gives (int) 5.5 = 5,
                    // then 5 / 2 = 2, the third day. Before setData dayCount is 0, so min gives -1
                    // and max gives 0.
                    int index = Math.max(0,
                            Math.min(dayCount - 1, (int) ((x - leftMargin) / columnWidth) / 2)
                    );
                    // Only a day with a value can be selected; true is returned only when the
                    // selection changes.
                    if(values != null && values[index] > 0 && this.selectedIndex != index) {
                        this.selectedIndex = index;
                        postInvalidate();
                        // Stops an enclosing scroll container from taking the rest of the drag
                        // once a day is picked.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }else {
                        return false;
                    }

                }
                return false;
        }
        return false;
    }
}

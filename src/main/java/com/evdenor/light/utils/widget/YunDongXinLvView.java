package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.BitmapUtil;
import ralviza.HeartRateRecord;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YunDongXinLvView extends View
{

    private Bitmap canvasBitmap;
    private Canvas canvas =new Canvas();
    private HeartRateRecord valueData;
    private Paint fillPaint;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint barOutlinePaint;
    private Paint linePaint;
    //snapshots
    private Bitmap snapshotOne;
    private Bitmap snapshotTwo;
    private Bitmap snapshotThree;
    //measurements
    //width of each filled cell, in pixels
    private int gapWidth = 0;
    //height of the chart area
    private int chartHeight = 0;
    //space between the filled cells
    private int columnWidth = 0;

    public YunDongXinLvView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //get drawing tools
        //paints
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureH = 0;
        // The measure specs are ignored. The view is always screen width wide and 400/720 of it
        // tall, for example 720x400. That leaves 90px under the 310px chart for the two label
        // rows.
        measureH = LightApplication.getInstance().getScreenWidth() * 400 / 720;
        //set size
        setMeasuredDimension(LightApplication.getInstance().getScreenWidth(), measureH);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        canvas.setBitmap(canvasBitmap);
        //derive sizes
        gapWidth = w * 60 / 720;
        // At w=720 this gives gapWidth 60, columnWidth (720-300)/6 = 70 and chartHeight 310, so
        // six columns and five cells fill the width exactly. Integer division can leave a few
        // pixels unused at the right on other widths.
        columnWidth = (w - gapWidth * 5) / 6;
        chartHeight = w * 310 / 720;
    }

    private void initPaints()
    {
        //fill paint for the grid cells
        fillPaint = new Paint();
        Resources resource = getResources();
        int meterColor = resource.getColor(com.evdenor.light.R.color.sleep_fill);
        fillPaint.setColor(meterColor);
        //dashed grid line paint
        int invalidColor = resource.getColor(android.R.color.white);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(invalidColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Each dash and each gap is 5dp long, scaled by screen density. The phase of 5 is in
        // pixels.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{LightApplication.getInstance().getDensity() * 5, LightApplication.getInstance().getDensity() * 5, LightApplication.getInstance().getDensity() * 5, LightApplication.getInstance().getDensity() * 5},5);

        gridPaint.setPathEffect(dashPathEffect);


        //white text label paint
        textPaint = new Paint();
        textPaint.setColor(resource.getColor(android.R.color.white));
        textPaint.setTextSize(resource.getDimension(R.dimen.sports_label));
        //bar paint
        barOutlinePaint = new Paint();
        barOutlinePaint.setStrokeWidth(2);
        barOutlinePaint.setColor(getResources().getColor(com.evdenor.light.R.color.heart_bar));

        //line between heart rates
        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(getResources().getColor(android.R.color.white));

    }

    /**
     * snapshots drawn above the tops of the three bars
     * @param viewOne view shown above the first bar
     * @param viewTwo view shown above the second bar
     * @param viewThree view shown above the third bar
     */
    public void setViewSnapshots(View viewOne, View viewTwo, View viewThree)
    {
        //view snapshots to use in the chart
        snapshotOne = BitmapUtil.fromView(viewOne);
        snapshotTwo = BitmapUtil.fromView(viewTwo);
        snapshotThree = BitmapUtil.fromView(viewThree);
    }

    public void setValueData(HeartRateRecord valueData)
    {
        //redraw when data is set
        this.valueData = valueData;
        // Passing null does not trigger a redraw, so the last drawing stays on screen until
        // something else invalidates the view.
        if(valueData != null)
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        //draw the chart components
        //draw filled rectangles for the grid
        drawGrid(canvas);

        // With no data set, only the grid is drawn.
        if(valueData != null)
        {
            //draw the time labels
            drawTimeLabels(canvas);
            //draw the heart rate bars
            drawValueBars(canvas);
        }
    }

    /**
     * draw the coloured grid cells and the dashed start and end lines
     *
     * @param canvas target canvas
     */
    private void drawGrid(Canvas canvas)
    {
        //for loop for the five rectangles
        for(int i = 0; i < 5; i++)
        {
            // Cell i spans from columnWidth*(i+1)+gapWidth*i for gapWidth pixels. At 720 width the
            // first cell runs from 70 to 130 and the second from 200 to 260.
            canvas.drawRect(columnWidth * (i + 1) + gapWidth * i, 0, (columnWidth + gapWidth) * (i + 1), chartHeight, fillPaint);
        }

        // The dashed lines sit on the left edges of the first and fourth cells, at x=70 and x=460
        // when the width is 720.
        canvas.drawLine(columnWidth, 0, columnWidth, chartHeight, gridPaint);
        canvas.drawLine(columnWidth * 4 + gapWidth * 3, 0, columnWidth * 4 + gapWidth * 3, chartHeight, gridPaint);
    }

    /**
     * draw the time labels; the start time is shifted back by 2 minutes and the end time by 1 minute
     * @param canvas target canvas
     */
    private void drawTimeLabels(Canvas canvas)
    {
        //hour mins formats
        SimpleDateFormat sdfMins = new SimpleDateFormat("HH:mm");
        //start time, two minutes earlier
        String startTime = sdfMins.format(new Date(valueData.getStartTime() - 60000 * 2));
        //get the length of the text
        float topOffsetStart = textPaint.measureText(startTime);
        // Subtracting half the text width centres the label on the x of the dashed line.
        float leftOffsetStart = columnWidth - (topOffsetStart / 2);
        // The first row's baseline is one text height plus 10px below the chart. The second row
        // adds another text height plus 10px.
        canvas.drawText(startTime, leftOffsetStart, chartHeight + textPaint.getTextSize() + 10, textPaint);
        canvas.drawText(getResources().getString(R.string.hard_exercise), leftOffsetStart, chartHeight + textPaint.getTextSize() * 2 + 20, textPaint);
        //sedentary
        String sedentary = getResources().getString(R.string.Sedentary);
        float topOffsetSe = textPaint.measureText(sedentary);
        canvas.drawText(sedentary, columnWidth * 2 + gapWidth - topOffsetSe / 2, chartHeight + textPaint.getTextSize() + 10, textPaint);

        //end time, one minute earlier
        String endTime = sdfMins.format(new Date(valueData.getEndTime() - 60000));
        //get the length of the text
        float topOffsetEnd = textPaint.measureText(endTime);
        float leftOffsetEnd = columnWidth * 4 + gapWidth * 3 - topOffsetEnd / 2;
        canvas.drawText(endTime, leftOffsetEnd, chartHeight + textPaint.getTextSize() + 10, textPaint);
        canvas.drawText(getResources().getString(R.string.easy_exercise), leftOffsetEnd, chartHeight + textPaint.getTextSize() * 2 + 20, textPaint);
        //label under the third bar
        String hahah = getResources().getString(R.string.fuckyou);
        float goOut = textPaint.measureText(hahah);
        canvas.drawText(hahah, columnWidth * 5 + gapWidth * 4 - goOut / 2, chartHeight + textPaint.getTextSize() + 10, textPaint);
    }

    /**
     * draw the heart rate bars, their connecting line, icons and snapshots
     *
     * @param canvas target canvas
     */
    private void drawValueBars(Canvas canvas)
    {
        //tops of each value bar, linked by a line, with a circle icon
        int[] yTops = {0,0,0};
        //bar height depends on the value's rank among the three values
        int low = (chartHeight * 100) / 310;
        int medium = (chartHeight * 150) / 310;
        int high = (chartHeight * 200) / 310;
        // The bar height is picked by rank, not by value, and the comparisons are strict. With all
        // three rates equal, every bar is low. When two rates tie for the top, both are medium and
        // the third is low.
        if(valueData.getFirstValue() > valueData.getSecondValue())
            if(valueData.getFirstValue() > valueData.getThirdValue())
                yTops[0] = high;
            else
                yTops[0] = medium;
        else
            if(valueData.getFirstValue() > valueData.getThirdValue())
                yTops[0] = medium;
            else
                yTops[0] = low;
        //2
        if(valueData.getSecondValue() > valueData.getFirstValue())
            if(valueData.getSecondValue() > valueData.getThirdValue())
                yTops[1] = high;
            else
                yTops[1] = medium;
        else
            if(valueData.getSecondValue() > valueData.getThirdValue())
                yTops[1] = medium;
            else
                yTops[1] = low;
        //3
        if(valueData.getThirdValue() > valueData.getFirstValue())
            if(valueData.getThirdValue() > valueData.getSecondValue())
                yTops[2] = high;
            else
                yTops[2] = medium;
        else
            if(valueData.getThirdValue() > valueData.getSecondValue())
                yTops[2] = medium;
            else
                yTops[2] = low;

        //draw first outer bar
        canvas.drawLine(columnWidth * 2 + gapWidth, chartHeight - yTops[0], columnWidth * 2 + gapWidth, chartHeight, barOutlinePaint);
        //middle bar
        canvas.drawLine(columnWidth * 3 + gapWidth * 2, chartHeight - yTops[1], columnWidth * 3 + gapWidth * 2, chartHeight, barOutlinePaint);
        //second outer bar
        canvas.drawLine(columnWidth * 5 + gapWidth * 4, chartHeight - yTops[2], columnWidth * 5 + gapWidth * 4, chartHeight, barOutlinePaint);

        //line from tops of bars
        canvas.drawLine(columnWidth * 2 + gapWidth, chartHeight - yTops[0], columnWidth * 3 + gapWidth * 2, chartHeight - yTops[1], linePaint);
        canvas.drawLine(columnWidth * 3 + gapWidth * 2, chartHeight - yTops[1], columnWidth * 5 + gapWidth * 4, chartHeight - yTops[2], linePaint);

        //add icons at bar tops
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.circle_icon);
        canvas.drawBitmap(bitmap, columnWidth * 2 + gapWidth - bitmap.getWidth() / 2, chartHeight - yTops[0] - bitmap.getHeight() / 2, null);
        canvas.drawBitmap(bitmap, columnWidth * 3 + gapWidth * 2 - bitmap.getWidth() / 2, chartHeight - yTops[1] - bitmap.getHeight() / 2, null);
        canvas.drawBitmap(bitmap, columnWidth * 5 + gapWidth * 4 - bitmap.getWidth() / 2, chartHeight - yTops[2] - bitmap.getHeight() / 2, null);

        //add snapshots above the circle icons, at the tops of the bars
        //gap between the bar top and the snapshot, scaled to the chart height
        float gapOne = chartHeight * 30 / 310;
        // The snapshots are drawn without a null check, so setViewSnapshots must be called before
        // non-null data reaches onDraw.
        canvas.drawBitmap(snapshotOne, columnWidth * 2 + gapWidth - snapshotOne.getWidth() / 2, chartHeight - yTops[0] - snapshotOne.getHeight() - gapOne, null);
        canvas.drawBitmap(snapshotTwo, columnWidth * 3 + gapWidth * 2 - snapshotTwo.getWidth() / 2, chartHeight - yTops[1] - snapshotTwo.getHeight() - gapOne, null);
        canvas.drawBitmap(snapshotThree, columnWidth * 5 + gapWidth * 4 - snapshotThree.getWidth() / 2, chartHeight - yTops[2] - snapshotThree.getHeight() - gapOne, null);
    }

}

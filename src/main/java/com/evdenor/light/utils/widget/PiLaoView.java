/*
 * Draws a circular gauge with several layers. An outer ring in four arcs is labelled 0, 25, 50 and
 * 75, a ring of 100 ticks sits inside it, and two moving sine-wave layers fill an inner circle;
 * once data is set, filled ticks show the progress, with a title and subtitle in the middle.
 * setData picks a target tick count from steps and restarts the animation, and each onDraw calls
 * updateProgress to move progress and the wave level before drawing scale, waves, ticks and titles
 * in that order. onDraw requests another frame while attached, so the view redraws continuously,
 * and drawWaves paints through the canvas field that onDraw stores.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import ralviza.PiLaoData;
import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

public class PiLaoView extends View {

    /**
     * Number of filled ticks, out of 100, for each level: level 1 fills 6 and level 4 fills 98.
     */
    private static final int[] steps = { 6, 35, 70, 98 };
    private Paint labelPaint;
    private Paint progressFillPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private int size;
    private int ringSize;
    private int innerRingSize;

    private float progress = -1F;
    private int maxProgress;
    private String title = "";
    private String subtitle = "";
    private Paint titlePaint;
    private Paint subtitlePaint;
    private long startTime;
    private float duration;
    private RectF outerRect;
    private RectF progressRect;
    private RectF innerRect;
    private Interpolator interpolator = new OvershootInterpolator();
    private PiLaoData data;

    public PiLaoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is a square of 490/720 of the screen width, e.g. 490 px on a 720 px screen.
        // onSizeChanged scales every ring size as a fraction of 490.
        size = LightApplication.getInstance().getScreenWidth() * 490 / 720;
        setMeasuredDimension(size, size);
    }

    private void updateProgress() {
        // The animation starts 700 ms after the first draw following setData. Before setData,
        // duration is 0, so the branch runs only while elapsed is held at 0 and yields progress 0.
        if (startTime <= 0) {
            startTime = SystemClock.elapsedRealtime() + 700;
        }
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startTime);
        if (elapsed <= duration) {
            float process = duration > 0 ? elapsed * 1.0f / duration : 1f;
            // OvershootInterpolator passes 1 before settling there, so progress briefly exceeds
            // the target. With its default tension the value at half time is 1.125, so a target of
            // 35 then gives about 39.4.
            progress = interpolator.getInterpolation(process) * maxProgress;
            updateWaveLevel();
        }
        // The wave phase advances by waveCount table samples, one full wave period, every 2000 ms,
        // and it stays 0 during the start delay.
        wavePhase = (int) (elapsed * waveCount / 2000) % waveCount;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // With w 490 the ring diameters are 460, 355 and 285, and the tick stroke is 35 px.
        // waveCount uses padding, which the constructor loads through initWavePaints before any
        // size change. The rectangles are centred using size from onMeasure, not w.
        ringSize = w * 460 / 490;
        int progressSize = w * 355 / 490;
        progressPaint.setStrokeWidth(w * 35 / 490);
        progressFillPaint.setStrokeWidth(w * 35 / 490);
        innerRingSize = w * 285 / 490;
        waveCount = innerRingSize - padding * 2;
        
        outerRect = new RectF();
        outerRect.left = (this.size - ringSize) / 2;
        outerRect.top = (this.size - ringSize) / 2;
        outerRect.right = (this.size - ringSize) / 2 + ringSize;
        outerRect.bottom = (this.size - ringSize) / 2 + ringSize;
        
        progressRect = new RectF();
        progressRect.left = (this.size - progressSize) / 2;
        progressRect.top = (this.size - progressSize) / 2;
        progressRect.right = (this.size - progressSize) / 2 + progressSize;
        progressRect.bottom = (this.size - progressSize) / 2 + progressSize;
        
        innerRect = new RectF();
        innerRect.left = (this.size - innerRingSize) / 2;
        innerRect.top = (this.size - innerRingSize) / 2;
        innerRect.right = (this.size - innerRingSize) / 2 + innerRingSize;
        innerRect.bottom = (this.size - innerRingSize) / 2 + innerRingSize;
    }
    
    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setStrokeWidth(3);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(getResources().getColor(R.color.pilao_ring));

        labelPaint = new Paint();
        labelPaint.setColor(getResources().getColor(android.R.color.white));
        DataUtils.applyFontToPaint(labelPaint);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.pilao_level_font_size));

        progressPaint = new Paint();
        progressPaint.setStrokeWidth(40);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(getResources().getColor(R.color.pilao_ring));
        progressFillPaint = new Paint();
        progressFillPaint.setStrokeWidth(40);
        progressFillPaint.setAntiAlias(true);
        progressFillPaint.setStyle(Paint.Style.STROKE);
        progressFillPaint.setColor(getResources().getColor(android.R.color.white));

        titlePaint = new Paint();
        titlePaint.setTextSize(getResources().getDimension(R.dimen.pilao_title_font_size));
        titlePaint.setColor(getResources().getColor(android.R.color.white));
        // With XOR the text shows white only over transparent pixels and turns pixels transparent
        // where it overlaps opaque ones, such as the waves.
        titlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        subtitlePaint = new Paint();
        DataUtils.applyFontToPaint(subtitlePaint);
        subtitlePaint.setTextSize(getResources().getDimension(R.dimen.pilao_level_font_size));
        subtitlePaint.setColor(getResources().getColor(android.R.color.white));
        subtitlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        initWavePaints();
    }

    public void setData(PiLaoData data) {
        this.data = data;
        // Levels below 1 count as 1 and levels above 4 count as 4, so level 0 targets 6 ticks and
        // level 7 targets 98.
        int level = data.level;
        if (level < 1)
            level = 1;
        else if (level > steps.length)
            level = steps.length;
        this.title = data.getTitle();
        this.subtitle = DataUtils.getDescription(getContext(), data.value);
        maxProgress = steps[level - 1];
        progress = 0;
        duration = 1000;
        startTime = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawWaves draws through this field rather than a parameter. The draw filter is set after
        // the scale, so it turns on anti-aliasing and bitmap filtering for the waves and
        // everything drawn after them.
        this.canvas = canvas;
        updateProgress();
        drawScale(canvas);
        canvas.setDrawFilter(drawFilter);
        drawWaves();
        if (data != null) {
            drawProgressArc(canvas);
            drawTitles(canvas);
        }
        if (attached)
            postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        // attached gates both the wave drawing and the continuous redraw requested at the end of
        // onDraw.
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    private void drawTitles(Canvas canvas) {
        float textWidth = titlePaint.measureText(title);
        // Both texts are centred on the inner circle's vertical axis. The title's baseline is a
        // third of the way down the circle, and the subtitle's is one title text size plus 10 px
        // lower.
        canvas.drawText(title, (size - innerRingSize) / 2 + innerRingSize / 2 - textWidth / 2, (size - innerRingSize) / 2 + innerRingSize / 3, titlePaint);
        textWidth = subtitlePaint.measureText(subtitle);
        canvas.drawText(subtitle, (size - innerRingSize) / 2 + innerRingSize / 2 - textWidth / 2, (size - innerRingSize) / 2 + innerRingSize / 3 + titlePaint.getTextSize() + 10, subtitlePaint);
    }

    /**
     * The arcs from 5° to 85°, and so on, leave 10° gaps around 0°, 90°, 180° and 270°, measured
     * clockwise from three o'clock. The labels run clockwise from the top: 0 at the top, 25 on the
     * right, 50 at the bottom and 75 on the left. The background ticks are 1° arcs every 3.6°,
     * starting at three o'clock.
     */
    private void drawScale(Canvas canvas) {
        // 绘制分区
        canvas.drawArc(outerRect, 5, 80, false, ringPaint);
        canvas.drawArc(outerRect, 95, 80, false, ringPaint);
        canvas.drawArc(outerRect, 185, 80, false, ringPaint);
        canvas.drawArc(outerRect, 275, 80, false, ringPaint);

        // 绘制数字
        float textWidth = labelPaint.measureText("0");
        canvas.drawText("0", (size - ringSize) / 2 + ringSize / 2 - textWidth / 2, (size - ringSize) / 2 + labelPaint.getTextSize() / 2, labelPaint);
        textWidth = labelPaint.measureText("25");
        canvas.drawText("25", (size - ringSize) / 2 + ringSize - textWidth / 2, (size - ringSize) / 2 + ringSize / 2 + labelPaint.getTextSize() / 2, labelPaint);
        textWidth = labelPaint.measureText("50");
        canvas.drawText("50", (size - ringSize) / 2 + ringSize / 2 - textWidth / 2, (size - ringSize) / 2 + ringSize + labelPaint.getTextSize() / 2, labelPaint);
        textWidth = labelPaint.measureText("75");
        canvas.drawText("75", (size - ringSize) / 2 - textWidth / 2, (size - ringSize) / 2 + ringSize / 2 + labelPaint.getTextSize() / 2, labelPaint);

        // 绘制外刻度
        for (int i = 0; i < 100; i++) {
            canvas.drawArc(progressRect, 3.6f * i, 1, false, progressPaint);
        }

        // 绘制内环
        canvas.drawArc(innerRect, 0, 360, false, ringPaint);
    }

    private void drawProgressArc(Canvas canvas) {
        // Filled ticks start at twelve o'clock; -90° is exactly 25 steps of 3.6°, so they land on
        // the background ticks. The count rounds up: progress 34.2 fills ticks 0 to 34, 35 in all.
        for (int i = 0; i < progress; i++) {
            canvas.drawArc(progressRect, 3.6f * i - 90, 1, false, progressFillPaint);
        }
    }

    private float waveLevel;
    private Paint waveBackPaint;
    private Paint waveFrontPaint;
    private Canvas canvas;
    private boolean attached;
    private float[] sinTable;
    private DrawFilter drawFilter;
    private int wavePhase;
    private int amplitude;
    private int padding;
    private int waveCount;
    private float[] leftEdge;
    private float[] rightEdge;

    private void drawWaves() {
        if (!attached) {
            return;
        }
        // size and waveCount are ints, so both halves are truncated before becoming doubles.
        double waveCenter = size / 2;
        double waveRadius = waveCount / 2;
        int canvasWidth = waveCount;
        if (sinTable == null) {
            // The table is built once, on the first draw: two sine periods, each waveCount samples
            // long. It is scaled by the amplitude in effect at that moment, which updateWaveLevel
            // sets earlier in the same onDraw.
            sinTable = new float[canvasWidth * 2];
            double step = 2 * (Math.PI / canvasWidth);
            for (int i = 0; i < sinTable.length; i++) {
                sinTable[i] = (float) (Math.sin((i) * step) * amplitude);
            }
        }

        if (leftEdge == null) {
            leftEdge = new float[canvasWidth];
            rightEdge = new float[canvasWidth];
            for (int i = 0; i < leftEdge.length; i++) {
                // For each column, the circle of radius waveRadius gives a half-chord y; leftEdge
                // holds its top and rightEdge its bottom. With radius 100, column 100 spans the
                // centre ±100, and column 0 collapses to the centre.
                double y = Math.sqrt(waveRadius * waveRadius - (i - waveRadius) * (i - waveRadius));
                leftEdge[i] = (float) (waveCenter - y);
                rightEdge[i] = (float) (waveCenter + y);
            }
        }
        //前面的波
        for (int i = 0; i < canvasWidth; i++) {
            float xPos = (float) (i + waveCenter - waveRadius);
            // The three-quarter-period offset puts this layer out of step with the second one. The
            // surface is clamped to the circle's top, columns whose surface falls below the
            // circle's bottom are skipped, and the rest are filled down to the bottom. The modulo
            // keeps the index inside the table.
            float yPos = Math.max(sinTable[(3 * canvasWidth / 4 + i + wavePhase) % (canvasWidth * 2)] + waveLevel, leftEdge[i]);
            float bottom = rightEdge[i];
            if (yPos > bottom) {
                continue;
            }
            canvas.drawLine(xPos, yPos, xPos, bottom, waveFrontPaint);
        }
        //后面的波
        for (int i = 0; i < canvasWidth; i++) {
            float xPos = (float) (i + waveCenter - waveRadius);
            float yPos = Math.max(sinTable[(wavePhase + i) % (canvasWidth * 2)] + waveLevel, leftEdge[i]);
            float bottom = rightEdge[i];
            if (yPos > bottom) {
                continue;
            }
            // This layer is drawn after the first, so it covers that layer below its own surface.
            canvas.drawLine(xPos, yPos, xPos, bottom, waveBackPaint);
        }
    }

    private void initWavePaints() {
        waveBackPaint = new Paint();
        waveBackPaint.reset();
        waveBackPaint.setStyle(Paint.Style.FILL);
        waveFrontPaint = new Paint();
        waveFrontPaint.reset();
        waveFrontPaint.setStyle(Paint.Style.FILL);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        waveBackPaint.setColor(getResources().getColor(R.color.pilao_wave_back));
        waveFrontPaint.setColor(getResources().getColor(R.color.pilao_wave_front));
        padding = getResources().getDimensionPixelOffset(R.dimen.pilao_level_wave_padding);
    }

    private void updateWaveLevel() {
        amplitude = waveCount / 40;
        // The first factor reduces to progress / 100. With waveCount 200, amplitude 5, height 490
        // and progress 35: 0.35 × 195 + 145 = 213.25. Canvas y grows downward, so a larger
        // progress moves the surface lower.
        waveLevel = (1 - (100.0f - progress) * 1 / 100) * (waveCount - amplitude) + (getHeight() - waveCount) / 2;
    }
}

/*
 * Draws a horizontal level bar with four parts: a rounded track across the full width, a
 * bitmap-textured fill up to the current level, the current level number inside the right end of
 * the fill, and a row of text below with a hint on the left and the next-level number on the
 * right. computeLayout works out the fill end and the strings on the first draw after any setter
 * clears layoutDirty, and onDraw reads those cached values. Each setter only stores its value and
 * schedules a redraw.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class HulkLevelEnergyView extends View {

    private int currentLevel;
    private int nextLevel;
    private int maxValue;
    private Paint barPaint;
    private Paint barBgPaint;
    private Paint textPaint;
    private Paint valuePaint;
    private Bitmap progressBitmap;
    private Paint bitmapPaint;
    private float strokeWidth;
    private float halfStroke;
    private float textY;
    private float progressX;
    private float textSize;
    private boolean needEnergyHint;
    /**
     * True once computeLayout has filled the cached fields for the current values. Every setter
     * sets it back to false so the next draw recomputes them.
     */
    private boolean layoutDirty;
    private String levelText;
    private String hintText;
    private String maxText;
    private String currentMaxText;

    public HulkLevelEnergyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HulkLevelEnergyView);
        // Styleable attributes are read by index: 0 is the current level (default 10), 1 is the
        // next level (default 30), and 2 turns the remaining-energy hint on (default off).
        currentLevel = a.getInteger(0, 10);
        nextLevel = a.getInteger(1, 30);
        needEnergyHint = a.getBoolean(2, false);
        a.recycle();
        initPaints();
    }

    private void computeLayout() {
        if (!layoutDirty) {
            // maxValue always equals nextLevel here, so the fill fraction is current over next,
            // capped at 1. Example: current 10, next 30 and width 300 px give progressX = 100 px.
            maxValue = nextLevel;
            progressX = (1f * Math.min(currentLevel, nextLevel) / maxValue) * getWidth();
            // The fill end is raised to at least 16 dp, and then to at least the level text width
            // plus half a stroke, so the number drawn inside the fill has room.
            progressX = Math.max(progressX, DataUtils.dpToPx(getContext(), 16));
            levelText = String.valueOf(currentLevel);
            progressX = Math.max(valuePaint.measureText(levelText) + strokeWidth / 2, progressX);
            // With the hint on, the string resource is formatted with the remaining amount, which
            // never goes below zero (current 40, next 30 gives 0). With the hint off, the slot
            // shows the text 0.
            hintText = needEnergyHint ? getResources().getString(R.string.hulk_level_home_need, Math.max(0, nextLevel - currentLevel)) : String.valueOf(0);
            maxText = String.valueOf(nextLevel);
            currentMaxText = String.valueOf(maxValue);
            layoutDirty = true;
        }
    }

    /**
     * Has the same effect as setHlevExCurr. Because it uses postInvalidate, it may be called from
     * a thread other than the UI thread.
     */
    public void setValue(int value) {
        currentLevel = value;
        layoutDirty = false;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to 31 dp whatever the parent asks for, while the width follows the
        // parent's spec.
        heightMeasureSpec =
                MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 31), MeasureSpec.EXACTLY);
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(),
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(),
                        heightMeasureSpec));
    }

    private void initPaints() {
        // The stroke is 13 dp thick and its centerline sits half a stroke below the top. The text
        // baseline at 29 dp places the text row under the bar.
        strokeWidth = DataUtils.dpToPx(getContext(), 13);
        halfStroke = strokeWidth / 2;
        textY = DataUtils.dpToPx(getContext(), 29);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s6));
        textPaint.setColor(getResources().getColor(R.color.hulk_risk_low));
        // The white value paint is copied before applyFontToPaint runs, so only textPaint receives
        // the custom font.
        valuePaint = new Paint(textPaint);
        valuePaint.setColor(getResources().getColor(R.color.font_white));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(textPaint);
        }
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);
        textSize = getResources().getDimension(R.dimen.common_text_s6);
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        // barBgPaint and bitmapPaint are copied before any transfer mode is set, so the track
        // draws with normal blending.
        barBgPaint = new Paint(barPaint);
        barBgPaint.setColor(getResources().getColor(R.color.hulk_progress_bg));
        bitmapPaint = new Paint(barBgPaint);
        bitmapPaint.setFilterBitmap(false);
        progressBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.hulk_progress_bar);
        // SRC lets the fill stroke overwrite the layer, and SRC_IN keeps the progress bitmap only
        // where the fill already painted. The result is a texture clipped to the rounded fill.
        barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        barPaint.setColor(getResources().getColor(R.color.common_blue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeLayout();
        // Round caps reach half a stroke past each end point, so both ends are inset by half a
        // stroke to keep the track inside the view.
        canvas.drawLine(strokeWidth / 2, halfStroke, getWidth() - strokeWidth / 2, halfStroke, barBgPaint);
        if (currentLevel != 0) {
            // The fill and the texture go into an offscreen layer so that SRC_IN sees only the
            // fill stroke and not the track beneath it. restoreToCount then merges the layer back.
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                    Canvas.MATRIX_SAVE_FLAG |
                            Canvas.CLIP_SAVE_FLAG |
                            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                            Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.drawLine(strokeWidth / 2, halfStroke, progressX - strokeWidth / 2, halfStroke, barPaint);
            canvas.drawBitmap(progressBitmap, 0, halfStroke - strokeWidth / 2, bitmapPaint);
            canvas.restoreToCount(saveCount);
        }
        if (!isInEditMode()) {
            canvas.drawText(hintText, 0, textY, textPaint);
            if (nextLevel == maxValue) {
                canvas.drawText(currentMaxText, getWidth() - textPaint.measureText(currentMaxText), textY, textPaint);
            } else {
                canvas.drawText(maxText, nextLevel * 1.0f / maxValue * getWidth() - textPaint.measureText(maxText), textY, textPaint);
                canvas.drawText(currentMaxText, getWidth() - textPaint.measureText(currentMaxText), textY, textPaint);
            }
            if (currentLevel != 0) {
                // The level number is right-aligned 5 dp left of the fill end. Its baseline is
                // half a text size below the bar's centerline, less 1 dp, which roughly centres
                // the digits in the bar.
                canvas.drawText(levelText, progressX - valuePaint.measureText(levelText) - DataUtils.dpToPx(getContext(), 5), halfStroke + textSize / 2 - DataUtils.dpToPx(getContext(), 1), valuePaint);
            }
        }
    }

    public void setHlevExCurr(int value) {
        currentLevel = value;
        layoutDirty = false;
        postInvalidate();
    }

    public void setHlevExNextLevel(int value) {
        nextLevel = value;
        layoutDirty = false;
        postInvalidate();
    }

    /**
     * Switches the hint between the remaining-amount message and 0 on the next draw.
     */
    public void setHlevExNextLevelEnergyValid(boolean valid) {
        needEnergyHint = valid;
        layoutDirty = false;
        postInvalidate();
    }
}

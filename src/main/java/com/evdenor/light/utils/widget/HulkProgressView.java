/*
 * Draws a progress bar with a moving indicator icon. The bar has a textured fill whose scale grows
 * in blocks of stepMax as the value passes each block, the value printed inside the fill, and a
 * label row marking 0, the first block and the scale end, each with a unit suffix. computeLayout
 * caches the scale, fill end and label strings on the first draw after setValue clears
 * layoutDirty. onDraw then paints the track, the composited fill, the indicator and the labels
 * from those cached values.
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
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class HulkProgressView extends View {

    private float strokeWidth;
    private float barY;
    private Paint barPaint;
    private Paint bgPaint;
    private Paint textPaint;
    private Paint textPaintWhite;
    private Bitmap barBitmap;
    private Bitmap indicatorBitmap;
    private Paint bitmapPaint;
    private float progressX;
    private int currentValue;
    private int stepMax;
    private int displayMax;
    private float textY;
    private float textSize;
    private String unitSuffix;
    private String valueText;
    private String zeroText;
    private String baseText;
    private String maxText;
    @DrawableRes
    private int indicatorRes;
    private boolean layoutDirty;

    public HulkProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HulkProgressView);
        // Attribute 1 is the unit suffix added to each label, and it becomes empty when unset.
        // Attribute 2 is the block size (default 30), and attribute 0 is the indicator drawable
        // (default hulk_indicator_walk).
        unitSuffix = a.getString(1);
        if (unitSuffix == null) {
            unitSuffix = "";
        }
        stepMax = a.getInteger(2, 30);
        indicatorRes = a.getResourceId(0, R.drawable.hulk_indicator_walk);
        a.recycle();
        initPaints();
    }

    private void computeLayout() {
        if (!layoutDirty) {
            // scale ends at the next multiple of stepMax above the current value
            if (currentValue > stepMax) {
                // Example with stepMax 30: a value of 45 gives 30 * (1 + 1) = 60, and a value of
                // 60 gives 30 * (2 + 1) = 90, so a value exactly on a multiple still gets
                // headroom. Any value of 30 or less keeps the scale at 30.
                displayMax = stepMax * (currentValue / stepMax + 1);
            } else {
                displayMax = stepMax;
            }
            // displayMax is always above the value or equal to stepMax, so the fraction is at most
            // 1. Example: 45 on a 60 scale over 240 px gives 180 px.
            progressX = (1f * currentValue / displayMax) * getWidth();
            // Two floors apply: 16 dp, and the value text width plus half a stroke. Both keep room
            // for the number drawn inside the fill.
            progressX = Math.max(progressX, DataUtils.dpToPx(getContext(), 16));
            valueText = String.valueOf(currentValue);
            progressX = Math.max(textPaintWhite.measureText(valueText) + strokeWidth / 2, progressX);
            zeroText = String.valueOf(0) + unitSuffix;
            baseText = String.valueOf(stepMax) + unitSuffix;
            maxText = String.valueOf(displayMax) + unitSuffix;
            layoutDirty = true;
        }
    }

    public void setValue(int value) {
        currentValue = value;
        layoutDirty = false;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec =
                MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 47), MeasureSpec.EXACTLY);
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(),
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(),
                        MeasureSpec.getSize(heightMeasureSpec)));
    }

    private void initPaints() {
        strokeWidth = DataUtils.dpToPx(getContext(), 13);
        // The bar's centerline is 16 dp plus half a stroke from the top, and the indicator bitmap
        // is drawn from the top edge above it. The label baseline at 45 dp falls inside the forced
        // 47 dp height.
        barY =DataUtils.dpToPx(getContext(), 16) + strokeWidth / 2;
        textY = DataUtils.dpToPx(getContext(), 45);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s6));
        textPaint.setColor(getResources().getColor(R.color.hulk_risk_low));
        // The white paint is copied before applyFontToPaint runs, so only textPaint receives the
        // custom font.
        textPaintWhite = new Paint(textPaint);
        textPaintWhite.setColor(getResources().getColor(R.color.font_white));
        if (!isInEditMode()) {
            DataUtils.applyFontToPaint(textPaint);
        }
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);
        textSize = getResources().getDimension(R.dimen.common_text_s6);
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint = new Paint(barPaint);
        bgPaint.setColor(getResources().getColor(R.color.hulk_progress_bg));
        bitmapPaint = new Paint(bgPaint);
        bitmapPaint.setFilterBitmap(false);
        barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hulk_progress_bar);
        indicatorBitmap = BitmapFactory.decodeResource(getResources(), indicatorRes);
        // Under SRC the fill stroke replaces the layer pixels, and under SRC_IN the bar bitmap
        // survives only where that stroke landed, which textures the rounded fill.
        barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        barPaint.setColor(getResources().getColor(R.color.common_blue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeLayout();
        canvas.drawLine(strokeWidth / 2, barY, getWidth() - strokeWidth / 2, barY, bgPaint);
        if (currentValue != 0) {
            // The fill and the texture are composited in their own layer so the track drawn before
            // them does not count as destination for SRC_IN.
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                    Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.drawLine(strokeWidth / 2, barY, progressX - strokeWidth / 2, barY, barPaint);
            canvas.drawBitmap(barBitmap, 0, barY - strokeWidth / 2, bitmapPaint);
            canvas.restoreToCount(saveCount);
        }
        if (!isInEditMode()) {
            // The indicator's left edge sits 16 dp before the fill end. Because progressX is at
            // least 16 dp, the indicator never starts left of the view.
            canvas.drawBitmap(indicatorBitmap, progressX - DataUtils.dpToPx(getContext(), 16), 0, barPaint);
            canvas.drawText(zeroText, 0, textY, textPaint);
            // While the scale is a single block, only 0 and the end are labelled. Otherwise the
            // first block's label is right-aligned at its share of the width, for example at half
            // the width when stepMax is 30 and displayMax is 60.
            if (stepMax == displayMax) {
                canvas.drawText(maxText, getWidth() - textPaint.measureText(maxText), textY, textPaint);
            } else {
                canvas.drawText(baseText, stepMax * 1.0f / displayMax * getWidth() - textPaint.measureText(baseText), textY, textPaint);
                canvas.drawText(maxText, getWidth() - textPaint.measureText(maxText), textY, textPaint);
            }
            if (currentValue != 0) {
                // The value is right-aligned 5 dp inside the fill end, with its baseline about
                // half a text size below the bar's centerline.
                canvas.drawText(valueText, progressX - textPaintWhite.measureText(valueText) -  DataUtils.dpToPx(getContext(), 5), barY + textSize / 2 - DataUtils.dpToPx(getContext(), 1), textPaintWhite);
            }
        }
    }
}

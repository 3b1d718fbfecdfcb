/*
 * Single-line text view that animates value changes as a vertical flip: the resting text slides up
 * out of the line while the new text slides in from below, under a gradient overlay. setValue
 * records the target and starts a one-second animator whose offset drives onDraw, and onMeasure
 * sizes the view to the wider of the resting and target text, one line high. A value set mid-flip
 * is held in value and flipped to when the current flip ends, so rapid updates finish on the
 * latest value.
 */
package com.evdenor.light.utils.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.evdenor.light.R;

public class FlipTextView extends TextView {

    private TextPaint paint;

    private final ShapeDrawable.ShaderFactory shaderFactory;
    private final PaintDrawable fadeDrawable;

    private int flipOffset;
    /**
     * Resting text; pendingValue is the text flipping in, value the latest requested.
     */
    private String currentText;
    private String pendingValue;
    private String value;

    private int lineHeight;
    private float baselineOffset;
    private volatile boolean animating = false;

    private float topPadding;

    private float spacing;

    public FlipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = getPaint();
        paint.setColor(getCurrentTextColor());

        Paint.FontMetrics fm = paint.getFontMetrics();
        // baselineOffset is the distance from the line's bottom up to the baseline, with ascent
        // plus descent centred in the line. For top -30, bottom 8, ascent -28, descent 7:
        // lineHeight 38, shim 1.5, baselineOffset 8.5, and getBaseline returns 38 - 8 = 30.
        lineHeight = (int)(fm.bottom - fm.top);
        float shim = (lineHeight - (fm.descent - fm.ascent)) / 2;
        baselineOffset = shim + fm.descent;
        currentText = getText().toString();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlipTextView);
        spacing = typedArray.getDimension(0, 0);
        typedArray.recycle();

        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);


        shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height, new int[] {
                        0xFFFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0xFFFFFFFF
                }, new float[] {
                        0.0f, 0.3f, 0.5f, 1.0f
                }, Shader.TileMode.REPEAT);
            }
        };

        fadeDrawable = new PaintDrawable();
        fadeDrawable.setShape(new RectShape());
        fadeDrawable.setShaderFactory(shaderFactory);
    }

    @Override
    public int getBaseline() {
        return lineHeight - (int)baselineOffset;
    }

    private void startFlipAnimation() {
        // A running flip is not restarted; its end handler picks up any newer value.
        if (animating) return;

        ValueAnimator flipAnimator = ValueAnimator.ofInt(0, lineHeight);
        flipAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        flipAnimator.setDuration(1000);
        flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flipOffset = (int)animation.getAnimatedValue();
                postInvalidate();
            }
        });
        flipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flipped-in text becomes the resting text before the flag clears, so the next
                // measure and draw use it.
                currentText = pendingValue != null ? pendingValue : "";
                animating = false;

                requestLayout();

                if (!TextUtils.equals(pendingValue, value)) {
                    pendingValue = value;
                    startFlipAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flipAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width covers the larger of the resting and target text so neither is clipped mid-flip;
        // with an empty target, the width from super.onMeasure is used instead.
        float measureText = paint.measureText(currentText);
        String measureValue = value;
        if (animating) {
            measureValue = pendingValue;
        }
        measureText = Math.max(measureText, !TextUtils.isEmpty(measureValue) ?
                paint.measureText(measureValue) : getMeasuredWidth()
        );

        topPadding = getPaddingTop();
        setMeasuredDimension((int)measureText, lineHeight);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // With nothing pending, or the pending text already at rest, the resting text is drawn in
        // place with no fade overlay.
        if (TextUtils.isEmpty(pendingValue) || pendingValue.equals(currentText)) {
            canvas.drawText(currentText, 0, lineHeight - baselineOffset + spacing + topPadding, paint);
        } else {
            // Draw new text at current bottom
            canvas.drawText(pendingValue, 0,
                    (lineHeight * 2) - flipOffset + spacing - baselineOffset + topPadding, paint);
            // Once flipOffset reaches lineHeight the old text is fully out and skipped; the clip
            // keeps it from drawing into the top padding.
            if (flipOffset < lineHeight && !TextUtils.isEmpty(currentText)) {
                canvas.save();
                canvas.clipRect(0, topPadding, getWidth(), getBottom());
                canvas.drawText(currentText, 0,
                        lineHeight - baselineOffset + spacing - flipOffset + topPadding, paint);
                canvas.restore();
            }

            // Setting bounds lets the drawable rebuild its gradient for the current size: opaque
            // white at top and bottom edges, clear between 30% and 50% of the height.
            fadeDrawable.setBounds(0, 0, getWidth(), getHeight());
            fadeDrawable.draw(canvas);
        }
    }

    public void setValue(String text) {
        setText(text);
        // With no resting text yet, the first value becomes the resting text directly and shows
        // without a flip.
        if (TextUtils.isEmpty(currentText)) {
            currentText = getText().toString();
        }

        value = text;
        // During a flip only value changes; pendingValue stays fixed until the end handler.
        if (!animating) {
            pendingValue = value;
        }


        requestLayout();
        invalidate();
        startFlipAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            shaderFactory.resize(getWidth(), getHeight());
        }
    }

    public String getValue() {
        return value;
    }
}

/*
 * Fills its whole area with horizontal colour bands stacked top to bottom, one per fatigue share.
 * setupValues stores a percentage array and triggers a remeasure, onMeasure turns it into band
 * rectangles, and onDraw paints them in order.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.evdenor.light.R;

import java.util.Arrays;

public class JournalFatigueView extends View {
    private Paint paint = new Paint();
    /**
     * Index 0 is never drawn; entries from 1 onward are band heights as percentages of the view
     * height.
     */
    private int[] percentages;
    private Rect[] segments;

    public JournalFatigueView(Context context) {
        this(context, null);
    }

    public JournalFatigueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The sizes just measured, so the first pass already builds full-size segments.
        int w = getMeasuredWidth(), h = getMeasuredHeight();

        // With no data the view shows a single band over its full size.
        if (percentages == null) {
            segments = new Rect[]{new Rect(0, 0, w, h)};
        } else {
            int categoryCount = percentages.length;
            segments = new Rect[categoryCount - 1];
            int top = 0, bottom;
            for (int i = 1; i < categoryCount; i++) {
                bottom = top + percentages[i] * h / 100;
                // The last band is stretched to the bottom so integer rounding leaves no gap. With
                // h 199 and shares 25, 25 and 50, the bands end at 49, 98 and 199.
                if (i < categoryCount - 1) {
                    segments[i - 1] = new Rect(0, top, w, bottom);
                } else {
                    segments[i - 1] = new Rect(0, top, w, h);
                }
                top = bottom;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = segments.length;
        Resources resources = getResources();
        // Bands take the four colours in order. A fifth or later band keeps the last colour set,
        // because the paint is reused.
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                paint.setColor(resources.getColor(R.color.journal_fatigue_not_tired));
            } else if (i == 1) {
                paint.setColor(resources.getColor(R.color.journal_fatigue_mild));
            } else if (i == 2) {
                paint.setColor(resources.getColor(R.color.journal_fatigue_moderate));
            } else if (i == 3) {
                paint.setColor(resources.getColor(R.color.journal_fatigue_severe));
            }
            Rect r = segments[i];
            canvas.drawRect(r, paint);
        }
    }

    /**
     * Unchanged arrays are skipped; Arrays.equals accepts null. New values remeasure, which
     * rebuilds the segments, and redraw.
     */
    public void setupValues(int[] percentages) {
        if (!Arrays.equals(this.percentages, percentages)) {
            this.percentages = percentages;
            requestLayout();
            postInvalidate();
        }
    }
}

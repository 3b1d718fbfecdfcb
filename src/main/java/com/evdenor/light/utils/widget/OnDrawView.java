/*
 * Runs a one-shot callback on the next onDraw after setOnDrawCallback, then clears it, so later
 * draws skip it until a new callback is set.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class OnDrawView extends View {
    private Handler.Callback callback;

    public OnDrawView(Context context) {
        super(context);
    }

    public OnDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (callback != null) {
            synchronized (this) {
                callback.handleMessage(null);
                callback = null;
            }
        }
    }

    /**
     * The callback's handleMessage receives null, so it must not use its message argument.
     */
    public void setOnDrawCallback(Handler.Callback callback) {
        this.callback = callback;
    }
}

package ralviza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.evdenor.light.activity.LoadingActivity;

/**
 * Moves the splash icon from the launcher's position onto the center icon, scaling it to the
 * center icon's size, then shows the loading layout and fades it in.
 */
public class LoadingRevealRunnable implements Runnable {
    private LoadingActivity activity;
    private int viewSize;
    private View endView;
    private View iconView;
    private float fromX, toX, fromY, toY;

    public LoadingRevealRunnable(LoadingActivity activity, int viewSize, View endView, View iconView,
                                 float fromX, float toX, float fromY, float toY) {
        this.activity = activity;
        this.viewSize = viewSize;
        this.endView = endView;
        this.iconView = iconView;
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    public void run() {
        // The icon is viewSize square; it ends at the center icon's width. Scaling pivots on the
        // top-left corner, so the end position is the center icon's top-left.
        float endScale = endView.getWidth() > 0 && viewSize > 0 ? endView.getWidth() / (float) viewSize : 1f;
        iconView.setPivotX(0);
        iconView.setPivotY(0);
        iconView.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(iconView, "x", fromX, toX),
                ObjectAnimator.ofFloat(iconView, "y", fromY, toY),
                ObjectAnimator.ofFloat(iconView, "scaleX", 1f, endScale),
                ObjectAnimator.ofFloat(iconView, "scaleY", 1f, endScale));
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoadingActivity.getLoadingLayout(activity).setVisibility(View.VISIBLE);
                LoadingActivity.runFadeIn(activity);
            }
        });
        set.start();
    }
}

package ralviza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.evdenor.light.activity.LoadingActivity;

/**
 * Starts the app's initialization once the splash layout has faded in.
 */
public class FadeInEndListener extends AnimatorListenerAdapter {
    private LoadingActivity activity;

    public FadeInEndListener(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        LoadingActivity.runStartInit(activity);
    }
}

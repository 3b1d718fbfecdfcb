/*
 * On each animation frame, copies the animator's current value into the switch's current x and
 * asks the switch to redraw.
 */
package ralviza;

import android.animation.ValueAnimator;

import com.evdenor.light.utils.widget.SlideSwitch;

/**
 * Moves a SlideSwitch's thumb along with its slide animation.
 */
public class SlideAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final SlideSwitch slideSwitch;

    public SlideAnimatorUpdateListener(SlideSwitch slideSwitch) {
        this.slideSwitch = slideSwitch;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs an integer animator; a float animated value would throw
        // ClassCastException here.
        SlideSwitch.setCurrentX(slideSwitch, (Integer) animation.getAnimatedValue());
        SlideSwitch.requestRedraw(slideSwitch);
    }
}

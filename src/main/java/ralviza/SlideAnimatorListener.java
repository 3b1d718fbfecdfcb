package ralviza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.evdenor.light.utils.widget.SlideSwitch;

/**
 * At the end of a SlideSwitch's slide: stores the new state, makes the end position the start of
 * the next drag and tells the switch's SlideListener.
 */
public class SlideAnimatorListener extends AnimatorListenerAdapter {

    private final SlideSwitch slideSwitch;
    private final boolean open;

    public SlideAnimatorListener(SlideSwitch slideSwitch, boolean open) {
        this.slideSwitch = slideSwitch;
        this.open = open;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        SlideSwitch.setOpen(slideSwitch, open);
        SlideSwitch.setLastPosition(slideSwitch, open ? SlideSwitch.getRightPosition(slideSwitch)
                : SlideSwitch.getLeftPosition(slideSwitch));
        SlideListener listener = SlideSwitch.getSlideListener(slideSwitch);
        if (listener != null) {
            if (open) {
                listener.open();
            } else {
                listener.close();
            }
        }
    }
}

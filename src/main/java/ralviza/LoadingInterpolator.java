package ralviza;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Position curve of the loading dots: they run in fast from the left, crawl through the middle and
 * run out fast to the right. 0.5 + 4 * (x - 0.5)^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a flat
 * slope at the centre.
 */
public class LoadingInterpolator implements Interpolator {
    /**
     * The curve is the same for any view; the view only names the user.
     */
    public LoadingInterpolator(View view) {
    }

    @Override
    public float getInterpolation(float input) {
        float x = input - 0.5f;
        return 0.5f + 4 * x * x * x;
    }
}

/*
 * Shows first-run hints as TextViews added to the activity's content frame. They are made only
 * when first needed and stay hidden until asked for. showFirstGuide, showSecondGuide and
 * showFamilyGuide toggle the full-screen panels through show(). showStep fills and reveals the
 * bottom tip bar. The is...Shown and isExpanded queries only read each view's visibility. The
 * paused flag only holds back showStep from revealing the tip. Nothing already on screen is hidden
 * by it.
 */
package ralviza;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * First-run guide of the older home screen: full-screen hints laid over the screen (the first and
 * second guide, the family guide) and a tip bar at the bottom that shows one step at a time.
 */
public class GuideManager {

    private static final String[] STEPS = {
            "Wear the bracelet and keep Bluetooth on.",
            "Open the panel at the top left for your profile and settings.",
            "Measurements appear here once the bracelet has synced.",
            "Add family members to follow their health too."
    };

    private final Activity activity;
    private final ActionBarHelper actionBar;
    private TextView firstGuide;
    private TextView secondGuide;
    private TextView familyGuide;
    private TextView stepTip;
    private boolean paused;

    public GuideManager(Activity activity, ActionBarHelper actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
    }

    /**
     * Clickable, so taps on an overlay are not passed to the screen below. BOTTOM gives a
     * wrap-content bar aligned to the bottom; any other gravity fills the frame.
     */
    private TextView createOverlay(String text, int gravity) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setGravity(gravity);
        view.setPadding(48, 48, 48, 48);
        view.setBackgroundColor(Color.parseColor("#B3000000"));
        view.setClickable(true);
        view.setVisibility(View.GONE);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                gravity == Gravity.BOTTOM ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                gravity == Gravity.BOTTOM ? Gravity.BOTTOM : Gravity.NO_GRAVITY));
        return view;
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the view so the caller can keep it in its field. Hiding a guide that was never made
     * creates nothing and returns null. The text is set only when the view is created.
     */
    private TextView show(TextView view, String text, boolean show) {
        if (view == null) {
            if (!show) {
                return null;
            }
            view = createOverlay(text, Gravity.CENTER);
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Brings the most recent overlay above any shown before it.
            view.bringToFront();
        }
        return view;
    }

    public void showFirstGuide(boolean show) {
        firstGuide = show(firstGuide, "Welcome! Press back to continue the guide.", show);
    }

    public void showSecondGuide(boolean show) {
        secondGuide = show(secondGuide, "Tap the panel button to open the menu. Press back to finish.", show);
        if (show) {
            // Showing the second guide also shows the action bar. Hiding the guide leaves the
            // action bar as it is.
            actionBar.show();
        }
    }

    public void showFamilyGuide(boolean show) {
        familyGuide = show(familyGuide, "Family members you add are listed in the menu. Press back to close.", show);
    }

    public boolean isFirstGuideShown() {
        return isShown(firstGuide);
    }

    public boolean isSecondGuideShown() {
        return isShown(secondGuide);
    }

    public boolean isFamilyGuideShown() {
        return isShown(familyGuide);
    }

    /**
     * Shows the tip of the given step (taken modulo the number of steps).
     */
    public void showStep(int step) {
        if (stepTip == null) {
            stepTip = createOverlay("", Gravity.BOTTOM);
        }
        // Math.abs before the modulo keeps negative steps in range. With 4 steps, step 5 gives
        // index 1 and step -2 gives index 2.
        stepTip.setText(STEPS[Math.abs(step) % STEPS.length]);
        // While paused the text still changes, and a bar that is already visible stays visible.
        if (!paused) {
            stepTip.setVisibility(View.VISIBLE);
            stepTip.bringToFront();
        }
    }

    public boolean isExpanded() {
        return isShown(stepTip);
    }

    public void collapse() {
        if (stepTip != null) {
            // Hides the bar only. The next showStep reveals it again unless paused.
            stepTip.setVisibility(View.GONE);
        }
    }

    /**
     * Hints are not updated while the screen is paused.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}

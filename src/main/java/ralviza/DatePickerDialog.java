/*
 * Shows a date picker as a bottom sheet laid over the activity's decor view, with a shadow area,
 * rather than in a separate dialog window. The popup has three states, read from its visibility:
 * GONE when detached, INVISIBLE once attached while the slide-in waits, and VISIBLE from the start
 * of that slide until hide detaches it again. The animating flag blocks show, hide and clicks
 * while either slide runs. Pressing OK reports the picked date to the listener and hides; tapping
 * the shadow, or the popup outside the content, just hides.
 */
package ralviza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.DatePicker;

public class DatePickerDialog implements View.OnClickListener {

    /**
     * True from the start of a slide until its end callback; while it is set, show, hide and
     * onClick return at once.
     */
    private boolean animating = false;
    private LayoutInflater inflater;
    private View decorView;
    private View okButton;

    private View shadowView;
    private View contentView;
    private View popupView;
    private Runnable showRunnable;
    private DatePicker datePicker;
    private final DateSelectedListener listener;

    public DatePickerDialog(Activity activity, final DateSelectedListener listener, int year,
                            int monthOfYear,
                            int dayOfMonth) {
        // The decor view is later cast to ViewGroup, so the popup is attached on top of the whole
        // window content.
        this.decorView = activity.getWindow().getDecorView();
        inflater = LayoutInflater.from(activity);
        // Inflated with no parent; show adds it to the decor view and removePopupView takes it out
        // again, so the same popup is reused each time.
        this.popupView = inflater.inflate(R.layout.date_picker_popup, null);
        okButton = popupView.findViewById(R.id.popup_ok);
        shadowView = popupView.findViewById(R.id.popup_shadow);
        contentView = popupView.findViewById(R.id.popup_content);
        okButton.setOnClickListener(this);
        shadowView.setOnClickListener(this);
        datePicker = (DatePicker) popupView.findViewById(R.id.date_picker);
        datePicker.setCalendarViewShown(false);
        datePicker.init(year, monthOfYear, dayOfMonth);
        this.listener = listener;
    }

    /**
     * Sets GONE before detaching, which is the state show needs before it will attach the popup
     * again.
     */
    private void removePopupView() {
        popupView.setVisibility(View.GONE);
        ((ViewGroup) decorView).removeView(popupView);
    }

    public boolean isShowing() {
        return popupView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if (animating) {
            return;
        }
        long id = v.getId();
        if (id == okButton.getId()) {
            if (listener != null) {
                datePicker.clearFocus();
                listener.onDateSelected(datePicker, datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth());
            }
            hide();
        } else if (id == shadowView.getId()) {
            hide();
        }
    }

    public void show() {
        if (animating || popupView.getVisibility() != View.GONE) {
            return;
        }
        final View content = this.contentView;
        final View popup = this.popupView;
        // Taps that reach the popup root outside the picker content also close it, but only once
        // it is fully shown and not animating.
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animating && popupView.getVisibility() == View.VISIBLE) {
                    hide();
                }
            }
        });
        // Attached as INVISIBLE so it takes part in layout without being seen before the slide
        // starts.
        popup.setVisibility(View.INVISIBLE);
        ((ViewGroup) decorView).addView(popup);
        showRunnable = new Runnable() {
            @Override
            public void run() {
                animating = true;
                ObjectAnimator ownerAnim = ObjectAnimator
                        .ofFloat(content, "translationY", content.getHeight(), 0f);
                ownerAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                        popup.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                ownerAnim.setDuration(200);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ownerAnim);
                animatorSet.start();
            }
        };
        // The 50 ms delay lets the attached content lay out, so content.getHeight() inside the
        // runnable gives its real height. The slide then runs from that offset up to 0 over 200
        // ms. hide removes this runnable if it has not run yet.
        content.postDelayed(showRunnable, 50);
    }

    /**
     * Slides the content down by its own height and detaches the popup only when the animation
     * ends. If the slide-in has not started yet, it is cancelled and the popup detached at once.
     */
    public void hide() {
        if (animating || popupView.getVisibility() == View.GONE) {
            return;
        }
        if (popupView.getVisibility() == View.INVISIBLE) {
            contentView.removeCallbacks(showRunnable);
            removePopupView();
            return;
        }
        // Set before the animator starts, so clicks arriving in between are ignored.
        animating = true;
        final View content = this.contentView;
        ObjectAnimator ownerAnim = ObjectAnimator
                .ofFloat(content, "translationY", 0f, content.getHeight());
        ownerAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                removePopupView();
            }
        });

        ownerAnim.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ownerAnim);
        animatorSet.start();
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }


    public interface DateSelectedListener {
        void onDateSelected(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * The name the dialog's users implement the listener under.
     */
    public interface OnDateSetListener extends DateSelectedListener {
    }
}

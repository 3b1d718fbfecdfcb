/*
 * Shows a picker panel that slides up over the activity from its decor view, with a title fixed at
 * construction, and hands the chosen number to an OnPickListener. The value reported on confirm
 * comes from selectedValue, which the picker's change listener keeps up to date, or from the
 * picker itself when no change has been seen. Visibility tracks the state as GONE when detached,
 * INVISIBLE until the slide-in starts and VISIBLE after, while animating blocks a second show().
 * getPicker() gives callers the picker for setting ranges and values.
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
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.NumberPicker;

public class PickerPopup implements View.OnClickListener {
    private View decorView;
    private LayoutInflater inflater;
    private View okView;
    private View popupView;
    private View shadowView;
    private View contentView;
    private NumberPicker picker;
    private final OnPickListener listener;
    private boolean animating = false;
    /**
     * -1 means no change has been seen yet. The field is not reset on dismiss, so a later showing
     * reports the last scrolled value unless the user scrolls again.
     */
    private int selectedValue = -1;
    private TextView titleView;

    public interface OnPickListener {
        void onPicked(NumberPicker picker, int newVal);
    }

    public PickerPopup(Activity activity, OnPickListener listener, String title) {
        decorView = activity.getWindow().getDecorView();
        inflater = LayoutInflater.from(activity);
        popupView = inflater.inflate(R.layout.picker_popup, null);
        okView = popupView.findViewById(R.id.popup_ok);
        shadowView = popupView.findViewById(R.id.popup_shadow);
        contentView = popupView.findViewById(R.id.popup_content);
        okView.setOnClickListener(this);
        shadowView.setOnClickListener(this);
        picker = (NumberPicker) popupView.findViewById(R.id.number_picker);
        this.listener = listener;
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int valueChange) {
                // Only the new value is kept; the old one is ignored.
                selectedValue = valueChange;
            }
        });
        titleView = (TextView) popupView.findViewById(R.id.tv_title);
        titleView.setText(title);
    }

    /**
     * GONE comes first, so show()'s visibility check passes after removal.
     */
    private void removePopup() {
        this.popupView.setVisibility(View.GONE);
        ((ViewGroup) decorView).removeView(popupView);
    }

    public boolean isShowing() {
        return this.popupView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        long id = v.getId();
        if (id == okView.getId()) {
            if (listener != null) {
                // Confirming without scrolling falls back to the picker's current value, for
                // example one set through getPicker().setValue.
                if (selectedValue < 0) {
                    selectedValue = picker.getValue();
                }
                listener.onPicked(picker, selectedValue);
            }
            dismiss();
        } else if (id == shadowView.getId()) {
            dismiss();
        }
    }

    public void show() {
        // An attached popup, visible or not, or one still animating is not added again.
        if (animating || this.popupView.getVisibility() != View.GONE) {
            return;
        }
        final View popup = this.popupView;
        popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!animating && PickerPopup.this.popupView.getVisibility() == View.VISIBLE) {
                    dismiss();
                }
            }
        });
        final View content = this.contentView;
        // INVISIBLE keeps the popup undrawn while the 50 ms delay lets it be laid out, so
        // content.getHeight() is read after measuring.
        popup.setVisibility(View.INVISIBLE);
        ((ViewGroup) this.decorView).addView(this.popupView);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slides up from one content height below to 0 over 200 ms; the popup becomes
                // VISIBLE as the slide begins.
                ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationY", new float[]{(float) content.getHeight(), 0.0f});
                animator.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                        popup.setVisibility(View.VISIBLE);

                    }

                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                animator.setDuration(200);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(new Animator[]{animator});
                animatorSet.start();
            }
        }, 50);
    }

    public void dismiss() {
        if (this.popupView.getVisibility() == View.GONE) {
            return;
        }
        final View content = this.contentView;
        // Slides down by the content height; the popup is removed only when that slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationY", new float[]{0.0f, (float) content.getHeight()});
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                PickerPopup.this.animating = true;
            }

            public void onAnimationEnd(Animator animation) {
                PickerPopup.this.animating = false;
                PickerPopup.this.removePopup();
            }
        });
        animator.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animator});
        animatorSet.start();
    }

    public NumberPicker getPicker() {
        return this.picker;
    }
}

/*
 * Slides a number picker panel up over the current activity by adding it straight to the window's
 * decor view, then slides it back down before removing it. The popup's visibility holds its state:
 * GONE while detached, INVISIBLE between addView and the start of the slide-in, and VISIBLE from
 * then until removal. The animating flag blocks a new show() during either animation. Confirming
 * calls the listener and posts the shared PickerResult on the bus; tapping the shadow or the
 * popup's background only dismisses.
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

public class NumberPickerPopup implements View.OnClickListener {
    private View decorView;
    private LayoutInflater inflater;
    private View okView;
    private View popupView;
    private View shadowView;
    private TextView titleView;
    private View contentView;
    private NumberPicker picker;
    private final OnValueConfirmListener listener;
    /**
     * One PickerResult is created in the constructor and reused, so each confirm posts the same
     * object with its selectedValue overwritten.
     */
    private PickerResult result;
    private boolean animating = false;

    public NumberPickerPopup(Activity activity, OnValueConfirmListener listener) {
        decorView = activity.getWindow().getDecorView();
        inflater = LayoutInflater.from(activity);
        popupView = inflater.inflate(R.layout.number_picker_popup, null);
        titleView = (TextView) popupView.findViewById(R.id.picker_title);
        okView = popupView.findViewById(R.id.popup_ok);
        shadowView = popupView.findViewById(R.id.popup_shadow);
        contentView = popupView.findViewById(R.id.popup_content);
        okView.setOnClickListener(this);
        shadowView.setOnClickListener(this);
        picker = (NumberPicker) popupView.findViewById(R.id.number_picker);
        this.listener = listener;
        // startValue stays -1 until setStartValue is called.
        this.result = new PickerResult(-1);
    }

    public void setValues(String[] values) {
        picker.setDisplayedValues(values);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMinValue(int min) {
        picker.setMinValue(min);
    }

    public void setMaxValue(int max) {
        picker.setMaxValue(max);
    }

    public void setValue(int value) {
        picker.setValue(value);
    }

    public void setWrapSelector(boolean wrap) {
        picker.setWrapSelectorWheel(wrap);
    }

    public void setStartValue(int start) {
        this.result.startValue = start;
    }

    /**
     * Setting GONE before removing lets show() pass its visibility check again later.
     */
    private void removePopup() {
        this.popupView.setVisibility(View.GONE);
        ((ViewGroup) decorView).removeView(popupView);
    }

    public boolean isShowing() {
        // Returns false during the short INVISIBLE phase before the slide-in starts.
        return this.popupView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        long id = v.getId();
        if (id == okView.getId()) {
            if (listener != null) {
                picker.clearFocus();
                listener.onValueConfirmed(picker, picker.getValue());
            }
            // The posted result carries both the start value from setStartValue and the value just
            // confirmed.
            if (this.result != null) {
                this.result.selectedValue = picker.getValue();
                BusHolder.getBus().post(result);
            }
            dismiss();
        } else if (id == shadowView.getId()) {
            dismiss();
        }
    }

    public void show() {
        // A popup that is already attached, visible or not, or still animating is not added twice.
        if (animating || this.popupView.getVisibility() != View.GONE) {
            return;
        }
        final View popup = this.popupView;
        popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps during the slide-in are ignored; a background tap dismisses only a fully
                // shown popup.
                if (!animating && NumberPickerPopup.this.popupView.getVisibility() == View.VISIBLE) {
                    dismiss();
                }
            }
        });
        final View content = this.contentView;
        // INVISIBLE lets the added view be laid out without being drawn. The 50 ms delay gives
        // that layout time, so content.getHeight() below is read after measuring.
        popup.setVisibility(View.INVISIBLE);
        ((ViewGroup) this.decorView).addView(this.popupView);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The panel starts one content height below its place and rises to 0 in 200 ms;
                // for a 600 px panel, translationY goes from 600 to 0.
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
        // The reverse slide runs from 0 down to the content height. The view is detached only when
        // it ends, so isShowing() stays true while it slides out.
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationY", new float[]{0.0f, (float) content.getHeight()});
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                NumberPickerPopup.this.animating = true;
            }

            public void onAnimationEnd(Animator animation) {
                NumberPickerPopup.this.animating = false;
                NumberPickerPopup.this.removePopup();
            }
        });
        animator.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animator});
        animatorSet.start();
    }

    public interface OnValueConfirmListener {
        void onValueConfirmed(NumberPicker picker, int value);
    }

    /**
     * Bus payload from a confirm: the value set before showing and the value the user chose.
     */
    public static class PickerResult {
        public int startValue;
        public int selectedValue;

        public PickerResult(int start) {
            this.startValue = start;
        }
    }
}

/*
 * Animates a row's inner container, the view with id ll_child, opening or closing by driving its
 * layout height and its alpha. expand grows the container from a sliver to its measured natural
 * height while it stays invisible, then makes it visible and fades it in. swapViews fades and
 * collapses the old row's container, and when the collapse ends it puts the new row into the old
 * row's slot in the parent and opens it the same way. Target heights come from measuring with
 * UNSPECIFIED specs, so they are the content's unconstrained size.
 */
package ralviza;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.R;

public class ExpandAnimations {
    /**
     * The class lock covers only building and starting the animators; the animations themselves
     * run after this method returns.
     */
    public static synchronized void expand(final View view) {
        final View child = view.findViewById(R.id.ll_child);
        // Fails before any animation is built when the layout lacks the container.
        if (child == null) {
            throw new IllegalArgumentException("view not has child id ll_child, please add in layout like main_ui_quick.xml");
        }
        // Hidden but still taking layout space, so the height animation opens room before the fade
        // shows anything.
        child.setVisibility(View.INVISIBLE);
        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final int childHeight = child.getMeasuredHeight();

        // Percent steps 1 to 100 over 500 ms; each update sets the height to that share of
        // childHeight. With childHeight 200, value 50 gives fraction 0.5 and height 100, and the
        // first frame already gives 2 pixels, not 0.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator evaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                float fraction = value / 100f;
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.height = evaluator.evaluate(fraction, 0, childHeight);
                // Changing LayoutParams.height alone does not relayout; requestLayout applies the
                // new height each frame.
                child.requestLayout();

            }
        });


        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(child, "alpha", 0f, 1f);
        mObjectAnimator.setDuration(500L);
        mObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                child.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet set = new AnimatorSet();
        // Height growth runs first and the fade starts only when it ends, so the whole expand
        // takes about one second.
        set.play(valueAnimator).before(mObjectAnimator);
        set.start();
    }

    public static void swapViews(final ViewGroup group, final View view, final View newView) {
        final View child = view.findViewById(R.id.ll_child);
        if (child == null) {
            throw new IllegalArgumentException("view not has child id ll_child, please add in layout like main_ui_quick.xml");
        }

        // The incoming view is measured before it is attached, so its target height is known when
        // the show phase starts.
        newView.setVisibility(View.INVISIBLE);
        newView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int newHeight = newView.getMeasuredHeight();
        // Built here but started only from closeAnimator's end callback.
        final ValueAnimator showAnimator = ValueAnimator.ofInt(1, 100);
        showAnimator.setDuration(500);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator evaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                float fraction = value / 100f;
                View parent = newView;
                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                layoutParams.height = evaluator.evaluate(fraction, 0, newHeight);
                newView.requestLayout();

            }
        });


        final ObjectAnimator showAlphaAnimator = ObjectAnimator.ofFloat(newView, "alpha", 0f, 1f);
        showAlphaAnimator.setDuration(500L);
        showAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Measured fresh rather than read from its current size, so the collapse starts from the
        // content's natural height.
        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int childHeight = child.getMeasuredHeight();

        // Counts down 100 to 0 over 1000 ms, shrinking the old container to zero height.
        ValueAnimator closeAnimator = ValueAnimator.ofInt(100, 0);
        closeAnimator.setDuration(1000);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator evaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                float fraction = value / 100f;
                View parent = child;
                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                layoutParams.height = evaluator.evaluate(fraction, 0, childHeight);
                child.requestLayout();

            }
        });
        closeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // replace the collapsed view with the new one, then expand it
                int index = group.indexOfChild(view);
                // The index is read before removal so the new view lands in the old slot; addView
                // also gives it default layout params if it had none, which the show animator then
                // reads.
                group.removeView(view);
                group.addView(newView, index);
                AnimatorSet showAnimatorSet = new AnimatorSet();
                showAnimatorSet.play(showAnimator).before(showAlphaAnimator);
                showAnimatorSet.start();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(child, "alpha", 1f, 0f);
        mObjectAnimator.setDuration(1000L);
        mObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet set = new AnimatorSet();
        // after() makes the fade-out run first and the collapse start when it ends; together with
        // the show phase the swap takes about three seconds.
        set.play(closeAnimator).after(mObjectAnimator);
        set.start();
    }
}

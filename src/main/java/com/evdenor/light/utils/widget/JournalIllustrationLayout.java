/*
 * Hosts a scene of a chart, background art, clouds and an optional mood and fatigue display, all
 * inflated from one layout. setDisplayType picks which variant layouts fill the two stubs and
 * which animations start. playIdleAnimation later plays that variant's short idle animation. Chart
 * calls pass straight through to the inner JournalChartView, and setupValues feeds the mood and
 * fatigue views that only display type 3 looks up.
 */
package com.evdenor.light.utils.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ralviza.BodyState;

import com.evdenor.light.R;

public class JournalIllustrationLayout extends RelativeLayout {

    private JournalMoodView moodView;
    private JournalFatigueView fatigueView;
    private View rightCloud;
    private View leftCloud;
    private View illustrationView;
    private JournalChartView chartView;
    private ViewStub backgroundStub;
    private ViewStub uiStub;
    private ImageView backgroundImage;
    /**
     * Variant chosen by setDisplayType: 0, 1 and 2 show the chart with clouds, while 3 hides them
     * in favour of the mood and fatigue views.
     */
    private int displayType;
    /**
     * Set while a listener-tracked idle animation runs, so playIdleAnimation does not start
     * another on top of it. The bloom frame animation never touches it.
     */
    private boolean animating;
    private ObjectAnimator leftCloudAnimator;
    private ObjectAnimator rightCloudAnimator;

    public JournalIllustrationLayout(Context context) {
        this(context, null);
    }

    public JournalIllustrationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a root given, inflate attaches the layout to this view and returns this view, so
        // the lookups below search the whole hierarchy.
        illustrationView = inflate(context, R.layout.journal_ilustration, this);
        backgroundStub = (ViewStub) illustrationView.findViewById(R.id.journal_bg_viewstub);
        backgroundImage = (ImageView) illustrationView.findViewById(R.id.journal_background);
        chartView = (JournalChartView) illustrationView.findViewById(R.id.journal_chart);
        rightCloud = illustrationView.findViewById(R.id.journal_right_cloud);
        leftCloud = illustrationView.findViewById(R.id.journal_left_cloud);
        uiStub = (ViewStub) findViewById(R.id.journal_ui_viewstub);
    }

    /**
     * A ViewStub can be inflated only once, so this works only on the first call. Types outside 0
     * to 3 inflate nothing.
     */
    private void inflateDisplayType(ViewStub backgroundStub, ViewStub uiStub, int displayType) {
        Context context = getContext();
        if (displayType == 0) {

            uiStub.setLayoutResource(R.layout.journal_ui_common);
            uiStub.inflate();
            backgroundStub.setLayoutResource(R.layout.journal_bg_common);
            backgroundStub.inflate();

            backgroundImage.setImageResource(R.drawable.journal_chart_common);
            // Unit string appended to every chart label; type 2 sets none.
            chartView.setValueUnit(context.getString(R.string.ui_home_sub_huxi_unit));

            startCloudAnimation();

        } else if (displayType == 1) {

            uiStub.setLayoutResource(R.layout.journal_ui_hr);
            uiStub.inflate();
            backgroundStub.setLayoutResource(R.layout.journal_bg_common);
            backgroundStub.inflate();

            backgroundImage.setImageResource(R.drawable.journal_chart_hr);
            chartView.setValueUnit(context.getString(R.string.ui_home_sub_xinlv_unit));

            startCloudAnimation();

        } else if (displayType == 2) {
            uiStub.setLayoutResource(R.layout.journal_ui_bp);
            uiStub.inflate();
            backgroundStub.setLayoutResource(R.layout.journal_bg_common);
            backgroundStub.inflate();

            backgroundImage.setImageResource(R.drawable.journal_chart_common);

            ImageView hotAirBalloon = (ImageView) findViewById(R.id.journal_hotair_balloon);
            // Given one value, the animator runs from the current translation to -40 and then back
            // and forth, making eleven 20-second passes in alternating directions.
            ObjectAnimator animator = ObjectAnimator.ofFloat(hotAirBalloon, "translationX", new float[]{-40f});
            animator.setRepeatCount(10);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setDuration(20000L);
            animator.start();

            startCloudAnimation();

        } else if (displayType == 3) {

            // This variant has no chart, so the chart, background image and clouds are hidden. The
            // hidden left cloud also turns startCloudAnimation into a no-op.
            backgroundImage.setVisibility(View.GONE);
            leftCloud.setVisibility(View.GONE);
            rightCloud.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);

            backgroundStub.setLayoutResource(R.layout.journal_bg_bs);
            backgroundStub.inflate();

            // Looked up after the background stub is inflated. setupValues relies on both fields,
            // and only this branch assigns them.
            moodView = (JournalMoodView) findViewById(R.id.journal_mood_view);
            moodView.setVisibility(View.VISIBLE);
            fatigueView = (JournalFatigueView) findViewById(R.id.journal_fatigue_view);

            uiStub.setLayoutResource(R.layout.journal_ui_bs);
            uiStub.inflate();
        }
    }

    private void startBloomAnimation() {
        ImageView bloomIv = (ImageView) findViewById(R.id.bloom_iv);
        // The frame animation has no listener, so it never sets animating, and every idle call for
        // type 0 starts it again.
        bloomIv.setImageDrawable(null);
        bloomIv.setImageDrawable(getResources().getDrawable(R.drawable.journal_bloom_flying));

        AnimationDrawable frameAnimation = (AnimationDrawable) bloomIv.getDrawable();
        frameAnimation.start();
    }

    private void startBrickAnimation() {
        // Only start and end matter: they hold animating true for the length of the animation.
        Animator.AnimatorListener adapter = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }
        };
        ImageView brickIv = (ImageView) findViewById(R.id.brick_iv);
        // Two quick hops of 20 px up and back within 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(brickIv, "translationY", new float[]{0, -20f, 0, -20f, 0});
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(adapter);
        animator.setDuration(500L);
        animator.start();
    }

    /**
     * Plays the variant's idle animation unless a tracked one is still running. It needs
     * setDisplayType first, because the target views come from the inflated stubs.
     */
    public void playIdleAnimation() {
        if (!animating) {
            if (displayType == 1) {
                startBrickAnimation();
            } else if (displayType == 2) {
                startWindmillAnimation();
            } else if (displayType == 0) {
                startBloomAnimation();
            } else if (displayType == 3) {
                startSharkfinAnimation();
            }
        }
    }

    /**
     * Slides the fin 150 px left, flips it about the y axis, slides it back and flips it again.
     * Each step takes 2 seconds, 8 seconds in all, and the set's listener spans the whole
     * sequence.
     */
    private void startSharkfinAnimation() {
        Animator.AnimatorListener adapter = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }
        };
        ImageView sharkfinIv = (ImageView) findViewById(R.id.sharkfin_iv);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(sharkfinIv, "translationX", new float[]{0, -150});
        animator1.setInterpolator(new DecelerateInterpolator());
        animator1.setDuration(2000L);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(sharkfinIv, "rotationY", new float[]{0f, -180f});
        animator2.setInterpolator(new DecelerateInterpolator());
        animator2.setDuration(2000L);

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(sharkfinIv, "translationX", new float[]{-150, 0});
        animator3.setInterpolator(new DecelerateInterpolator());
        animator3.setDuration(2000L);

        ObjectAnimator animator4 = ObjectAnimator.ofFloat(sharkfinIv, "rotationY", new float[]{-180f, 0f});
        animator4.setInterpolator(new DecelerateInterpolator());
        animator4.setDuration(2000L);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(adapter);
        animatorSet.playSequentially(animator1, animator2, animator3, animator4);
        animatorSet.start();
    }

    private void startWindmillAnimation() {
        Animator.AnimatorListener adapter = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }
        };
        ImageView fanIv = (ImageView) findViewById(R.id.journal_windmill_fan);
        // One full turn over 10 seconds, slowing toward the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(fanIv, "rotation", new float[]{0, 360f});
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(adapter);
        animator.setDuration(10000L);
        animator.start();
    }

    public void setDataRange(int xMin, int xMax, int yMin, int yMax) {
        chartView.setDataRange(xMin, xMax, yMin, yMax);
    }

    public void setTimeFrameCount(int count){
        chartView.setTimeFrameCount(count);
    }

    public void setData(SparseArray<Float> primary, SparseArray<Float> secondary) {
        chartView.setData(primary, secondary);
    }

    /**
     * Needs display type 3, the only branch that assigns fatigueView and moodView.
     */
    public void setupValues(BodyState bodyState) {
        if (bodyState.hasFatigues()) {
            fatigueView.setupValues(bodyState.getFatiguePercents());
        }
        if (bodyState.hasMoods()) {
            moodView.setupValues(bodyState.getMoods());
        }
    }

    /**
     * Call once, after construction and before playIdleAnimation or setupValues, since it inflates
     * the stubs those methods rely on.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;

        inflateDisplayType(backgroundStub, uiStub, this.displayType);
    }

    public void startCloudAnimation() {
        // Only the left cloud is checked, and type 3 hides both together. Each animator moves its
        // cloud from the current position to a fixed offset and back forever, with periods of 8
        // and 7 seconds.
        if (leftCloud.getVisibility() != View.GONE) {
            rightCloudAnimator = ObjectAnimator.ofFloat(rightCloud, "translationX", new float[]{-70f});
            rightCloudAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rightCloudAnimator.setRepeatMode(ObjectAnimator.REVERSE);

            leftCloudAnimator = ObjectAnimator.ofFloat(leftCloud, "translationX", new float[]{-50f});
            leftCloudAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            leftCloudAnimator.setRepeatMode(ObjectAnimator.REVERSE);

            leftCloudAnimator.setDuration(8000L);
            rightCloudAnimator.setDuration(7000L);

            leftCloudAnimator.start();
            rightCloudAnimator.start();
        }
    }

    /**
     * Does not cancel: lowering the repeat count from infinite to 1 ends the endless repetition.
     * Clearing the fields lets a later startCloudAnimation create new animators.
     */
    public void stopCloudAnimation() {
        if (leftCloudAnimator != null) {
            leftCloudAnimator.setRepeatCount(1);
            leftCloudAnimator = null;
        }
        if (rightCloudAnimator != null) {
            rightCloudAnimator.setRepeatCount(1);
            rightCloudAnimator = null;
        }
    }
}

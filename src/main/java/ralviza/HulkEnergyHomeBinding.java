/*
 * Binds an energy home screen layout to four inputs: title, energy, click handler and stats. Each
 * setter stores its value, sets one dirty bit (title 1, energy 2, handler 4, stats 8) and requests
 * a rebind, while invalidateAll sets bit 16. executeBindings takes and clears the bits under the
 * lock, then updates only the view groups whose own bit or bit 16 is set. The three listener
 * classes forward clicks from views to handler methods. inflate accepts only a root view tagged
 * for this layout.
 */
package ralviza;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.activity.HulkEnergyHomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.utils.widget.HulkLevelView;

public class HulkEnergyHomeBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView arrowView;
    private final LinearLayout containerBottom;
    private final LinearLayout containerTop;
    public final TextView energyText;
    public final ImageView iconView;
    public final HulkLevelView levelView;
    public final TextView rankText;
    public final TextView totalText;
    private final TextView strengthHintText;
    private final TextView walkHintText;
    private final TextView strengthStepText;
    private final TextView walkStepText;
    private final TextView strengthMaxText;
    private final TextView walkMaxText;
    private final TextView strengthGoalStepText;
    private final TextView walkGoalStepText;
    private final TextView strengthAdviceText;
    private final TextView walkAdviceText;
    private final TextView subtitleText;
    private final TextView streakText;
    private final TextView titleText;
    private final TextView dateLabelText;
    /**
     * Listener instances are created once and reused across rebinds; only their handler is
     * swapped.
     */
    private EnergyClickListener mEnergyClickListener;
    private DetailClickListener mDetailClickListener;
    private RuleClickListener mRuleClickListener;
    private HulkEnergyHomeActivity.EnergyClickHandler mHandler;
    private HulkEnergyHomeActivity.EnergyData mStats;
    private String mTitle;
    private int mEnergy;
    /**
     * Bit set of pending changes, guarded by this; zero means the views match the stored values.
     */
    private long mDirtyFlags;

    /**
     * Calls openLevels on the handler; it is attached to the level view.
     */
    public static class EnergyClickListener implements View.OnClickListener {
        private HulkEnergyHomeActivity.EnergyClickHandler value;

        /**
         * Returns null for a null handler, so the view receives no listener instead of one holding
         * null.
         */
        public EnergyClickListener setValue(HulkEnergyHomeActivity.EnergyClickHandler value) {
            this.value = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.openLevels(arg0);
        }
    }

    /**
     * Calls goBack on the handler; it is attached to the arrow view.
     */
    public static class DetailClickListener implements View.OnClickListener {
        private HulkEnergyHomeActivity.EnergyClickHandler value;

        public DetailClickListener setValue(HulkEnergyHomeActivity.EnergyClickHandler value) {
            this.value = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.goBack(arg0);
        }
    }

    /**
     * Calls openRules on the handler; it is attached to both the rank text and the bottom
     * container.
     */
    public static class RuleClickListener implements View.OnClickListener {
        private HulkEnergyHomeActivity.EnergyClickHandler value;

        public RuleClickListener setValue(HulkEnergyHomeActivity.EnergyClickHandler value) {
            this.value = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.openRules(arg0);
        }
    }

    static {
        // Both tables are null, so mapBindings has no included layouts and no id-only views, and
        // every view here comes from its tagged slot.
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * mapBindings returns 22 slots indexed by the layout's binding tags, and each view's tag is
     * cleared once it is captured. invalidateAll then replaces the initial -1 with just bit 16, so
     * the first executeBindings refreshes every group.
     */
    public HulkEnergyHomeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds);
        this.energyText = (TextView) bindings[11];
        this.energyText.setTag(null);
        this.totalText = (TextView) bindings[8];
        this.totalText.setTag(null);
        this.rankText = (TextView) bindings[2];
        this.rankText.setTag(null);
        this.levelView = (HulkLevelView) bindings[3];
        this.levelView.setTag(null);
        this.containerTop = (LinearLayout) bindings[0];
        this.containerTop.setTag(null);
        this.containerBottom = (LinearLayout) bindings[10];
        this.containerBottom.setTag(null);
        this.strengthHintText = (TextView) bindings[12];
        this.strengthHintText.setTag(null);
        this.walkHintText = (TextView) bindings[13];
        this.walkHintText.setTag(null);
        this.strengthStepText = (TextView) bindings[14];
        this.strengthStepText.setTag(null);
        this.walkStepText = (TextView) bindings[15];
        this.walkStepText.setTag(null);
        this.strengthMaxText = (TextView) bindings[16];
        this.strengthMaxText.setTag(null);
        this.walkMaxText = (TextView) bindings[17];
        this.walkMaxText.setTag(null);
        this.strengthGoalStepText = (TextView) bindings[18];
        this.strengthGoalStepText.setTag(null);
        this.walkGoalStepText = (TextView) bindings[19];
        this.walkGoalStepText.setTag(null);
        this.strengthAdviceText = (TextView) bindings[20];
        this.strengthAdviceText.setTag(null);
        this.walkAdviceText = (TextView) bindings[21];
        this.walkAdviceText.setTag(null);
        this.subtitleText = (TextView) bindings[4];
        this.subtitleText.setTag(null);
        this.streakText = (TextView) bindings[6];
        this.streakText.setTag(null);
        this.titleText = (TextView) bindings[7];
        this.titleText.setTag(null);
        this.dateLabelText = (TextView) bindings[9];
        this.dateLabelText.setTag(null);
        this.arrowView = (ImageView) bindings[1];
        this.arrowView.setTag(null);
        this.iconView = (ImageView) bindings[5];
        this.iconView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Bit 16 is part of every mask tested in executeBindings (17, 18, 20, 24), so it forces all
     * view groups to refresh.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            boolean z = this.mDirtyFlags != 0;
            return z;
        }
    }

    /**
     * The notifyPropertyChanged ids (13 here, and 16, 8 and 5 in the other setters) identify the
     * property to observers. The dirty bit is what steers executeBindings.
     */
    public void setTitle(String Title) {
        this.mTitle = Title;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    public void setEnergy(int Energy) {
        this.mEnergy = Energy;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    public void setHandler(HulkEnergyHomeActivity.EnergyClickHandler Handler) {
        this.mHandler = Handler;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public void setStats(HulkEnergyHomeActivity.EnergyData Stats) {
        this.mStats = Stats;
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are read and reset in one synchronized block. A setter that runs during this pass
        // therefore leaves its bit for the next pass instead of losing it.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String mTitle = this.mTitle;
        int mEnergy = this.mEnergy;
        HulkEnergyHomeActivity.EnergyClickHandler handler = this.mHandler;
        HulkEnergyHomeActivity.EnergyData mStats = this.mStats;
        int iconInt = 0;
        // Mask 18 means energy (2) or full refresh (16). getFromList maps the energy value to an
        // icon resource from USER_ICON_LIST.
        if ((dirtyFlags & 18) != 0) {
            iconInt = getFromList(UserModel.USER_ICON_LIST, mEnergy);
        }
        EnergyClickListener energyClickListener = null;
        DetailClickListener detailClickListener = null;
        RuleClickListener ruleClickListener = null;
        // Mask 20 means handler (4) or full refresh. With a null handler, all three listeners stay
        // null, so the views below have their click listeners cleared.
        if ((dirtyFlags & 20) != 0 && handler != null) {
            EnergyClickListener energyClickListenerObj;
            if (this.mEnergyClickListener == null) {
                energyClickListenerObj = new EnergyClickListener();
                this.mEnergyClickListener = energyClickListenerObj;
            } else {
                energyClickListenerObj = this.mEnergyClickListener;
            }
            energyClickListener = energyClickListenerObj.setValue(handler);
            DetailClickListener detailClickListenerObj;
            if (this.mDetailClickListener == null) {
                detailClickListenerObj = new DetailClickListener();
                this.mDetailClickListener = detailClickListenerObj;
            } else {
                detailClickListenerObj = this.mDetailClickListener;
            }
            detailClickListener = detailClickListenerObj.setValue(handler);
            RuleClickListener ruleClickListenerObj;
            if (this.mRuleClickListener == null) {
                ruleClickListenerObj = new RuleClickListener();
                this.mRuleClickListener = ruleClickListenerObj;
            } else {
                ruleClickListenerObj = this.mRuleClickListener;
            }
            ruleClickListener = ruleClickListenerObj.setValue(handler);
        }
        boolean statsCheckedIn = false;
        int statsLevel = 0;
        String statsSubtitle = null;
        String statsDateLabel = null;
        String streakString = null;
        String energyString = null;
        String strengthHintString = null;
        String strengthStepString = null;
        String strengthMaxString = null;
        String strengthGoalStepString = null;
        String strengthAdviceString = null;
        String walkHintString = null;
        String walkStepString = null;
        String walkMaxString = null;
        String walkGoalStepString = null;
        String walkAdviceString = null;
        // Mask 24 means stats (8) or full refresh. A null stats object, or null strength or walk
        // records, leave every number at 0, so those texts show "0" and the subtitle and date
        // label receive null.
        if ((dirtyFlags & 24) != 0) {
            HulkEnergy strengthStats = null;
            HulkEnergy walkStats = null;
            int statsStreak = 0;
            int statsEnergy = 0;
            if (mStats != null) {
                strengthStats = mStats.strengthStats;
                statsDateLabel = mStats.dateLabel;
                walkStats = mStats.walkStats;
                statsStreak = mStats.streak;
                statsEnergy = mStats.energy;
                statsCheckedIn = mStats.checkedIn;
                statsLevel = mStats.level;
                statsSubtitle = mStats.subtitle;
            }
            int strengthGoalStep = 0;
            int strengthMax = 0;
            int strengthHint = 0;
            int strengthStep = 0;
            int strengthAdvice = 0;
            // Each strength text gets one HulkEnergy field, e.g. the goal-step text shows
            // weekEnergy and the max text shows dayEnergy. The walk block below uses the same
            // field-to-text pairing.
            if (strengthStats != null) {
                strengthGoalStep = strengthStats.weekEnergy;
                strengthMax = strengthStats.dayEnergy;
                strengthHint = strengthStats.walkEnergy;
                strengthStep = strengthStats.intensityEnergy;
                strengthAdvice = strengthStats.signedEnergy;
            }
            int walkGoalStep = 0;
            int walkHint = 0;
            int walkStep = 0;
            int walkMax = 0;
            int walkAdvice = 0;
            if (walkStats != null) {
                walkGoalStep = walkStats.weekEnergy;
                walkHint = walkStats.walkEnergy;
                walkStep = walkStats.intensityEnergy;
                walkMax = walkStats.dayEnergy;
                walkAdvice = walkStats.signedEnergy;
            }
            streakString = String.valueOf(statsStreak);
            energyString = String.valueOf(statsEnergy);
            strengthGoalStepString = String.valueOf(strengthGoalStep);
            strengthMaxString = String.valueOf(strengthMax);
            strengthHintString = String.valueOf(strengthHint);
            strengthStepString = String.valueOf(strengthStep);
            strengthAdviceString = String.valueOf(strengthAdvice);
            walkGoalStepString = String.valueOf(walkGoalStep);
            walkHintString = String.valueOf(walkHint);
            walkStepString = String.valueOf(walkStep);
            walkMaxString = String.valueOf(walkMax);
            walkAdviceString = String.valueOf(walkAdvice);
        }
        if ((dirtyFlags & 24) != 0) {
            TextViewHelper.setTextIfChanged(this.energyText, energyString);
            // The streak value is written to both totalText and streakText. The level view
            // receives the check-in state and the level directly.
            TextViewHelper.setTextIfChanged(this.totalText, streakString);
            this.levelView.setHulkLevelUp(statsCheckedIn);
            this.levelView.setHulkLevelValue(statsLevel);
            TextViewHelper.setTextIfChanged(this.strengthHintText, strengthHintString);
            TextViewHelper.setTextIfChanged(this.walkHintText, walkHintString);
            TextViewHelper.setTextIfChanged(this.strengthStepText, strengthStepString);
            TextViewHelper.setTextIfChanged(this.walkStepText, walkStepString);
            TextViewHelper.setTextIfChanged(this.strengthMaxText, strengthMaxString);
            TextViewHelper.setTextIfChanged(this.walkMaxText, walkMaxString);
            TextViewHelper.setTextIfChanged(this.strengthGoalStepText, strengthGoalStepString);
            TextViewHelper.setTextIfChanged(this.walkGoalStepText, walkGoalStepString);
            TextViewHelper.setTextIfChanged(this.strengthAdviceText, strengthAdviceString);
            TextViewHelper.setTextIfChanged(this.walkAdviceText, walkAdviceString);
            TextViewHelper.setTextIfChanged(this.subtitleText, statsSubtitle);
            TextViewHelper.setTextIfChanged(this.streakText, streakString);
            TextViewHelper.setTextIfChanged(this.dateLabelText, statsDateLabel);
        }
        if ((dirtyFlags & 20) != 0) {
            // The rule listener serves two views, and the arrow gets the detail listener, which
            // calls goBack.
            this.rankText.setOnClickListener(ruleClickListener);
            this.levelView.setOnClickListener(energyClickListener);
            this.containerBottom.setOnClickListener(ruleClickListener);
            this.arrowView.setOnClickListener(detailClickListener);
        }
        // Mask 17 means title (1) or full refresh.
        if ((dirtyFlags & 17) != 0) {
            TextViewHelper.setTextIfChanged(this.titleText, mTitle);
        }
        if ((dirtyFlags & 18) != 0) {
            this.iconView.setImageResource(iconInt);
        }
    }

    /**
     * Only a root whose tag equals this layout's binding tag is accepted. Any other tag, including
     * null, throws with the tag in the message.
     */
    public static HulkEnergyHomeBinding inflate(View view, DataBindingComponent bindingComponent) {
        if ("layout/activity_hulk_energy_home_0".equals(view.getTag())) {
            return new HulkEnergyHomeBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}

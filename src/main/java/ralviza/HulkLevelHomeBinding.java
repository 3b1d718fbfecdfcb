/*
 * Binds the level home screen to a LevelHolder and a ClickHandler. setLevelData sets dirty bit 2,
 * setHandler sets bit 4 and invalidateAll sets bit 8, and a change on the observable levels field
 * sets bit 1 through onFieldChange. executeBindings takes a snapshot of these bits and clears
 * them. It recomputes the level text, rank texts, energy view values and arrow visibility when bit
 * 1, 2 or 8 is set (mask 11). It rebuilds the three click listeners when bit 4 or 8 is set (mask
 * 12). The listener objects are created on first need, reused afterwards, and each forwards clicks
 * to one handler method.
 */
package ralviza;

import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.HulkLevelHomeActivity;
import com.evdenor.light.utils.widget.HulkLevelEnergyView;

public class HulkLevelHomeBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final TextView levelAction;
    public final HulkLevelEnergyView energyView;
    public final ConstraintLayout levelLayout;
    public final TextView levelText;
    private final LinearLayout rootLayout;
    private final ImageView arrowImage;
    private final TextView titleText;
    private final TextView subtitleText;
    public final ImageView photoView;
    private HulkLevelHomeActivity.LevelHolder levelData;
    private HulkLevelHomeActivity.ClickHandler activityHandler;
    /**
     * Created on the first pass that has a non-null handler and reused afterwards. setActivity
     * only swaps in the handler.
     */
    private HulkLevelHomeBinding.ClickListenerOne clickListenerOne;
    private HulkLevelHomeBinding.ClickListenerTwo clickListenerTwo;
    private HulkLevelHomeBinding.ClickListenerThree clickListenerThree;
    /**
     * Bit 1 means the levels field changed, 2 means setLevelData, 4 means setHandler and 8 means
     * invalidateAll. It is set to -1 first, then to 8 by the constructor's invalidateAll.
     */
    private long dirtyFlags;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the level layout is looked up by id, into slot 8. Slots 0 to 7 are the views the
        // constructor casts and clears.
        sViewsWithIds.put(R.id.hulk_level_layout, 8);
    }

    public HulkLevelHomeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        this.dirtyFlags = -1L;
        // Nine slots, 0 to 8. The level layout in slot 8 is the one view whose tag is not cleared.
        Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.levelAction = (TextView) bindings[2];
        this.levelAction.setTag((Object) null);
        this.energyView = (HulkLevelEnergyView) bindings[6];
        this.energyView.setTag((Object) null);
        this.levelLayout = (ConstraintLayout) bindings[8];
        this.levelText = (TextView) bindings[3];
        this.levelText.setTag((Object) null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.arrowImage = (ImageView) bindings[4];
        this.arrowImage.setTag((Object) null);
        this.titleText = (TextView) bindings[5];
        this.titleText.setTag((Object) null);
        this.subtitleText = (TextView) bindings[7];
        this.subtitleText.setTag((Object) null);
        this.photoView = (ImageView) bindings[1];
        this.photoView.setTag((Object) null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    /**
     * Rejects a view whose tag is not this layout's tag string, including a null tag, by throwing
     * before construction.
     */
    public static HulkLevelHomeBinding bind(View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_hulk_level_home_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new HulkLevelHomeBinding(bindingComponent, view);
        }
    }

    /**
     * Replaces all bits with 8, which lies inside both mask 11 and mask 12. The next pass
     * therefore recomputes every text and rebinds all three listeners.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 8L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    /**
     * Bit 2 reaches only the mask-11 branch. There the new holder's levels field is passed to
     * updateRegistration under local id 0, which is the id onFieldChange listens for.
     */
    public void setLevelData(HulkLevelHomeActivity.LevelHolder LevelData) {
        this.levelData = LevelData;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(11);
        super.requestRebind();
    }

    /**
     * Bit 4 reaches only the mask-12 branch, so a handler change rebinds listeners without
     * recomputing any level text.
     */
    public void setHandler(HulkLevelHomeActivity.ClickHandler Handler) {
        this.activityHandler = Handler;
        synchronized (this) {
            this.dirtyFlags |= 4L;
        }

        this.notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeLevelData((ObservableField) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Only fieldId 0 sets bit 1 and returns true. Any other field id leaves the flags alone and
     * returns false.
     */
    private boolean onChangeLevelData(ObservableField<EnergyInfo> LevelDataEnergy, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.dirtyFlags |= 1L;
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        HulkLevelHomeBinding.ClickListenerThree levelDataE = null;
        HulkLevelHomeBinding.ClickListenerOne AndroidViewViewOnClickListenerTrueHandlerShowLevelsActivity = null;
        long dirtyFlags = 0L;
        HulkLevelHomeBinding.ClickListenerTwo AndroidViewViewOnClickListenerTrueHandlerGoBackActivity = null;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        String AppCompatTextViewLevelTextAndroidStringHulkLeveIHomeLevelInt = null;
        int levelTextTreeLevelTextViewVISIBLEInvisibleLevelTextAndroidStringHulkLeveIHomeLevelInt = 0;
        int levelTextTreeLevelTextEnergyInfoTargetExpEnergyInfoExp = 0;
        int levelTextTreeLevelText = 0;
        boolean activityHandlerEnergyInfoLevelFullIntLevel = false;
        int levelTextTreeLevelTextEnergyInfoLevel = 0;
        String energyViewHlevExNextLevelEnergyValidFalseHlevExCurrEnergyViewHlevExNextLevelEnergyInfoExp = null;
        HulkLevelHomeActivity.ClickHandler handler = this.activityHandler;
        HulkLevelHomeActivity.LevelHolder levelTextTreeLevelData = this.levelData;
        String levelNameAsStringAtLevel = null;
        // Mask 11 is bits 1, 2 and 8: a changed levels value, a new holder, or a full invalidate.
        if ((dirtyFlags & 11L) != 0L) {
            ObservableField<EnergyInfo> energyInfoExp1 = null;
            // A null holder, or a null levels field, leaves energyInfoExp null. Every derived
            // value then keeps its default: level 0, energy 0, target 0, no level-up, and false
            // for the energy view flag.
            if (levelTextTreeLevelData != null) {
                energyInfoExp1 = levelTextTreeLevelData.levels;
            }

            this.updateRegistration(0, energyInfoExp1);
            EnergyInfo energyInfoExp = null;
            if (energyInfoExp1 != null) {
                energyInfoExp = energyInfoExp1.get();
            }

            boolean levelUpReady = false;
            boolean levelFull = false;
            if (energyInfoExp != null) {
                levelUpReady = energyInfoExp.isLevelUpReady();
                // The result of isLevelNotFull is the value later passed to
                // setHlevExNextLevelEnergyValid.
                levelFull = energyInfoExp.isLevelNotFull();
                levelTextTreeLevelTextEnergyInfoLevel = energyInfoExp.level;
                levelTextTreeLevelTextEnergyInfoTargetExpEnergyInfoExp = energyInfoExp.energy;
                levelTextTreeLevelText = energyInfoExp.getNextLevelTarget();
            }

            if ((dirtyFlags & 11L) != 0L) {
                if (levelUpReady) {
                    dirtyFlags |= 32L;
                } else {
                    dirtyFlags |= 16L;
                }
            }

            activityHandlerEnergyInfoLevelFullIntLevel = levelFull;
            // the arrow is only shown while a level-up is ready
            levelTextTreeLevelTextViewVISIBLEInvisibleLevelTextAndroidStringHulkLeveIHomeLevelInt = levelUpReady ? 0 : 8;
            // The rank lookup and the formatted level string run even without an EnergyInfo. An
            // empty holder still shows the level string formatted with 0, and the rank is looked
            // up for level 0.
            HulkUtils.LevelRank rank = HulkUtils.getLevelRank(levelTextTreeLevelTextEnergyInfoLevel);
            AppCompatTextViewLevelTextAndroidStringHulkLeveIHomeLevelInt = this.levelText.getResources().getString(R.string.hulk_level_home_level, Integer.valueOf(levelTextTreeLevelTextEnergyInfoLevel));
            // A null rank leaves the title and subtitle strings null, and they are still passed to
            // their text views below.
            if (rank != null) {
                levelNameAsStringAtLevel = rank.getTitle();
                energyViewHlevExNextLevelEnergyValidFalseHlevExCurrEnergyViewHlevExNextLevelEnergyInfoExp = rank.getPrivilegeText();
            }
        }

        // Mask 12 is bits 4 and 8. With a null handler the three listener locals stay null, so the
        // next block clears the click listeners on levelAction, arrowImage and photoView.
        if ((dirtyFlags & 12L) != 0L && handler != null) {
            if (this.clickListenerOne == null) {
                this.clickListenerOne = new HulkLevelHomeBinding.ClickListenerOne();
            }

            AndroidViewViewOnClickListenerTrueHandlerShowLevelsActivity = this.clickListenerOne.setActivity(handler);
            if (this.clickListenerTwo == null) {
                this.clickListenerTwo = new HulkLevelHomeBinding.ClickListenerTwo();
            }

            AndroidViewViewOnClickListenerTrueHandlerGoBackActivity = this.clickListenerTwo.setActivity(handler);
            if (this.clickListenerThree == null) {
                this.clickListenerThree = new HulkLevelHomeBinding.ClickListenerThree();
            }

            levelDataE = this.clickListenerThree.setActivity(handler);
        }

        if ((dirtyFlags & 12L) != 0L) {
            // levelAction leads to openRule, arrowImage to showLevels, and photoView to goBack,
            // each through one of the reused listener objects.
            this.levelAction.setOnClickListener(levelDataE);
            this.arrowImage.setOnClickListener(AndroidViewViewOnClickListenerTrueHandlerShowLevelsActivity);
            this.photoView.setOnClickListener(AndroidViewViewOnClickListenerTrueHandlerGoBackActivity);
        }

        // Runs only after every value above is computed, and is skipped when only the handler
        // changed.
        if ((dirtyFlags & 11L) != 0L) {
            this.energyView.setHlevExCurr(levelTextTreeLevelTextEnergyInfoTargetExpEnergyInfoExp);
            this.energyView.setHlevExNextLevel(levelTextTreeLevelText);
            this.energyView.setHlevExNextLevelEnergyValid(activityHandlerEnergyInfoLevelFullIntLevel);
            TextViewHelper.setTextIfChanged(this.levelText, AppCompatTextViewLevelTextAndroidStringHulkLeveIHomeLevelInt);
            this.arrowImage.setVisibility(levelTextTreeLevelTextViewVISIBLEInvisibleLevelTextAndroidStringHulkLeveIHomeLevelInt);
            TextViewHelper.setTextIfChanged(this.titleText, levelNameAsStringAtLevel);
            TextViewHelper.setTextIfChanged(this.subtitleText, energyViewHlevExNextLevelEnergyValidFalseHlevExCurrEnergyViewHlevExNextLevelEnergyInfoExp);
        }

    }

    /**
     * Forwards clicks to openRule. setActivity returns null for a null handler, so a view given
     * its result ends up with no listener at all.
     */
    public static class ClickListenerThree implements View.OnClickListener {
        private HulkLevelHomeActivity.ClickHandler activity;

        public HulkLevelHomeBinding.ClickListenerThree setActivity(HulkLevelHomeActivity.ClickHandler value) {
            this.activity = value;
            return value == null ? null : this;
        }

        /**
         * Dereferences the stored handler directly. executeBindings attaches this listener only
         * after calling setActivity with a non-null handler.
         */
        @Override
        public void onClick(View view) {
            this.activity.openRule(view);
        }
    }

    /**
     * Forwards clicks to the handler's goBack and, like the other listeners, returns itself from
     * setActivity only for a non-null handler.
     */
    public static class ClickListenerTwo implements View.OnClickListener {
        private HulkLevelHomeActivity.ClickHandler activity;

        public HulkLevelHomeBinding.ClickListenerTwo setActivity(HulkLevelHomeActivity.ClickHandler value) {
            this.activity = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.activity.goBack(view);
        }
    }

    /**
     * Forwards clicks to showLevels, using the same setActivity rule as the other two listeners.
     */
    public static class ClickListenerOne implements View.OnClickListener {
        private HulkLevelHomeActivity.ClickHandler activity;

        public HulkLevelHomeBinding.ClickListenerOne setActivity(HulkLevelHomeActivity.ClickHandler value) {
            this.activity = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.activity.showLevels(view);
        }
    }
}

/*
 * Binds a level, an upgrade cost, an energy amount, a title and a click handler onto a seven-view
 * dialog. Each setter records its value, sets one dirty bit and requests a rebind. executeBindings
 * clears the bits under the lock and rewrites only the views tied to the set bits, with 0x20
 * forcing all of them. Level, cost and energy are formatted through string resources, the title is
 * shown as given, and two cached listeners send clicks from the upgrade button and the cost text
 * to the handler.
 */
package ralviza;

import android.view.View;

import com.evdenor.light.R;

public class DialogHulkLevelDetailBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.TextView energyText;
    private final android.widget.LinearLayout contentLayout;
    private final android.widget.ImageView upgradeButton;
    private final android.widget.TextView levelTitleText;
    private final android.widget.TextView titleText;
    private final android.widget.TextView upgradeCostText;
    public final android.widget.TextView levelText;
    // variables
    private int level;
    private int upgradeCost;
    private int energy;
    private String title;
    private HulkLevelDetailDialog.LevelDetailClickHandler clickHandler;
    // listeners
    private UpgradeClickListener upgradeListener;
    private DetailClickListener detailListener;

    public DialogHulkLevelDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // There are seven slots: 0 is the root layout, 1 the upgrade button, 2 the level title, 3
        // the title, 4 the level text, 5 the energy text and 6 the upgrade cost text.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.energyText = (android.widget.TextView) bindings[5];
        this.energyText.setTag(null);
        this.levelText = (android.widget.TextView) bindings[4];
        this.levelText.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[0];
        this.contentLayout.setTag(null);
        this.upgradeButton = (android.widget.ImageView) bindings[1];
        this.upgradeButton.setTag(null);
        this.levelTitleText = (android.widget.TextView) bindings[2];
        this.levelTitleText.setTag(null);
        this.titleText = (android.widget.TextView) bindings[3];
        this.titleText.setTag(null);
        this.upgradeCostText = (android.widget.TextView) bindings[6];
        this.upgradeCostText.setTag(null);
        setRootTag(root);
        // The flags become 0x20, which appears in every mask used later (0x21, 0x22, 0x24, 0x28
        // and 0x30). The first pass therefore fills every view.
        invalidateAllBindings();
    }

    public void invalidateAllBindings() {
        synchronized (this) {
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x1 feeds two texts, levelText and levelTitleText.
     */
    public void setLevel(int Level) {
        this.level = Level;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    /**
     * Bit 0x2 controls only the upgrade cost text.
     */
    public void setUpgradeCost(int UpgradeCost) {
        this.upgradeCost = UpgradeCost;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setEnergy(int Energy) {
        this.energy = Energy;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setTitle(String Title) {
        this.title = Title;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    public void setClickHandler(HulkLevelDetailDialog.LevelDetailClickHandler ClickHandler) {
        this.clickHandler = ClickHandler;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable fields are tracked here, so no field change marks anything dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and cleared in one locked step. Bits set afterwards belong to the
        // next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        String energyTextValue = null;
        UpgradeClickListener clickHandlerUpgradeClickListener = null;
        String levelTextValue = null;
        DetailClickListener clickHandlerDetailClickListener = null;
        int level = this.level;
        int upgradeCost = this.upgradeCost;
        String levelTitleTextValue = null;
        int energy = this.energy;
        String title = this.title;
        String upgradeCostTextValue = null;
        HulkLevelDetailDialog.LevelDetailClickHandler clickHandler = this.clickHandler;

        // Mask 0x21 combines the level bit with the invalidate bit.
        if ((dirtyFlags & 0x21L) != 0) {
            levelTextValue = levelText.getResources().getString(R.string.hulk_level_dialog_level, level);
            // The title shows the following level: with level 3, levelText is formatted with 3 and
            // levelTitleText with 4.
            levelTitleTextValue = levelTitleText.getResources().getString(R.string.hulk_level_dialog_title, level + 1);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            upgradeCostTextValue = upgradeCostText.getResources().getString(R.string.hulk_level_dialog_upgrade, upgradeCost);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            energyTextValue = energyText.getResources().getString(R.string.hulk_level_dialog_energy, energy);
        }
        // Mask 0x30 combines the handler bit with the invalidate bit. A null handler leaves both
        // listeners null, and both views are cleared below.
        if ((dirtyFlags & 0x30L) != 0) {

                if (clickHandler != null) {
                    // Both listeners wrap the same handler and are each created only once, then
                    // retargeted.
                    clickHandlerUpgradeClickListener = (((upgradeListener == null) ? (upgradeListener = new UpgradeClickListener()) : upgradeListener).setValue(clickHandler));
                    clickHandlerDetailClickListener = (((detailListener == null) ? (detailListener = new DetailClickListener()) : detailListener).setValue(clickHandler));
                }
        }
        if ((dirtyFlags & 0x24L) != 0) {
            TextViewHelper.setTextIfChanged(this.energyText, energyTextValue);
        }
        if ((dirtyFlags & 0x21L) != 0) {
            TextViewHelper.setTextIfChanged(this.levelText, levelTextValue);
            TextViewHelper.setTextIfChanged(this.levelTitleText, levelTitleTextValue);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            this.upgradeButton.setOnClickListener(clickHandlerUpgradeClickListener);
            // The cost text carries the detail listener itself, so tapping it calls onDetailClick.
            this.upgradeCostText.setOnClickListener(clickHandlerDetailClickListener);
        }
        // The title string is passed unchanged, with no resource formatting.
        if ((dirtyFlags & 0x28L) != 0) {
            TextViewHelper.setTextIfChanged(this.titleText, title);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            TextViewHelper.setTextIfChanged(this.upgradeCostText, upgradeCostTextValue);
        }
    }

    /**
     * This listener forwards a click on the cost text to the handler's onDetailClick.
     */
    public static class DetailClickListener implements android.view.View.OnClickListener{
        private HulkLevelDetailDialog.LevelDetailClickHandler value;
        public DetailClickListener setValue(HulkLevelDetailDialog.LevelDetailClickHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onDetailClick(arg0); 
        }
    }
    /**
     * This listener is attached to the upgrade button and sends its click to the handler's
     * onCloseClick.
     */
    public static class UpgradeClickListener implements android.view.View.OnClickListener{
        private HulkLevelDetailDialog.LevelDetailClickHandler value;
        public UpgradeClickListener setValue(HulkLevelDetailDialog.LevelDetailClickHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onCloseClick(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /* flag mapping
        flag 0 (0x1L): level
        flag 1 (0x2L): upgradeCost
        flag 2 (0x4L): energy
        flag 3 (0x8L): title
        flag 4 (0x10L): clickHandler
        flag 5 (0x20L): invalidate all
    flag mapping end*/
    public static DialogHulkLevelDetailBinding inflate(android.view.View view, DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag; any other tag, including null, throws.
        if (!"layout/dialog_hulk_level_detail_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogHulkLevelDetailBinding(bindingComponent, view);
    }
}

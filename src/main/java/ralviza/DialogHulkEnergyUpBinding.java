/*
 * Binds an energy result, a subtitle, an icon index and a click handler onto a twenty-slot dialog
 * layout. Each setter stores its value, sets its own dirty bit and requests a rebind.
 * executeBindings takes and clears the bits, then recomputes and writes only the view groups whose
 * bits were set; the bit 0x10 forces all of them. Four bonus rows are formatted and shown or
 * hidden from the energy fields, the icon comes from a list lookup, and three cached listeners
 * route confirm, close and share clicks to one handler.
 */
package ralviza;

import android.view.View;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;

public class DialogHulkEnergyUpBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the title_bg view is found by id. It fills slot 19 of the bindings array and becomes
     * rootView.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.title_bg, 19);
    }
    // views
    private final android.widget.LinearLayout containerLayout;
    private final android.widget.TextView plusText4;
    private final android.widget.LinearLayout plusLayout1;
    private final android.widget.TextView plusText1;
    private final android.widget.LinearLayout plusLayout2;
    private final android.widget.TextView plusText2;
    private final android.widget.LinearLayout plusLayout3;
    private final android.widget.TextView plusText3;
    private final android.widget.TextView confirmButton;
    private final android.widget.TextView closeButton;
    public final com.evdenor.light.utils.widget.HulkLevelView levelView;
    private final android.widget.ImageView shareButton;
    private final android.widget.TextView subtitleText;
    private final com.evdenor.light.utils.widget.HulkLevelProgressView progressView;
    private final android.widget.TextView currentExpText;
    private final android.widget.TextView nextLevelExpText;
    private final android.widget.TextView shareSuccessText;
    private final android.widget.LinearLayout plusLayout4;
    /**
     * rootView is held by id only, so unlike the bound views its tag is not cleared in the
     * constructor.
     */
    public final android.view.View rootView;
    public final android.widget.ImageView iconView;
    // variables
    private HulkEnergy data;
    /**
     * subtitle receives the string passed to setDescription, and energyValue receives the index
     * passed to setIconIndex.
     */
    private String subtitle;
    private int energyValue;
    private HulkEnergyUpDialog.EnergyClickHandler energyClickHandler;
    // listeners
    private ShareClickListener shareListener;
    private CloseClickListener closeListener;
    private ConfirmClickListener confirmListener;

    public DialogHulkEnergyUpBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // There are twenty slots: 0 is the container, 1 the icon, 2 share, 3 subtitle, 4 the level
        // view, 17 confirm, 18 close and 19 the id-only view.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.levelView = (com.evdenor.light.utils.widget.HulkLevelView) bindings[4];
        this.levelView.setTag(null);
        this.containerLayout = (android.widget.LinearLayout) bindings[0];
        this.containerLayout.setTag(null);
        this.plusText4 = (android.widget.TextView) bindings[10];
        this.plusText4.setTag(null);
        this.plusLayout1 = (android.widget.LinearLayout) bindings[11];
        this.plusLayout1.setTag(null);
        this.plusText1 = (android.widget.TextView) bindings[12];
        this.plusText1.setTag(null);
        this.plusLayout2 = (android.widget.LinearLayout) bindings[13];
        this.plusLayout2.setTag(null);
        this.plusText2 = (android.widget.TextView) bindings[14];
        this.plusText2.setTag(null);
        this.plusLayout3 = (android.widget.LinearLayout) bindings[15];
        this.plusLayout3.setTag(null);
        this.plusText3 = (android.widget.TextView) bindings[16];
        this.plusText3.setTag(null);
        this.confirmButton = (android.widget.TextView) bindings[17];
        this.confirmButton.setTag(null);
        this.closeButton = (android.widget.TextView) bindings[18];
        this.closeButton.setTag(null);
        this.shareButton = (android.widget.ImageView) bindings[2];
        this.shareButton.setTag(null);
        this.subtitleText = (android.widget.TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.progressView = (com.evdenor.light.utils.widget.HulkLevelProgressView) bindings[5];
        this.progressView.setTag(null);
        this.currentExpText = (android.widget.TextView) bindings[6];
        this.currentExpText.setTag(null);
        this.nextLevelExpText = (android.widget.TextView) bindings[7];
        this.nextLevelExpText.setTag(null);
        this.shareSuccessText = (android.widget.TextView) bindings[8];
        this.shareSuccessText.setTag(null);
        this.plusLayout4 = (android.widget.LinearLayout) bindings[9];
        this.plusLayout4.setTag(null);
        // This view gets no setTag(null), which matches how the other id-only view is mapped.
        this.rootView = (android.view.View) bindings[19];
        this.iconView = (android.widget.ImageView) bindings[1];
        this.iconView.setTag(null);
        setRootTag(root);
        // The flags become 0x10, which falls inside every mask in executeBindings (0x11, 0x12,
        // 0x14 and 0x18). The first pass therefore writes every view.
        invalidateAllBindings();
    }

    public void invalidateAllBindings() {
        synchronized (this) {
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit means a bind is still pending. The read is made under the same lock the
            // setters use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x1 drives every view derived from the energy data, through mask 0x11.
     */
    public void setData(HulkEnergy Data) {
        this.data = Data;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    /**
     * The value is stored in subtitle under bit 0x2. Only subtitleText depends on it, through mask
     * 0x12.
     */
    public void setDescription(String Description) {
        this.subtitle = Description;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    /**
     * The value is stored in energyValue under bit 0x4. Only the icon image depends on it, through
     * mask 0x14.
     */
    public void setIconIndex(int IconIndex) {
        this.energyValue = IconIndex;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    /**
     * Bit 0x8 only rebuilds and reattaches the three click listeners, through mask 0x18.
     */
    public void setClickHandler(HulkEnergyUpDialog.EnergyClickHandler ClickHandler) {
        this.energyClickHandler = ClickHandler;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and cleared together under the lock, so a setter called later in
        // this pass sets new bits and causes another pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        int dataFirstBonus = 0;
        boolean dataLevelUp = false;
        HulkEnergy data = this.data;
        int dataShareEnergy = 0;
        int dataSecondBonus = 0;
        int dataCurrentExp = 0;
        String description = this.subtitle;
        int dataFourthBonus = 0;
        int dataLevel = 0;
        int dataNextLevelExp = 0;
        int dataThirdBonus = 0;
        int iconIndex = this.energyValue;
        HulkEnergyUpDialog.EnergyClickHandler clickHandler = this.energyClickHandler;
        String plusText1Value = null;
        String plusText2Value = null;
        String plusText3Value = null;
        String plusText4Value = null;
        String shareSuccessTextValue = null;
        String currentExpTextValue = null;
        String nextLevelExpTextValue = null;
        int plusLayout1Visibility = 0;
        int plusLayout2Visibility = 0;
        int plusLayout3Visibility = 0;
        int plusLayout4Visibility = 0;
        int iconResource = 0;
        ShareClickListener clickHandlerShareClickListener = null;
        CloseClickListener clickHandlerCloseClickListener = null;
        ConfirmClickListener clickHandlerConfirmClickListener = null;

        if ((dirtyFlags & 0x11L) != 0) {
            // Null data leaves every value at 0 and levelUp false, so all four plus rows become
            // GONE. getLevel() is then never called.
            if (data != null) {
                // walkEnergy feeds row 1, intensityEnergy row 2, dayEnergy row 3 and weekEnergy
                // row 4.
                dataFirstBonus = data.walkEnergy;
                dataLevelUp = data.levelUp;
                // The share text is formatted from getLevel(), while levelView gets the level
                // field read below.
                dataShareEnergy = data.getLevel();
                dataSecondBonus = data.intensityEnergy;
                dataCurrentExp = data.energy;
                dataFourthBonus = data.weekEnergy;
                dataLevel = data.level;
                dataNextLevelExp = data.nextLevelTarget;
                dataThirdBonus = data.dayEnergy;
            }
            // All four bonuses use the same plus string; for example, a walkEnergy of 30 is filled
            // into it as 30. The two exp counts instead become plain decimal text through
            // String.valueOf.
            plusText1Value = plusText1.getResources().getString(R.string.hulk_check_in_plus, dataFirstBonus);
            shareSuccessTextValue = shareSuccessText.getResources().getString(R.string.hulk_share_energy_succ, dataShareEnergy);
            plusText2Value = plusText2.getResources().getString(R.string.hulk_check_in_plus, dataSecondBonus);
            currentExpTextValue = String.valueOf(dataCurrentExp);
            plusText4Value = plusText4.getResources().getString(R.string.hulk_check_in_plus, dataFourthBonus);
            nextLevelExpTextValue = String.valueOf(dataNextLevelExp);
            plusText3Value = plusText3.getResources().getString(R.string.hulk_check_in_plus, dataThirdBonus);
            if((dirtyFlags & 0x11L) != 0) {
                dirtyFlags |= (dataFirstBonus == 0) ? 0x400L : 0x200L;
            }
            if((dirtyFlags & 0x11L) != 0) {
                dirtyFlags |= (dataSecondBonus == 0) ? 0x100L : 0x80L;
            }
            if((dirtyFlags & 0x11L) != 0) {
                dirtyFlags |= (dataFourthBonus == 0) ? 0x40L : 0x20L;
            }
            if((dirtyFlags & 0x11L) != 0) {
                dirtyFlags |= (dataThirdBonus == 0) ? 0x1000L : 0x800L;
            }
            // a bonus line is hidden when its value is zero
            plusLayout2Visibility = (dataSecondBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            plusLayout1Visibility = (dataFirstBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            plusLayout3Visibility = (dataThirdBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            plusLayout4Visibility = (dataFourthBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
        }
        // The icon index picks a resource from UserModel.USER_ICON_LIST through getFromList. This
        // runs only for the icon bit or the invalidate bit.
        if ((dirtyFlags & 0x14L) != 0) {
                iconResource = getFromList(UserModel.USER_ICON_LIST, iconIndex);
        }
        // All three listeners share one handler and are built together. A null handler leaves all
        // three locals null, and the three buttons are then cleared below.
        if ((dirtyFlags & 0x18L) != 0) {

                if (clickHandler != null) {
                    clickHandlerShareClickListener = (((shareListener == null) ? (shareListener = new ShareClickListener()) : shareListener).setValue(clickHandler));
                    clickHandlerCloseClickListener = (((closeListener == null) ? (closeListener = new CloseClickListener()) : closeListener).setValue(clickHandler));
                    clickHandlerConfirmClickListener = (((confirmListener == null) ? (confirmListener = new ConfirmClickListener()) : confirmListener).setValue(clickHandler));
                }
        }
        // Rows 1 to 3 set their visibility next to their text. Row 4's text is set at the top of
        // this block and its visibility at the end, but both happen in the same pass.
        if ((dirtyFlags & 0x11L) != 0) {
            this.levelView.setHulkLevelUp(dataLevelUp);
            this.levelView.setHulkLevelValue(dataLevel);
            TextViewHelper.setTextIfChanged(this.plusText4, plusText4Value);
            this.plusLayout1.setVisibility(plusLayout1Visibility);
            TextViewHelper.setTextIfChanged(this.plusText1, plusText1Value);
            this.plusLayout2.setVisibility(plusLayout2Visibility);
            TextViewHelper.setTextIfChanged(this.plusText2, plusText2Value);
            this.plusLayout3.setVisibility(plusLayout3Visibility);
            TextViewHelper.setTextIfChanged(this.plusText3, plusText3Value);
            // The progress view receives the raw counts, not the strings shown in the two exp
            // texts.
            this.progressView.setHpvExCurr(dataCurrentExp);
            this.progressView.setHpvExNextLevel(dataNextLevelExp);
            TextViewHelper.setTextIfChanged(this.currentExpText, currentExpTextValue);
            TextViewHelper.setTextIfChanged(this.nextLevelExpText, nextLevelExpTextValue);
            TextViewHelper.setTextIfChanged(this.shareSuccessText, shareSuccessTextValue);
            this.plusLayout4.setVisibility(plusLayout4Visibility);
        }
        // Confirm calls onDismissClick, close calls onCloseClick and share calls onShareClick on
        // the same handler.
        if ((dirtyFlags & 0x18L) != 0) {
            this.confirmButton.setOnClickListener(clickHandlerConfirmClickListener);
            this.closeButton.setOnClickListener(clickHandlerCloseClickListener);
            this.shareButton.setOnClickListener(clickHandlerShareClickListener);
        }
        // The description is written exactly as stored, so a null subtitle is passed straight to
        // setTextIfChanged.
        if ((dirtyFlags & 0x12L) != 0) {
            TextViewHelper.setTextIfChanged(this.subtitleText, description);
        }
        // The resource is applied only in a pass that computed it, because both this check and the
        // lookup use mask 0x14.
        if ((dirtyFlags & 0x14L) != 0) {
            this.iconView.setImageResource(iconResource);
        }
    }

    /**
     * This listener sends a confirm-button click to the handler's onDismissClick. It is attached
     * only after setValue has received a non-null handler.
     */
    public static class ConfirmClickListener implements android.view.View.OnClickListener{
        private HulkEnergyUpDialog.EnergyClickHandler value;
        public ConfirmClickListener setValue(HulkEnergyUpDialog.EnergyClickHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onDismissClick(arg0); 
        }
    }
    /**
     * This listener sends a close-button click to the handler's onCloseClick, with the same
     * non-null rule as the other two listeners.
     */
    public static class CloseClickListener implements android.view.View.OnClickListener{
        private HulkEnergyUpDialog.EnergyClickHandler value;
        public CloseClickListener setValue(HulkEnergyUpDialog.EnergyClickHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onCloseClick(arg0); 
        }
    }
    /**
     * This listener sends a share-button click to the handler's onShareClick.
     */
    public static class ShareClickListener implements android.view.View.OnClickListener{
        private HulkEnergyUpDialog.EnergyClickHandler value;
        public ShareClickListener setValue(HulkEnergyUpDialog.EnergyClickHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onShareClick(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /* flag mapping
        flag 0 (0x1L): data
        flag 1 (0x2L): description
        flag 2 (0x4L): iconIndex
        flag 3 (0x8L): clickHandler
        flag 4 (0x10L): invalidate all
    flag mapping end*/
    public static DialogHulkEnergyUpBinding inflate(android.view.View view, DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag; anything else, including null, throws.
        if (!"layout/dialog_hulk_energy_up_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogHulkEnergyUpBinding(bindingComponent, view);
    }
}

/*
 * Binds a check-in result and a click handler onto a dialog layout of fifteen mapped views. Each
 * setter stores its value, sets a dirty bit under the object's lock and requests a rebind.
 * executeBindings later takes and clears those bits, derives strings and row visibilities from the
 * stored values, and writes only the views whose bits were set. The close button's listener is a
 * cached CheckInClickListener that forwards to the handler. inflate accepts only a root view
 * tagged for this layout.
 */
package ralviza;

import android.view.View;

import com.evdenor.light.R;

public class DialogHulkCheckInResultBinding extends ViewDataBinding {
    /**
     * No included layouts and no id-only views are passed to mapBindings, so every view here comes
     * from the bound slots.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final com.evdenor.light.utils.widget.HulkLevelView levelView;
    private final android.widget.LinearLayout contentLayout;
    private final android.widget.TextView successText;
    private final android.widget.TextView currentExpText;
    private final android.widget.TextView nextLevelExpText;
    private final android.widget.TextView daysText;
    private final android.widget.TextView moreDaysText;
    private final android.widget.ImageView closeButton;
    private final android.widget.LinearLayout bonusLayout1;
    private final android.widget.TextView bonusText1;
    private final android.widget.LinearLayout bonusLayout2;
    private final android.widget.TextView bonusText2;
    private final android.widget.LinearLayout bonusLayout3;
    private final android.widget.TextView bonusText3;
    private final com.evdenor.light.utils.widget.HulkLevelProgressView progressView;
    // variables
    private CheckInResult checkInResult;
    private HulkCheckInResultDialog.ClickHandler clickHandler;
    // listeners
    private CheckInClickListener checkInListener;

    public DialogHulkCheckInResultBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings fills a 15-slot array whose indices are fixed by the layout. For example,
        // slot 0 is the root LinearLayout, slot 8 the level view and slot 14 the close ImageView.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.levelView = (com.evdenor.light.utils.widget.HulkLevelView) bindings[8];
        // The tag of each bound view is cleared once the view is taken from the array.
        this.levelView.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[0];
        this.contentLayout.setTag(null);
        this.successText = (android.widget.TextView) bindings[1];
        this.successText.setTag(null);
        this.currentExpText = (android.widget.TextView) bindings[10];
        this.currentExpText.setTag(null);
        this.nextLevelExpText = (android.widget.TextView) bindings[11];
        this.nextLevelExpText.setTag(null);
        this.daysText = (android.widget.TextView) bindings[12];
        this.daysText.setTag(null);
        this.moreDaysText = (android.widget.TextView) bindings[13];
        this.moreDaysText.setTag(null);
        this.closeButton = (android.widget.ImageView) bindings[14];
        this.closeButton.setTag(null);
        this.bonusLayout1 = (android.widget.LinearLayout) bindings[2];
        this.bonusLayout1.setTag(null);
        this.bonusText1 = (android.widget.TextView) bindings[3];
        this.bonusText1.setTag(null);
        this.bonusLayout2 = (android.widget.LinearLayout) bindings[4];
        this.bonusLayout2.setTag(null);
        this.bonusText2 = (android.widget.TextView) bindings[5];
        this.bonusText2.setTag(null);
        this.bonusLayout3 = (android.widget.LinearLayout) bindings[6];
        this.bonusLayout3.setTag(null);
        this.bonusText3 = (android.widget.TextView) bindings[7];
        this.bonusText3.setTag(null);
        this.progressView = (com.evdenor.light.utils.widget.HulkLevelProgressView) bindings[9];
        this.progressView.setTag(null);
        setRootTag(root);
        // This replaces the all-ones initial flags with the single invalidate bit 0x4. Because 0x4
        // & 0x5 and 0x4 & 0x6 are both non-zero, the first executeBindings pass writes every view.
        invalidateAllBindings();
    }

    public void invalidateAllBindings() {
        synchronized (this) {
            // This assigns rather than ORs. The 0x4 bit alone falls inside both masks used in
            // executeBindings, so no other bit is needed to force a full pass.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the invalidate bit, means a bind is still pending. The read
            // takes the same lock that the setters and executeBindings use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setCheckInResult(CheckInResult CheckInResult) {
        // The field is written before the lock and the flag inside it. executeBindings clears the
        // flags before it reads the fields, so a value set during a pass leaves its bit set and is
        // rebound by the rebind requested here.
        this.checkInResult = CheckInResult;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Property id 15 is reported as changed before the rebind is scheduled.
        notifyPropertyChanged(15);
        super.requestRebind();
    }
    public void setClickHandler(HulkCheckInResultDialog.ClickHandler ClickHandler) {
        this.clickHandler = ClickHandler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable fields are tracked, so every field change is reported as not handled and
        // marks nothing dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are taken and cleared as one locked step. A setter that runs after this
            // point sets fresh bits and triggers its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        int successValue = 0;
        int level = 0;
        int nextLevelExp = 0;
        int currentExp = 0;
        int thirdBonus = 0;
        int moreDays = 0;
        int days = 0;
        int firstBonus = 0;
        boolean levelUp = false;
        int secondBonus = 0;
        CheckInResult checkInResult = this.checkInResult;
        HulkCheckInResultDialog.ClickHandler clickHandler = this.clickHandler;
        String successTextValue = null;
        String currentExpTextValue = null;
        String nextLevelExpTextValue = null;
        String daysTextValue = null;
        String moreDaysTextValue = null;
        String bonusText1Value = null;
        String bonusText2Value = null;
        String bonusText3Value = null;
        int bonusLayout1Visibility = 0;
        int bonusLayout2Visibility = 0;
        int bonusLayout3Visibility = 0;
        CheckInClickListener clickHandlerCheckInClickListener = null;

        // Mask 0x5 combines the checkInResult bit 0x1 with the invalidate bit 0x4. A handler-only
        // change (0x2) skips all of this work.
        if ((dirtyFlags & 0x5L) != 0) {
            // With a null result every number stays 0 and levelUp stays false. All three bonus
            // rows then become GONE, and the count texts show 0.
            if (checkInResult != null) {
                successValue = checkInResult.todaySignedEnergy;
                level = checkInResult.level;
                nextLevelExp = checkInResult.nextLevelTarget;
                currentExp = checkInResult.energy;
                thirdBonus = checkInResult.birthDayEnergy;
                moreDays = checkInResult.daysToNextCycle;
                days = checkInResult.signedContCount;
                firstBonus = checkInResult.signedDayEnergy;
                levelUp = checkInResult.levelUp;
                secondBonus = checkInResult.signedDayExtraEnergy;
            }
            // Each count is used as a format argument to a string resource, except the two exp
            // values, which become plain decimal text. For example, currentExp 120 becomes "120",
            // while days 5 is filled into the days string.
            successTextValue = successText.getResources().getString(R.string.hulk_check_in_succ, successValue);
            nextLevelExpTextValue = String.valueOf(nextLevelExp);
            currentExpTextValue = String.valueOf(currentExp);
            bonusText3Value = bonusText3.getResources().getString(R.string.hulk_check_in_plus, thirdBonus);
            moreDaysTextValue = moreDaysText.getResources().getString(R.string.hulk_check_in_more_days, moreDays);
            daysTextValue = daysText.getResources().getString(R.string.hulk_check_in_days, days);
            bonusText1Value = bonusText1.getResources().getString(R.string.hulk_check_in_plus, firstBonus);
            bonusText2Value = bonusText2.getResources().getString(R.string.hulk_check_in_plus, secondBonus);
            if((dirtyFlags & 0x5L) != 0) {
                dirtyFlags |= (thirdBonus) == (0)?0x40L:0x20L;
            }
            if((dirtyFlags & 0x5L) != 0) {
                dirtyFlags |= (firstBonus) == (0)?0x10L:0x8L;
            }
            if((dirtyFlags & 0x5L) != 0) {
                dirtyFlags |= (secondBonus) == (0)?0x100L:0x80L;
            }
            // a bonus line is hidden when its value is zero
            bonusLayout3Visibility = (thirdBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            bonusLayout2Visibility = (secondBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            bonusLayout1Visibility = (firstBonus == 0) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
        }
        // Mask 0x6 combines the clickHandler bit 0x2 with the invalidate bit 0x4. A result-only
        // change (0x1) leaves the listener alone.
        if ((dirtyFlags & 0x6L) != 0) {

                if (clickHandler != null) {
                    // The listener is created once and retargeted on later binds; setValue returns
                    // the listener itself for the non-null handler. When the handler is null this
                    // line is skipped, the local stays null, and the close button gets a null
                    // listener below.
                    clickHandlerCheckInClickListener = (((checkInListener == null) ? (checkInListener = new CheckInClickListener()) : checkInListener).setValue(clickHandler));
                }
        }
        // Writing is kept apart from computing, so a view is touched only when a bit it depends on
        // was set. The text views go through setTextIfChanged with the newly built strings.
        if ((dirtyFlags & 0x5L) != 0) {
            this.levelView.setHulkLevelUp(levelUp);
            this.levelView.setHulkLevelValue(level);
            TextViewHelper.setTextIfChanged(this.successText, successTextValue);
            TextViewHelper.setTextIfChanged(this.currentExpText, currentExpTextValue);
            TextViewHelper.setTextIfChanged(this.nextLevelExpText, nextLevelExpTextValue);
            TextViewHelper.setTextIfChanged(this.daysText, daysTextValue);
            TextViewHelper.setTextIfChanged(this.moreDaysText, moreDaysTextValue);
            this.bonusLayout1.setVisibility(bonusLayout1Visibility);
            TextViewHelper.setTextIfChanged(this.bonusText1, bonusText1Value);
            this.bonusLayout2.setVisibility(bonusLayout2Visibility);
            TextViewHelper.setTextIfChanged(this.bonusText2, bonusText2Value);
            this.bonusLayout3.setVisibility(bonusLayout3Visibility);
            TextViewHelper.setTextIfChanged(this.bonusText3, bonusText3Value);
            // The progress view receives the raw counts, for example currentExp 120 and
            // nextLevelExp 200, not the formatted strings.
            this.progressView.setHpvExCurr(currentExp);
            this.progressView.setHpvExNextLevel(nextLevelExp);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // Passing a null listener here removes any earlier click handling from the close
            // button.
            this.closeButton.setOnClickListener(clickHandlerCheckInClickListener);
        }
    }

    /**
     * This listener forwards a close-button click to the handler's onCloseClick. executeBindings
     * only calls setValue inside its null check, so the view only receives this listener with a
     * non-null target.
     */
    public static class CheckInClickListener implements android.view.View.OnClickListener{
        private HulkCheckInResultDialog.ClickHandler value;
        public CheckInClickListener setValue(HulkCheckInResultDialog.ClickHandler value) {
            this.value = value;
            // A null handler returns null, so the result can go straight to setOnClickListener to
            // clear the view's listener.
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
        flag 0 (0x1L): checkInResult
        flag 1 (0x2L): clickHandler
        flag 2 (0x4L): invalidate all
    flag mapping end*/
    public static DialogHulkCheckInResultBinding inflate(android.view.View view, DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag. Any other tag, including a null one, throws
        // before any binding is built.
        if (!"layout/dialog_hulk_check_in_result_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogHulkCheckInResultBinding(bindingComponent, view);
    }
}

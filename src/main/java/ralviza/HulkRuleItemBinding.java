/*
 * Copies six nullable strings for the hulk_rule_item layout into six text views: a left label and
 * value, a center and right value, a description and a footer. Each setter stores its string, sets
 * its own bit in mDirtyFlags and asks for a rebind. executeBindings then takes and clears the bits
 * and writes only the views whose masks match. Bit 0x40 is the full-refresh bit; invalidateAll
 * sets it in the constructor, and it is part of every mask, so the first pass writes all six
 * views. No fields are observed here, so onFieldChange always reports no change.
 */
package ralviza;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;

public class HulkRuleItemBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Two guidelines and the progress icon have ids but no expressions; they occupy slots 7 to
        // 9 and keep their tags.
        sViewsWithIds.put(R.id.guideline_33, 7);
        sViewsWithIds.put(R.id.guideline_66, 8);
        sViewsWithIds.put(R.id.progress_walk, 9);
    }
    // views
    @NonNull
    public final Guideline guidelineStart;
    @NonNull
    public final Guideline guidelineEnd;
    @NonNull
    private final ConstraintLayout root;
    @NonNull
    private final TextView descriptionView;
    @NonNull
    private final TextView centerView;
    @NonNull
    private final TextView rightView;
    @NonNull
    private final TextView leftLabelView;
    @NonNull
    private final TextView leftValueView;
    @NonNull
    public final ImageView progressIcon;
    @NonNull
    public final TextView footerView;
    // variables
    @Nullable
    private String leftLabel;
    @Nullable
    private String leftValue;
    @Nullable
    private String centerValue;
    @Nullable
    private String rightValue;
    @Nullable
    private String description;
    @Nullable
    private String footer;

    public HulkRuleItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Ten slots: 0 is the root, 1 to 6 are the bound text views, and 7 to 9 come from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.guidelineStart = (Guideline) bindings[7];
        this.guidelineEnd = (Guideline) bindings[8];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.descriptionView = (TextView) bindings[2];
        this.descriptionView.setTag(null);
        this.centerView = (TextView) bindings[3];
        this.centerView.setTag(null);
        this.rightView = (TextView) bindings[4];
        this.rightView.setTag(null);
        this.leftLabelView = (TextView) bindings[5];
        this.leftLabelView.setTag(null);
        this.leftValueView = (TextView) bindings[6];
        this.leftValueView.setTag(null);
        this.progressIcon = (ImageView) bindings[9];
        this.footerView = (TextView) bindings[1];
        this.footerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns the full-refresh bit, discarding any pending per-field bits, since 0x40
                // already covers every view.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Setters map to bits 0x1 leftLabel, 0x2 leftValue, 0x4 centerValue, 0x8 rightValue, 0x10
     * description and 0x20 footer; each passes its own property id to notifyPropertyChanged before
     * scheduling the rebind.
     */
    public void setLeftLabel(@Nullable String leftLabel) {
        this.leftLabel = leftLabel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    public void setLeftValue(@Nullable String leftValue) {
        this.leftValue = leftValue;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    public void setCenterValue(@Nullable String centerValue) {
        this.centerValue = centerValue;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    public void setRightValue(@Nullable String rightValue) {
        this.rightValue = rightValue;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    public void setDescription(@Nullable String description) {
        this.description = description;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setFooter(@Nullable String footer) {
        this.footer = footer;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock lets a setter that runs mid-pass mark its bit for
        // the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These locals hold the six fields as they are when the pass starts, whatever their names
        // suggest; for example, this one holds leftLabel.
        java.lang.String stringRuleHeightLeftLabel = this.leftLabel;
        java.lang.String valueLeftValue = this.leftValue;
        java.lang.String valueCenterValue = this.centerValue;
        java.lang.String stringTeamAutumnLeftValue = this.rightValue;
        java.lang.String description = this.description;
        java.lang.String stringTeamWinterPkHelpText = this.footer;
        // Each mask is one field bit plus 0x40; for example, setDescription alone leaves flags at
        // 0x10, so only this test passes and only the description view is written.
        if ((dirtyFlags & 0x50L) != 0) {
            TextViewHelper.setTextIfChanged(this.descriptionView, description);
        }
        if ((dirtyFlags & 0x44L) != 0) {
            TextViewHelper.setTextIfChanged(this.centerView, valueCenterValue);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            TextViewHelper.setTextIfChanged(this.rightView, stringTeamAutumnLeftValue);
        }
        if ((dirtyFlags & 0x41L) != 0) {
            TextViewHelper.setTextIfChanged(this.leftLabelView, stringRuleHeightLeftLabel);
        }
        if ((dirtyFlags & 0x42L) != 0) {
            TextViewHelper.setTextIfChanged(this.leftValueView, valueLeftValue);
        }
        // 0x60 is the footer bit 0x20 plus full refresh; the footer view sits in slot 1.
        if ((dirtyFlags & 0x60L) != 0) {
            TextViewHelper.setTextIfChanged(this.footerView, stringTeamWinterPkHelpText);
        }
    }
    /**
     * The all-ones initial value is replaced by 0x40 when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    public static HulkRuleItemBinding bind(@NonNull View view, DataBindingComponent bindingComponent) {
        // Only a view carrying this layout's tag is accepted; any other tag throws.
        if (!"layout/hulk_rule_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new HulkRuleItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): leftLabel
        flag 1 (0x2L): leftValue
        flag 2 (0x4L): centerValue
        flag 3 (0x8L): rightValue
        flag 4 (0x10L): description
        flag 5 (0x20L): footer
        flag 6 (0x40L): null
    flag mapping end*/
}

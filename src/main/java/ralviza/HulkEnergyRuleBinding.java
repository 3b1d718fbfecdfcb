/*
 * Binds a rules screen layout that includes four rule item sub-bindings, with a count value and a
 * click handler as inputs. This binding's own dirty bits are 16 for count, 32 for handler and 64
 * for full refresh. Bits 1 to 8 record changes reported by the four included items. invalidateAll,
 * hasPendingBindings and executeBindings each also act on all four item bindings, and the help
 * button forwards clicks to the handler's goBack.
 */
package ralviza;

import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.HulkEnergyRuleActivity;

public class HulkEnergyRuleBinding extends ViewDataBinding {
    public final TextView TextView01;
    public final TextView TextView04;
    public final Guideline guidelineQ1;
    public final Guideline guidelineQ2;
    public final Guideline guidelineQ3;
    public final ImageView helpButton;
    /**
     * Created once and reused; only its handler is replaced on each handler rebind.
     */
    private RuleClickListener mRuleClickListener;
    private HulkEnergyRuleActivity.RuleClickHandler mHandler;
    private int mCount;
    public final TextView textviewA1;
    public final TextView textviewQ1;
    public final TextView textviewQ2;
    public final TextView textviewQ3;
    private final LinearLayout rootLayout;
    private final LinearLayout ruleItemContainer;
    public final HulkRuleItemBinding ruleItemFour;
    public final HulkRuleItemBinding ruleItemOne;
    public final HulkRuleItemBinding ruleItemThree;
    public final HulkRuleItemBinding ruleItemTwo;
    private long mDirtyFlags;
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public static class RuleClickListener implements View.OnClickListener {
        private HulkEnergyRuleActivity.RuleClickHandler value;

        public RuleClickListener setValue(HulkEnergyRuleActivity.RuleClickHandler value) {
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

    static {
        // Slot 2, the item container, includes four copies of the rule item layout, whose bindings
        // land in slots 4 to 7. The id table places views that have ids but no binding tag in
        // slots 8 to 15, all within the 16 slots given to mapBindings.
        sIncludes = new IncludedLayouts(16);
        sIncludes.setIncludes(2, new String[]{"hulk_rule_item", "hulk_rule_item", "hulk_rule_item", "hulk_rule_item"}, new int[]{4, 5, 6, 7}, new int[]{R.layout.hulk_rule_item, R.layout.hulk_rule_item, R.layout.hulk_rule_item, R.layout.hulk_rule_item});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.hulk_total, 8);
        sViewsWithIds.put(R.id.guideline_q1, 9);
        sViewsWithIds.put(R.id.hulk_energy_q1, 10);
        sViewsWithIds.put(R.id.hulk_energy_a1, 11);
        sViewsWithIds.put(R.id.guideline_q2, 12);
        sViewsWithIds.put(R.id.hulk_energy_q2, 13);
        sViewsWithIds.put(R.id.guideline_q3, 14);
        sViewsWithIds.put(R.id.hulk_energy_q3, 15);
    }

    /**
     * The 4 passed to super is the count of observed local fields, matching the four item bindings
     * and cases 0 to 3 in onFieldChange. Only tag-mapped views get their tags cleared; views found
     * by id in slots 8 to 15 keep theirs.
     */
    public HulkEnergyRuleBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 4);
        this.mDirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds);
        this.TextView01 = (TextView) bindings[8];
        this.TextView04 = (TextView) bindings[3];
        this.TextView04.setTag(null);
        this.guidelineQ1 = (Guideline) bindings[9];
        this.guidelineQ2 = (Guideline) bindings[12];
        this.guidelineQ3 = (Guideline) bindings[14];
        this.helpButton = (ImageView) bindings[1];
        this.helpButton.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.ruleItemContainer = (LinearLayout) bindings[2];
        this.ruleItemContainer.setTag(null);
        this.ruleItemFour = (HulkRuleItemBinding) bindings[7];
        this.ruleItemOne = (HulkRuleItemBinding) bindings[4];
        this.ruleItemThree = (HulkRuleItemBinding) bindings[6];
        this.ruleItemTwo = (HulkRuleItemBinding) bindings[5];
        this.textviewA1 = (TextView) bindings[11];
        this.textviewQ1 = (TextView) bindings[10];
        this.textviewQ2 = (TextView) bindings[13];
        this.textviewQ3 = (TextView) bindings[15];
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Bit 64 is in both masks that executeBindings tests (80 and 96). Each item binding is
     * invalidated too, so a full refresh reaches them.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 64;
        }
        this.ruleItemOne.invalidateAll();
        this.ruleItemTwo.invalidateAll();
        this.ruleItemThree.invalidateAll();
        this.ruleItemFour.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if this binding has any bit set, or otherwise if any of the four items reports
        // pending work.
        boolean z = true;
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        if (!(this.ruleItemOne.hasPendingBindings() || this.ruleItemTwo.hasPendingBindings() || this.ruleItemThree.hasPendingBindings() || this.ruleItemFour.hasPendingBindings())) {
            z = false;
        }
        return z;
    }

    public void setCount(int Count) {
        this.mCount = Count;
        synchronized (this) {
            this.mDirtyFlags |= 16;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setHandler(HulkEnergyRuleActivity.RuleClickHandler Handler) {
        this.mHandler = Handler;
        synchronized (this) {
            this.mDirtyFlags |= 32;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId picks the item (0 to 3). Each handler marks bit 1, 2, 4 or 8 only for
        // fieldId 0 and returns false for other fields.
        switch (localFieldId) {
            case 0:
                return onChangeRuleItemOne((HulkRuleItemBinding) object, fieldId);
            case 1:
                return onChangeRuleItemTwo((HulkRuleItemBinding) object, fieldId);
            case 2:
                return onChangeRuleItemThree((HulkRuleItemBinding) object, fieldId);
            case 3:
                return onChangeRuleItemFour((HulkRuleItemBinding) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Bit 1 makes hasPendingBindings true, but no mask in executeBindings tests it; the item's own
     * bindings run on every pass anyway.
     */
    private boolean onChangeRuleItemOne(HulkRuleItemBinding RuleItemOne, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onChangeRuleItemTwo(HulkRuleItemBinding RuleItemTwo, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 2;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onChangeRuleItemThree(HulkRuleItemBinding RuleItemThree, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 4;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onChangeRuleItemFour(HulkRuleItemBinding RuleItemFour, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 8;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        int count = this.mCount;
        HulkEnergyRuleActivity.RuleClickHandler handler = this.mHandler;
        String countText = null;
        RuleClickListener ruleClickListener = null;
        // Mask 80 means count (16) or full refresh; e.g. a count of 3 puts "3" in TextView04.
        if ((dirtyFlags & 80) != 0) {
            countText = String.valueOf(count);
        }
        // Mask 96 means handler (32) or full refresh. A null handler leaves the listener null,
        // which clears the help button's click listener.
        if ((dirtyFlags & 96) != 0 && handler != null) {
            RuleClickListener ruleClickListenerObj;
            if (this.mRuleClickListener == null) {
                ruleClickListenerObj = new RuleClickListener();
                this.mRuleClickListener = ruleClickListenerObj;
            } else {
                ruleClickListenerObj = this.mRuleClickListener;
            }
            ruleClickListener = ruleClickListenerObj.setValue(handler);
        }
        if ((dirtyFlags & 80) != 0) {
            TextViewHelper.setTextIfChanged(this.TextView04, countText);
        }
        if ((dirtyFlags & 96) != 0) {
            this.helpButton.setOnClickListener(ruleClickListener);
        }
        // Item bindings are flushed on every pass, whether or not any bit was set, after this
        // binding's own views.
        this.ruleItemOne.executePendingBindings();
        this.ruleItemTwo.executePendingBindings();
        this.ruleItemThree.executePendingBindings();
        this.ruleItemFour.executePendingBindings();
    }

    /**
     * Accepts only a root tagged with this layout's binding tag; anything else throws with the tag
     * found.
     */
    public static HulkEnergyRuleBinding inflate(View view, DataBindingComponent bindingComponent) {
        if ("layout/activity_hulk_energy_rule_0".equals(view.getTag())) {
            return new HulkEnergyRuleBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}

/*
 * Fills the level rule screen's twenty-four text views from a list of LevelRank entries and wires
 * the help icon to a ClickHandler. setRuleList sets bit 1, setHandler sets bit 2 and invalidateAll
 * sets bit 4. executeBindings takes a snapshot of these bits and clears them. It rereads entries 0
 * to 11 when bit 1 or 4 is set (mask 5). It rebuilds the help icon's listener when bit 2 or 4 is
 * set (mask 6). Each entry supplies a title from getTitle and its description field, and which
 * view gets which string is fixed by index, not by view order.
 */
package ralviza;

import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.HulkLevelRuleActivity;

import java.util.ArrayList;

public class HulkLevelRuleBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts hulkRuleBindingsTable = null;
    /**
     * Seven views found by id go to slots 26 to 32. Slots 0 to 25 hold the root, the help icon and
     * the twenty-four bound text views.
     */
    private static final SparseIntArray viewIdsTable = new SparseIntArray();
    public final Guideline guidelineQ1;
    public final Guideline guidelineQ2;
    public final Guideline guidelineQ3;
    public final TextView hulkEnergyA1;
    public final TextView hulkEnergyQ1;
    public final TextView hulkEnergyQ2;
    public final TextView hulkEnergyQ3;
    public final ImageView helpIcon;
    private final LinearLayout rootLayout;
    private final TextView ruleText1;
    private final TextView ruleText2;
    private final TextView ruleText3;
    private final TextView ruleText4;
    private final TextView ruleText5;
    private final TextView ruleText6;
    private final TextView ruleText7;
    private final TextView ruleText8;
    private final TextView ruleText9;
    private final TextView ruleText10;
    private final TextView ruleTitle;
    private final TextView ruleText11;
    private final TextView ruleText12;
    private final TextView ruleText13;
    private final TextView ruleText14;
    private final TextView ruleText15;
    private final TextView ruleText16;
    private final TextView answerText1;
    private final TextView answerText2;
    private final TextView answerText3;
    private final TextView answerText4;
    private final TextView answerText5;
    private final TextView answerText6;
    private final TextView answerText7;
    /**
     * When non-null, the list must hold at least twelve entries, because executeBindings reads
     * indexes 0 to 11 without a size check. Individual entries may be null.
     */
    private ArrayList<HulkUtils.LevelRank> ruleList;
    private HulkLevelRuleActivity.ClickHandler handler;
    /**
     * Created on the first pass that has a non-null handler and reused afterwards.
     */
    private HulkLevelRuleBinding.RuleClickListener ruleClickListener;
    /**
     * Bit 1 means setRuleList, 2 means setHandler and 4 means invalidateAll. It is set to -1
     * first, then to 4 by the constructor's invalidateAll.
     */
    private long dirtyFlags;

    static {
        viewIdsTable.put(R.id.guideline_q1, 26);
        viewIdsTable.put(R.id.hulk_energy_q1, 27);
        viewIdsTable.put(R.id.hulk_energy_a1, 28);
        viewIdsTable.put(R.id.guideline_q2, 29);
        viewIdsTable.put(R.id.hulk_energy_q2, 30);
        viewIdsTable.put(R.id.guideline_q3, 31);
        viewIdsTable.put(R.id.hulk_energy_q3, 32);
    }

    public HulkLevelRuleBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.dirtyFlags = -1L;
        // 33 slots covers the highest index, 32, used by viewIdsTable.
        Object[] bindings = mapBindings(bindingComponent, root, 33, hulkRuleBindingsTable, viewIdsTable);
        // The guidelines and hulkEnergy views come from the id table and keep their tags. Only
        // views the binding writes to, plus the root, have their tags cleared.
        this.guidelineQ1 = (Guideline) bindings[26];
        this.guidelineQ2 = (Guideline) bindings[29];
        this.guidelineQ3 = (Guideline) bindings[31];
        this.hulkEnergyA1 = (TextView) bindings[28];
        this.hulkEnergyQ1 = (TextView) bindings[27];
        this.hulkEnergyQ2 = (TextView) bindings[30];
        this.hulkEnergyQ3 = (TextView) bindings[32];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.ruleText1 = (TextView) bindings[10];
        this.ruleText1.setTag((Object) null);
        this.ruleText2 = (TextView) bindings[11];
        this.ruleText2.setTag((Object) null);
        this.ruleText3 = (TextView) bindings[12];
        this.ruleText3.setTag((Object) null);
        this.ruleText4 = (TextView) bindings[13];
        this.ruleText4.setTag((Object) null);
        this.ruleText5 = (TextView) bindings[14];
        this.ruleText5.setTag((Object) null);
        this.ruleText6 = (TextView) bindings[15];
        this.ruleText6.setTag((Object) null);
        this.ruleText7 = (TextView) bindings[16];
        this.ruleText7.setTag((Object) null);
        this.ruleText8 = (TextView) bindings[17];
        this.ruleText8.setTag((Object) null);
        this.ruleText9 = (TextView) bindings[18];
        this.ruleText9.setTag((Object) null);
        this.ruleText10 = (TextView) bindings[19];
        this.ruleText10.setTag((Object) null);
        this.ruleTitle = (TextView) bindings[2];
        this.ruleTitle.setTag((Object) null);
        this.ruleText11 = (TextView) bindings[20];
        this.ruleText11.setTag((Object) null);
        this.ruleText12 = (TextView) bindings[21];
        this.ruleText12.setTag((Object) null);
        this.ruleText13 = (TextView) bindings[22];
        this.ruleText13.setTag((Object) null);
        this.ruleText14 = (TextView) bindings[23];
        this.ruleText14.setTag((Object) null);
        this.ruleText15 = (TextView) bindings[24];
        this.ruleText15.setTag((Object) null);
        this.ruleText16 = (TextView) bindings[25];
        this.ruleText16.setTag((Object) null);
        this.answerText1 = (TextView) bindings[3];
        this.answerText1.setTag((Object) null);
        this.answerText2 = (TextView) bindings[4];
        this.answerText2.setTag((Object) null);
        this.answerText3 = (TextView) bindings[5];
        this.answerText3.setTag((Object) null);
        this.answerText4 = (TextView) bindings[6];
        this.answerText4.setTag((Object) null);
        this.answerText5 = (TextView) bindings[7];
        this.answerText5.setTag((Object) null);
        this.answerText6 = (TextView) bindings[8];
        this.answerText6.setTag((Object) null);
        this.answerText7 = (TextView) bindings[9];
        this.answerText7.setTag((Object) null);
        this.helpIcon = (ImageView) bindings[1];
        this.helpIcon.setTag((Object) null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    /**
     * Throws before construction unless the view's tag equals this layout's tag string, so a null
     * tag also fails.
     */
    public static HulkLevelRuleBinding bind(View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_hulk_level_rule_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new HulkLevelRuleBinding(bindingComponent, view);
        }
    }

    /**
     * Sets bit 4, which lies in both mask 5 and mask 6, so one pass refreshes every text and the
     * help icon listener.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 4L;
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
     * Bit 1 reaches only the text branch, so the help icon listener is left as it is.
     */
    public void setRuleList(ArrayList<HulkUtils.LevelRank> RuleList) {
        this.ruleList = RuleList;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(12);
        super.requestRebind();
    }

    /**
     * Bit 2 reaches only the listener branch. A null handler clears the help icon's listener on
     * the next pass.
     */
    public void setHandler(HulkLevelRuleActivity.ClickHandler Handler) {
        this.handler = Handler;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        // Clearing inside the lock means a setter called during this pass sets its bit for the
        // following pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        ArrayList<HulkUtils.LevelRank> ruleList = this.ruleList;
        HulkLevelRuleActivity.ClickHandler handler = this.handler;
        HulkLevelRuleBinding.RuleClickListener activityGoBackView = null;
        String title0 = null;
        String title1 = null;
        String title2 = null;
        String title3 = null;
        String title4 = null;
        String title5 = null;
        String title6 = null;
        String title7 = null;
        String title8 = null;
        String title9 = null;
        String title10 = null;
        String title11 = null;
        String desc0 = null;
        String desc1 = null;
        String desc2 = null;
        String desc3 = null;
        String desc4 = null;
        String desc5 = null;
        String desc6 = null;
        String desc7 = null;
        String desc8 = null;
        String desc9 = null;
        String desc10 = null;
        String desc11 = null;
        // Mask 5 is bits 1 and 4. With a null list every title and description stays null, so all
        // twenty-four text views are given null.
        if ((dirtyFlags & 5L) != 0L) {
            HulkUtils.LevelRank rank0 = null;
            HulkUtils.LevelRank rank1 = null;
            HulkUtils.LevelRank rank2 = null;
            HulkUtils.LevelRank rank3 = null;
            HulkUtils.LevelRank rank4 = null;
            HulkUtils.LevelRank rank5 = null;
            HulkUtils.LevelRank rank6 = null;
            HulkUtils.LevelRank rank7 = null;
            HulkUtils.LevelRank rank8 = null;
            HulkUtils.LevelRank rank9 = null;
            HulkUtils.LevelRank rank10 = null;
            HulkUtils.LevelRank rank11 = null;
            // ArrayList.get throws IndexOutOfBoundsException if the list has fewer than twelve
            // entries. The order of these reads does not affect the result.
            if (ruleList != null) {
                rank9 = ruleList.get(9);
                rank8 = ruleList.get(8);
                rank7 = ruleList.get(7);
                rank11 = ruleList.get(11);
                rank10 = ruleList.get(10);
                rank6 = ruleList.get(6);
                rank5 = ruleList.get(5);
                rank4 = ruleList.get(4);
                rank3 = ruleList.get(3);
                rank2 = ruleList.get(2);
                rank1 = ruleList.get(1);
                rank0 = ruleList.get(0);
            }

            // A null entry leaves only its own title and description null, and the other entries
            // still fill their views.
            if (rank9 != null) {
                title9 = rank9.getTitle();
                desc9 = rank9.description;
            }

            if (rank8 != null) {
                title8 = rank8.getTitle();
                desc8 = rank8.description;
            }

            if (rank7 != null) {
                title7 = rank7.getTitle();
                desc7 = rank7.description;
            }

            if (rank11 != null) {
                desc11 = rank11.description;
                title11 = rank11.getTitle();
            }

            if (rank10 != null) {
                desc10 = rank10.description;
                title10 = rank10.getTitle();
            }

            if (rank6 != null) {
                title6 = rank6.getTitle();
                desc6 = rank6.description;
            }

            if (rank5 != null) {
                title5 = rank5.getTitle();
                desc5 = rank5.description;
            }

            if (rank4 != null) {
                title4 = rank4.getTitle();
                desc4 = rank4.description;
            }

            if (rank3 != null) {
                title3 = rank3.getTitle();
                desc3 = rank3.description;
            }

            if (rank2 != null) {
                title2 = rank2.getTitle();
                desc2 = rank2.description;
            }

            if (rank1 != null) {
                title1 = rank1.getTitle();
                desc1 = rank1.description;
            }

            if (rank0 != null) {
                title0 = rank0.getTitle();
                desc0 = rank0.description;
            }
        }

        // Mask 6 is bits 2 and 4. The listener is created only when a handler exists, and
        // setActivity returns that same reused instance.
        if ((dirtyFlags & 6L) != 0L && handler != null) {
            if (this.ruleClickListener == null) {
                this.ruleClickListener = new HulkLevelRuleBinding.RuleClickListener();
            }

            activityGoBackView = this.ruleClickListener.setActivity(handler);
        }

        // Descriptions 8 to 11 go to ruleText1 to ruleText4, and titles 0 to 5 to ruleText5 to
        // ruleText10. Description 0 goes to ruleTitle, and titles 6 to 11 to ruleText11 to
        // ruleText16. Descriptions 1 to 7 go to answerText1 to answerText7.
        if ((dirtyFlags & 5L) != 0L) {
            // For example, entry 3 supplies ruleText8 with its title and answerText3 with its
            // description. Entry 9 supplies ruleText14 with its title and ruleText2 with its
            // description.
            TextViewHelper.setTextIfChanged(this.ruleText1, desc8);
            TextViewHelper.setTextIfChanged(this.ruleText2, desc9);
            TextViewHelper.setTextIfChanged(this.ruleText3, desc10);
            TextViewHelper.setTextIfChanged(this.ruleText4, desc11);
            TextViewHelper.setTextIfChanged(this.ruleText5, title0);
            TextViewHelper.setTextIfChanged(this.ruleText6, title1);
            TextViewHelper.setTextIfChanged(this.ruleText7, title2);
            TextViewHelper.setTextIfChanged(this.ruleText8, title3);
            TextViewHelper.setTextIfChanged(this.ruleText9, title4);
            TextViewHelper.setTextIfChanged(this.ruleText10, title5);
            TextViewHelper.setTextIfChanged(this.ruleTitle, desc0);
            TextViewHelper.setTextIfChanged(this.ruleText11, title6);
            TextViewHelper.setTextIfChanged(this.ruleText12, title7);
            TextViewHelper.setTextIfChanged(this.ruleText13, title8);
            TextViewHelper.setTextIfChanged(this.ruleText14, title9);
            TextViewHelper.setTextIfChanged(this.ruleText15, title10);
            TextViewHelper.setTextIfChanged(this.ruleText16, title11);
            TextViewHelper.setTextIfChanged(this.answerText1, desc1);
            TextViewHelper.setTextIfChanged(this.answerText2, desc2);
            TextViewHelper.setTextIfChanged(this.answerText3, desc3);
            TextViewHelper.setTextIfChanged(this.answerText4, desc4);
            TextViewHelper.setTextIfChanged(this.answerText5, desc5);
            TextViewHelper.setTextIfChanged(this.answerText6, desc6);
            TextViewHelper.setTextIfChanged(this.answerText7, desc7);
        }

        // Without a handler, activityGoBackView is still null here, so the help icon's click
        // listener is removed.
        if ((dirtyFlags & 6L) != 0L) {
            this.helpIcon.setOnClickListener(activityGoBackView);
        }

    }

    /**
     * Forwards clicks to the handler's goBack. setActivity returns null for a null handler, and
     * executeBindings calls it only with a non-null handler.
     */
    public static class RuleClickListener implements View.OnClickListener {
        private HulkLevelRuleActivity.ClickHandler activity;

        public HulkLevelRuleBinding.RuleClickListener setActivity(HulkLevelRuleActivity.ClickHandler value) {
            this.activity = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.activity.goBack(view);
        }
    }
}

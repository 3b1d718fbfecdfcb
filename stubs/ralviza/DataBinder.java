// Stand-in for Android data binding's android.databinding.DataBindingUtil together with the
// DataBinderMapper its compiler generates for an app (neither is served): inflates or takes a
// data-bound layout and creates the binding class that the tag on the layout's root names.
package ralviza;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBinder {

    /** Inflates a data-bound layout and returns its binding. */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            // The layout's root is the first view the inflation added to parent.
            return bind(null, parent.getChildAt(startChildren), layoutId);
        }
        return bind(null, view, layoutId);
    }

    /** Sets a data-bound layout as the activity's content and returns its binding. */
    public static <T extends ViewDataBinding> T bindContent(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(null, content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    /** Creates the binding for an inflated layout root, which must carry the "layout/NAME_0" tag. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        final Object tag = root.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        switch (tag.toString()) {
            case "layout/activity_hulk_energy_home_0":
                return (T) HulkEnergyHomeBinding.inflate(root, bindingComponent);
            case "layout/activity_hulk_energy_rule_0":
                return (T) HulkEnergyRuleBinding.inflate(root, bindingComponent);
            case "layout/activity_hulk_info_detail_0":
                return (T) HulkInfoDetailBinding.bind(root, bindingComponent);
            case "layout/activity_hulk_level_home_0":
                return (T) HulkLevelHomeBinding.bind(root, bindingComponent);
            case "layout/activity_hulk_level_rule_0":
                return (T) HulkLevelRuleBinding.bind(root, bindingComponent);
            case "layout/activity_hulk_qa_and_knowledge_0":
                return (T) HulkQaKnowledgeBinding.inflate(root, bindingComponent);
            case "layout/dialog_hulk_check_in_result_0":
                return (T) DialogHulkCheckInResultBinding.inflate(root, bindingComponent);
            case "layout/dialog_hulk_energy_up_0":
                return (T) DialogHulkEnergyUpBinding.inflate(root, bindingComponent);
            case "layout/dialog_hulk_level_detail_0":
                return (T) DialogHulkLevelDetailBinding.inflate(root, bindingComponent);
            case "layout/dialog_hulk_level_up_0":
                return (T) DialogHulkLevelUpBinding.bind(root, bindingComponent);
            case "layout/dialog_hulk_share_0":
                return (T) DialogHulkShareBinding.bind(root, bindingComponent);
            case "layout/hulk_rule_item_0":
                return (T) HulkRuleItemBinding.bind(root, bindingComponent);
            default:
                throw new IllegalArgumentException("no binding for layout " + layoutId + " with tag " + tag);
        }
    }
}

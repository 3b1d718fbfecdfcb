/*
 * Sets list view heights by hand from measured item views. fitListViewHeight sets a full height
 * for a ListView. The other two methods add or subtract one group's child rows from the current
 * height of an ExpandableListView.
 */
package ralviza;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewSizeUtils {
	/**
	 * Sets the list height to all item heights plus dividers between them. For example, 3 items of
	 * 40 px with 2 px dividers give 124. With an empty adapter the height becomes zero.
	 */
	public static void fitListViewHeight(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter != null) {
			int counter = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, lv);
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height,
				// independent of the list's width.
				listItem.measure(0, 0);
				counter += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = lv.getLayoutParams();
			params.height = counter
					+ (lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1));

			// The cast requires the parent to supply MarginLayoutParams, otherwise it throws
			// ClassCastException; the margins are then zeroed.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
			mlp.setMargins(0, 0, 0, 0);

			lv.setLayoutParams(params);
		}
	}

	public static void increaseHeightForGroup(ExpandableListView lv, int groupPosition) {
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		if (adapter != null) {
			// Only the first child is built and measured, and its height is counted once per
			// child: 4 children with a 30 px first child add 120. Children of other heights are
			// therefore approximated.
			View listItem = adapter.getChildView(groupPosition, 0, true, null, lv);
			listItem.measure(0, 0);
			int counter = 0;
			for (int i = 0; i < adapter.getChildrenCount(groupPosition); i++) {
				counter += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = lv.getLayoutParams();
			// Adds to the current value, so height must already be an exact pixel size, such as
			// one set by fitListViewHeight.
			params.height = params.height + counter;

			lv.setLayoutParams(params);
		}
	}

	public static void decreaseHeightForGroup(ExpandableListView lv, int groupPosition) {
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		if (adapter != null) {
			View listItem = adapter.getChildView(groupPosition, 0, true, null, lv);
			listItem.measure(0, 0);
			int counter = 0;
			for (int i = 0; i < adapter.getChildrenCount(groupPosition); i++) {
				counter += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = lv.getLayoutParams();
			// Subtracts the same amount that increaseHeightForGroup adds, so a matching pair
			// restores the height if the child count and the first child's height are unchanged.
			params.height = params.height - counter;

			lv.setLayoutParams(params);
		}
	}
}

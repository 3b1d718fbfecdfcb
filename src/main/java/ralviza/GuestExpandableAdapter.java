/*
 * Adapter for the first of two expandable lists on the guest screen: it holds one group, the
 * default guest, whose single child is an edit form bound to that same guest. It also handles the
 * first list's group clicks, expands and collapses. A click marks the guest selected and collapses
 * an expanded group in both lists, while expand and collapse resize the first list through
 * ViewSizeUtils. The guestSelected flag decides whether the collapsed group row shows its
 * checkmark.
 */
package ralviza;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.GuestActivity;

import java.util.ArrayList;

public class GuestExpandableAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener {
	private GuestActivity activity;
	private ArrayList<GuestInfo> groups;
	private ExpandableListView firstListView;
	private ExpandableListView secondListView;
	private boolean guestSelected;

	public GuestExpandableAdapter(GuestActivity context,
			ExpandableListView firstListView, ExpandableListView secondListView) {
		this.activity = context;
		// Starts with exactly one group; the shown code adds no more, so getDefaultGroup and
		// position 0 return the same guest.
		this.groups = new ArrayList<GuestInfo>(1);
		this.groups.add(GuestInfoStore.createDefaultGuest());
		this.firstListView = firstListView;
		this.secondListView = secondListView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildGuest(groupPosition, childPosition);
	}

	public GuestInfo getChildGuest(int groupPosition, int childPosition) {
		// childPosition is ignored: the child is the group's own guest.
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean b, View convertView, ViewGroup viewGroup) {
		GuestEditViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.main_ui_guest_edit, null, false);
			// A holder is created once per inflated view and reused through the view tag.
			holder = new GuestEditViewHolder(activity, convertView, true);
			convertView.setTag(holder);
		} else {
			holder = (GuestEditViewHolder) convertView.getTag();
		}

		holder.bind(getChildGuest(groupPosition, childPosition));

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupGuest(groupPosition);
	}

	public GuestInfo getGroupGuest(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	public GuestInfo getDefaultGroup() {
		return groups.get(0);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpand,
			View convertView, ViewGroup viewGroup) {
		GuestGroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.main_ui_guest_group, null, false);
			holder = new GuestGroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GuestGroupHolder) convertView.getTag();
		}

		/*
		 * Show selector when current group is not expanded *and* guest is
		 * selected. Otherwise, hide selector.
		 */
		if (guestSelected && !firstListView.isGroupExpanded(groupPosition)) {
			holder.setSelectVisible(true);
		} else {
			holder.setSelectVisible(false);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids equal positions, which stay stable because the group list holds one fixed entry.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		guestSelected = true;

		// Only group 0 is checked, since this list holds one group.
		if(firstListView.isGroupExpanded(0)) {
			firstListView.collapseGroup(0);
		}

		if (secondListView.getExpandableListAdapter() != null) {
			GuestListAdapter adapter = (GuestListAdapter) secondListView
					.getExpandableListAdapter();
			final int groupCount = adapter.getGroupCount();
			// Collapses the first expanded group found in the second list and stops, then turns
			// off that adapter's selection so only the guest row counts as selected.
			for (int i = 0; i < groupCount; i++) {
				if (secondListView.isGroupExpanded(i)) {
					secondListView.collapseGroup(i);
					break;
				}
			}
			if (adapter.isSelectionEnabled()) {
				adapter.setSelectionEnabled(false);
			}
		}

		// Returning false lets the list carry out its default expand or collapse for the click.
		return false;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Shrinks the height for the collapsed group, then refits the whole list.
		ViewSizeUtils.decreaseHeightForGroup(firstListView, groupPosition);
		ViewSizeUtils.fitListViewHeight(firstListView);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Expanding the group also counts as selecting the guest.
		guestSelected = true;

		ViewSizeUtils.increaseHeightForGroup(firstListView, groupPosition);
		ViewSizeUtils.fitListViewHeight(firstListView);
	}

	public void setGuestSelected(boolean guestSelected) {
		this.guestSelected = guestSelected;
		// Redraws the rows so the checkmark in getGroupView follows the new value.
		notifyDataSetChanged();
	}

	public boolean isGuestSelected() {
		return guestSelected;
	}

	class GuestGroupHolder {
		private TextView nameView;
		private ImageView selectView;

		public GuestGroupHolder(View view) {
			this.nameView = (TextView) view.findViewById(R.id.tv_name);
			// The row always shows the fixed new-friend label, not a name taken from GuestInfo.
			this.nameView.setText(activity.getString(R.string.guest_new_friend));
			this.nameView.setTextColor(activity.getResources().getColor(R.color.font_common_black6));
			this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.common_text_s3));

			this.selectView = (ImageView) view.findViewById(R.id.iv_select);
			this.selectView.setImageResource(R.drawable.img_ok_32);
		}

		public void setSelectVisible(boolean visible) {
			this.selectView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}

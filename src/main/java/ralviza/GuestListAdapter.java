/*
 * Shows saved guests as an expandable list in which each guest is one group, and that group's
 * single child is a GuestEditViewHolder form for the same guest. The selected position is restored
 * at construction by matching a persisted guest index and is changed by group clicks. It decides
 * the icon on the group row: delete while that group is expanded, a tick while it is collapsed.
 * The group callbacks keep at most one group open and resize the list. They also collapse group 0
 * of settingList and switch its adapter's guest-selected flag.
 */
package ralviza;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.GuestActivity;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;

/**
 * 测量终端的 访客列表adapter
 */
public class GuestListAdapter extends BaseExpandableListAdapter implements 
ExpandableListView.OnGroupClickListener, 
ExpandableListView.OnGroupCollapseListener,
ExpandableListView.OnGroupExpandListener {

    /**
     * Stays -1 until a guest is matched or clicked; getSelectedGuest indexes the list with it
     * directly.
     */
    private int selectedIndex = -1;
    private ArrayList<GuestInfo> guests;
    private GuestActivity activity;
    private boolean hasSelection;
    private int savedIndex;
    
    private ExpandableListView groupList;
    private ExpandableListView settingList;

    public GuestListAdapter(GuestActivity activity, ArrayList<GuestInfo> guests, ExpandableListView groupList, ExpandableListView settingList) {
        super();
        this.activity = activity;
        this.guests = guests;
        // Matches on each guest's index field, not its list position; the first match wins, and
        // with no match nothing is selected.
        savedIndex =  LightProvider.getFcspInt("last_measure_guest_index");
        int size = guests.size();
        for(int i=0; i < size; i++) {
        	if(savedIndex == guests.get(i).index) {
        		 selectedIndex = i;
        		 hasSelection = true;
        		 break;
        	}
        }

        this.groupList = groupList;
        this.settingList = settingList;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGuest(groupPosition, childPosition);
    }

    /**
     * The child position is ignored because every group has exactly one child.
     */
    public GuestInfo getGuest(int groupPosition, int childPosition) {
        return guests.get(groupPosition);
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
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GuestEditViewHolder holder;
        // Rows are recycled through the view tag. The holder is built once per inflated view with
        // the name row hidden, and bind reloads it for whichever guest the row now shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.main_ui_guest_edit, null, false);
            holder = new GuestEditViewHolder(activity, convertView, false);
            convertView.setTag(holder);
        } else {
            holder = (GuestEditViewHolder) convertView.getTag();
        }
        holder.bind(getGuest(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGuest(groupPosition);
    }

    public GuestInfo getGuest(int groupPosition) {
        return guests.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return guests.size();
    }

    public GuestInfo getSelectedGuest() {
        return guests.get(selectedIndex);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.main_ui_guest_group, null, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.setName(getGuest(groupPosition).getUserName());
        // Only the selected group gets the icon, and only while selection is enabled; expanded
        // shows delete, collapsed shows the tick.
        if (hasSelection && selectedIndex == groupPosition) {
            if (groupList.isGroupExpanded(groupPosition)) {
                holder.setSelected(true, groupPosition);
            } else {
                holder.setSelected(false, groupPosition);
            }
        } else {
            holder.hideSelect();
        }
        return convertView;
    }

    class GroupViewHolder {

        private TextView nameView;
        private ImageView selectView;

        public GroupViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            selectView = (ImageView) view.findViewById(R.id.iv_select);
        }

        public void setName(String name) {
            nameView.setText(name);
        }

        /**
         * showDelete true swaps in the delete icon and arms a confirm dialog; false clears the
         * click handler, so the tick does nothing when tapped.
         */
        public void setSelected(boolean showDelete, final int position) {
            selectView.setVisibility(View.VISIBLE);
            if (showDelete) {
                selectView.setImageResource(R.drawable.img_del_32);
                selectView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setTitle(activity.getString(R.string.guest_delete_tip));
                        dialog.setConfirmButton(activity.getString(R.string.confirm), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The position captured when the row was drawn is removed from
                                // both the list and GuestInfoStore, so the two stay aligned.
                                guests.remove(position);
                                GuestInfoStore.remove(position);
                                
                                // When the last guest is removed, this list hides, and the setting
                                // list's group 0 opens with its guest flag set.
                                if (guests.isEmpty()) {
                                	groupList.setVisibility(View.GONE);
                                	GuestExpandableAdapter adapter = (GuestExpandableAdapter)settingList.getExpandableListAdapter();
                                	adapter.setGuestSelected(true);
                                	settingList.expandGroup(0);
                                } else {
                                	 // Delete only shows on the selected group, so the removed
                                	 // position is selectedIndex. Deleting index 2 of three
                                	 // selects index 1, while deleting index 0 keeps 0, which is
                                	 // now the former second guest. All groups are then collapsed.
                                	 if(selectedIndex != 0) {
                                		 selectedIndex--;
                                	 }
                                	 notifyDataSetChanged();
                                	 int count = getGroupCount(); 
                                	 for(int i=0; i < count; i++) {
                                		 if( groupList.isGroupExpanded(i) ) {
                                			 groupList.collapseGroup(i);
                                		 }
                                	 }
                                }
                                
                                dialog.dismiss();
                            }
                        });
                        dialog.setCancelButton(activity.getString(R.string.dialog_cancel), null);
                        dialog.show();
                    }
                });
            } else {
                selectView.setOnClickListener(null);
                selectView.setImageResource(R.drawable.img_ok_32);
            }
        }

        public void hideSelect() {
            selectView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the positions themselves, as returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false leaves expand and collapse to the ExpandableListView. The setting list's
        // group is closed and its guest flag cleared, so only one choice appears active.
        hasSelection = true;
        selectedIndex = groupPosition;

        if(settingList.isGroupExpanded(0)) {
            settingList.collapseGroup(0);
        }
        
        GuestExpandableAdapter adapter = (GuestExpandableAdapter)settingList.getExpandableListAdapter();
        if(adapter.isGuestSelected()) {
        	adapter.setGuestSelected(false);
        }
        return false;
    }
    
    @Override
    public void onGroupCollapse(int groupPosition) {
        ViewSizeUtils.decreaseHeightForGroup(groupList, groupPosition);
        ViewSizeUtils.fitListViewHeight(groupList);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        int count = getGroupCount();
        // Stops after the first other open group, since this callback keeps at most one group
        // expanded; the height is then grown for the new group.
        for (int i = 0; i < count; i++) {
            if (i == groupPosition) {
                continue;
            }
            if (groupList.isGroupExpanded(i)) {
            	groupList.collapseGroup(i);
                break;
            }
        }
        ViewSizeUtils.increaseHeightForGroup(groupList, groupPosition);
        ViewSizeUtils.fitListViewHeight(groupList);
    }

    /**
     * 设置访客列表的选择状态.
     */
    public void setSelectionEnabled(boolean enabled) {
        // Redraws the groups so the selection icon appears or hides at once.
        hasSelection = enabled;
        notifyDataSetChanged();
    }

    /**
     * 获取访客列表的选择状态.
     */
    public boolean isSelectionEnabled() {
        return hasSelection;
    }
}

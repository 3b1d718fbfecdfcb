/*
 * Backs a pinned-header expandable list whose groups are day keys from the caller's RecordGroup
 * list and whose children are that day's records, shown by their time of day. The list view given
 * to setListView refreshes its pinned header on each data change, and configureHeader fills that
 * header for a group index. findPosition locates a record by id within the loaded groups. The
 * caller owns the list and must call notifyDataSetChanged after changing it.
 */
package ralviza;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evdenor.light.utils.widget.PinnedHeaderExpandableListView;

import java.util.List;

/**
 * Day groups of a family member's records, with the current group's day pinned at the top of the
 * list. The record set by setNewRecordId is highlighted.
 */
public class MemberListAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderProvider {
    private final Context context;
    private final List<RecordGroup> groups;
    private PinnedHeaderExpandableListView listView;
    /**
     * Compared with each child's item id whenever a row is bound; rows already on screen repaint
     * only after a data-change notification.
     */
    private long newRecordId;

    public MemberListAdapter(Context context, List<RecordGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setListView(PinnedHeaderExpandableListView listView) {
        this.listView = listView;
    }

    public void setNewRecordId(long newRecordId) {
        this.newRecordId = newRecordId;
    }

    /**
     * Returns {group, child} of the record with the given id, searching only the group of the
     * given day when day is not null. Null when it is not loaded.
     */
    public int[] findPosition(String day, long recordId) {
        for (int g = 0; g < groups.size(); g++) {
            RecordGroup group = groups.get(g);
            // A null day searches every group; otherwise other days are skipped. The first match
            // in list order wins, so a duplicate id returns its earliest position.
            if (day != null && !day.equals(group.getDay())) {
                continue;
            }
            List<HomeSubDataModel> children = group.getChildren();
            for (int c = 0; c < children.size(); c++) {
                if (children.get(c).getItemId() == recordId) {
                    return new int[]{g, c};
                }
            }
        }
        return null;
    }

    /**
     * Also redraws the pinned header, which shows the first visible group's day.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The header refresh is skipped until setListView has been called.
        if (listView != null) {
            listView.updateHeader();
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions and shift when groups are inserted or removed;
        // hasStableIds reports false to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition).getItemId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; anything else gets a fresh group
        // row.
        TextView view = convertView instanceof TextView ? (TextView) convertView : createGroupView();
        view.setText(formatDay(groups.get(groupPosition).getDay()));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : createChildView();
        HomeSubDataModel item = groups.get(groupPosition).getChildren().get(childPosition);
        view.setText(DataUtils.formatTimeOfDayMillis(item.getTime()));
        // The background is set on every bind, not only for the highlighted row, so a recycled row
        // cannot keep an earlier row's highlight.
        view.setBackgroundColor(item.getItemId() == newRecordId ? Color.parseColor("#FDEDEC") : Color.WHITE);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getHeaderView() {
        // The pinned header is a newly built group-styled row, so it looks the same as the group
        // rows it covers.
        return createGroupView();
    }

    @Override
    public void configureHeader(View header, int groupPosition) {
        // An index that is negative or past the end leaves the header's previous text in place.
        if (groupPosition >= 0 && groupPosition < groups.size()) {
            ((TextView) header).setText(formatDay(groups.get(groupPosition).getDay()));
        }
    }

    /**
     * "20160305" is shown as "2016-03-05". Other keys are shown as they are.
     */
    private static String formatDay(String day) {
        // Only the length is checked: any 8-character key is split 4-2-2. Null and keys of other
        // lengths are passed through unchanged.
        if (day != null && day.length() == 8) {
            return day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6, 8);
        }
        return day;
    }

    private TextView createGroupView() {
        TextView view = new TextView(context);
        // The row has 12 dp sides and 6 dp top and bottom. It is full width so the row and the
        // pinned header span the list.
        int padding = dp(12);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setBackgroundColor(Color.parseColor("#F2F2F2"));
        view.setTextColor(Color.DKGRAY);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private TextView createChildView() {
        TextView view = new TextView(context);
        int padding = dp(16);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(Color.BLACK);
        return view;
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 12 dp at density 2.0 gives 24
     * px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}

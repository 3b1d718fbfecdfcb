/*
 * Feeds an expandable list from the given list of DateGroup objects. The list is kept by
 * reference, so changes to it show once the adapter is notified. Group rows and the pinned header
 * share one layout and one filler, configureHeader. Each child row gets a card holder chosen by
 * the record's type, which takes the recycled view and binds the record.
 */
package ralviza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.PinnedHeaderExpandableListView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Records by day: a date row for each day and one card per record under it. The date row of the
 * first visible day stays pinned at the top of the list.
 */
public class DateGroupAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderProvider {

    private final Context context;
    private final List<DateGroup> groups;
    private final LayoutInflater inflater;
    /**
     * Stays null until bindListView. Until then getHeaderView inflates with no parent, so the
     * header root's layout parameters are not applied.
     */
    private PinnedHeaderExpandableListView listView;

    public DateGroupAdapter(Context context, List<DateGroup> groups) {
        this.context = context;
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list the adapter serves; the pinned date row takes its layout from it.
     */
    public void bindListView(PinnedHeaderExpandableListView listView) {
        this.listView = listView;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public DateGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public HomeSubDataModel getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are just positions and change when groups shift, which is why hasStableIds
        // reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Taken from the record model, so a child id follows the record rather than its row.
        return getChild(groupPosition, childPosition).getItemId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled header view when one is given, and fills it with the same code as the
        // pinned header.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.date_group_header, parent, false);
        configureHeader(view, groupPosition);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        HomeSubDataModel row = getChild(groupPosition, childPosition);
        // Builds a new holder on every call and passes the recycled view to getView. The flag
        // marks the first card of the day, which only week, month and welcome cards receive.
        CardHolder holder = createCard(row.getType(), childPosition == 0).getView(convertView, parent);
        holder.bindData(row);
        return holder.getRootView();
    }

    /**
     * Maps a record type to its card, and paired types such as 12 and 20 share one card. Any type
     * not listed throws IllegalArgumentException, so a new record type needs a case here before it
     * reaches the list.
     */
    private CardHolder createCard(int type, boolean first) {
        switch (type) {
            case 3:
                return new CardHolder.HeartRateVitalCard(context);
            case 5:
                return new CardHolder.BloodPressureVitalCard(context);
            case 6:
                return new CardHolder.RespirationCard(context);
            case 7:
                return new CardHolder.StepCard(context);
            case 8:
                return new CardHolder.SleepCard(context);
            case 12:
            case 20:
                return new CardHolder.WeekReportCard(context, first);
            case 13:
            case 21:
                return new CardHolder.MonthReportCard(context, first);
            case 1:
            case 2:
            case 14:
            case 15:
            case 25:
                return new CardHolder.WelcomeCard(context, first);
            case 16:
                return new CardHolder.HeartRateCard(context);
            case 17:
                return new CardHolder.BloodPressureCard(context);
            case 18:
                return new CardHolder.BreathCard(context);
            case 19:
                return new CardHolder.HeartRateBreathCard(context);
            case 22:
                return new CardHolder.MoodCard(context);
            default:
                throw new IllegalArgumentException("Unsupport type:" + type);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getHeaderView() {
        // Inflated against the bound list so it gets list layout parameters, but not added to it.
        return inflater.inflate(R.layout.date_group_header, listView, false);
    }

    /**
     * Shows the day of the group and how many records it holds.
     */
    @Override
    public void configureHeader(View header, int groupPosition) {
        // A position outside the groups, such as -1, leaves the header as it was instead of
        // throwing.
        if (groupPosition < 0 || groupPosition >= groups.size()) {
            return;
        }
        DateGroup group = groups.get(groupPosition);
        // The yyyyMMdd key is turned back into milliseconds and written in the device locale's
        // medium date style, so the row shows a local date rather than the stored key.
        String day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(DataUtils.parseDayMillis(group.getDate())));
        ((TextView) header.findViewById(R.id.group_date)).setText(day);
        ((TextView) header.findViewById(R.id.group_count)).setText(String.valueOf(group.getItems().size()));
    }
}

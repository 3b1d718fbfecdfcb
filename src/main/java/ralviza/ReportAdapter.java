/*
 * Shows home records in a ListView, building a week-report or month-report card for each row.
 * Count, item and id all read straight from the list passed in. The view type splits rows into
 * week (0) and month (1), so ListView offers a recycled row view only to a card of the same kind.
 */
package ralviza;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list of week and month reports, one report card per row. The card follows each row's own
 * type (12 and 20 week reports, 13 and 21 month reports); the first row's card has the wide top
 * divider.
 */
public class ReportAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list is held, not copied, so later changes the caller makes to it are what getCount and
     * getView see.
     */
    private final List<HomeSubDataModel> reports;

    public ReportAdapter(Context context, List<HomeSubDataModel> reports, int reportType) {
        this.context = context;
        this.reports = reports;
    }

    public ReportAdapter(Context context, ListView listView, List<HomeSubDataModel> reports, int reportType) {
        this(context, reports, reportType);
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public HomeSubDataModel getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return reports.get(position).getItemId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 12 or 20 falls into the month view type 1, whether or not it is 13
        // or 21.
        return isWeekReport(reports.get(position)) ? 0 : 1;
    }

    private static boolean isWeekReport(HomeSubDataModel row) {
        return row.getType() == 12 || row.getType() == 20;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeSubDataModel row = reports.get(position);
        // A new card object is built on every call, and only position 0 asks for the wide top
        // divider.
        CardHolder card = isWeekReport(row)
                ? new CardHolder.WeekReportCard(context, position == 0)
                : new CardHolder.MonthReportCard(context, position == 0);
        // convertView is passed to the card; ListView offers it only from a row of the same view
        // type.
        CardHolder holder = card.getView(convertView, parent);
        holder.bindData(row);
        return holder.getRootView();
    }
}

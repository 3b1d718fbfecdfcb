/*
 * Shows a list of week or month reports, either the user's own or those of a family member passed
 * in the intent, and opens the matching report screen when an item is tapped. initViews reads the
 * "extra.data" member and the "tab" extra to set reportType to 1 (week) or 2 (month), then builds
 * the title. It wires the adapter over the shared reports list and calls loadReports to fill that
 * list from a cursor. onItemClick later uses the same list and reportType to pick the report
 * activity to open.
 */
package com.evdenor.light.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.ExitConfirmActivity;
import ralviza.HomeTableDao;
import ralviza.FilteredRecordItem;
import ralviza.ReportAdapter;
import ralviza.FamilyFriendManager;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.MonthReportActivity;
import com.evdenor.light.activity.home.MonthReportActivityV2;
import com.evdenor.light.activity.home.WeekReportActivity;
import com.evdenor.light.activity.home.WeekReportActivityV2;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.ArrayList;

public class ReportListActivity extends ExitConfirmActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private MainTitleBar titleBar;
	private ListView listView;
	private ReportAdapter adapter;
	private ArrayList<HomeSubDataModel> reports = new ArrayList<>();
	/**
	 * 1 for week reports (tab "week_report"), 2 for any other tab, including a missing one; drives
	 * the title, the query type and the click routing.
	 */
	private int reportType;
	private View emptyView;
	/**
	 * Family member whose reports are shown; null means the current user's own reports.
	 */
	private FamilyFriendManager.FamilyFriend data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_report_list;
	}

	public void initViews() {
		// Read before the title and the query, since both branch on whether this is null.
		data = (FamilyFriendManager.FamilyFriend) getIntent().getExtras().getSerializable("extra.data");

		if ("week_report".equals(getIntent().getStringExtra("tab"))) {
			reportType = 1;
		} else {
			reportType = 2;
		}
		titleBar = (MainTitleBar)findViewById(R.id.titlebar);

		
		titleBar.setFavoriteViewVisibility(View.GONE);
		titleBar.setShareViewVisibility(View.GONE);
		String title;
		if(data!= null) {
			// For example, a member named "A" with reportType 1 gets "A" followed by the
			// week-report string.
			title = 1 == reportType ? (data.getDisplayName(this)+getString(R.string.data_history_week_report)) : (data.getDisplayName(this)+getString(R.string.data_history_month_report)) ;
		}else {
			title = 1 == reportType ? getString(R.string.data_history_week_report) : getString(R.string.data_history_month_report) ;
		}
		titleBar.setTitle(title,this);
		emptyView = findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.listview);
		// The adapter holds the same reports list, so loadReports only appends to it and notifies.
		adapter = new ReportAdapter(this, listView, reports, reportType);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadReports();
	}
	/**
	 * Fills reports from one of two sources. With no member it reads CursorReader records of type
	 * 12 (week) or 13 (month). With a member it reads HomeTableDao rows of the same types for the
	 * member's uid. Rows are appended and the list is not cleared first.
	 */
	private void loadReports() {
		Cursor cursor = null;

		if(data == null) {
		    if (1 == reportType) {
		        cursor = CursorReader.queryCursorByType(this, 12);
		    } else {
		        cursor = CursorReader.queryCursorByType(this, 13);
		    }
		    while (cursor.moveToNext()) {
             HomeSubDataModel o = new HomeSubDataModel(CursorReader.readRecord(cursor));
             reports.add(o);
		    }
		}else {
		    if (1 == reportType) {
                cursor = HomeTableDao.queryCursor(this, 12,data.uid);
            } else {
                cursor = HomeTableDao.queryCursor(this, 13,data.uid);
            }
		    while (cursor.moveToNext()) {
		        // Wrapped with the uid and stored in the same HomeSubDataModel list as the
		        // member-less records.
		        FilteredRecordItem item = new FilteredRecordItem(HomeTableDao.fromCursor(cursor),data.uid);
	             reports.add(item);
	        }
		}


        // An empty result hides the list and shows the empty view instead of refreshing the
        // adapter.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Closed only after getCount, since the count is read from the open cursor.
        if (cursor != null) {
            cursor.close();
        }
	}


	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For month reports, type 21 opens the V2 screen and any other type opens the first
		// version.
		if (reportType == 2) {

			if(reports.get(position).getType() == 21)
				openWithData(MonthReportActivityV2.class, reports.get(position), true);
			else
				openWithData(MonthReportActivity.class, reports.get(position), true);
		} else {

			// For week reports, type 20 opens the V2 screen and type 12 opens the first version; a
			// tap on any other type does nothing.
			if(reports.get(position).getType() == 20)
				openWithData(WeekReportActivityV2.class, reports.get(position), true);
			else if(reports.get(position).getType() == 12)
				openWithData(WeekReportActivity.class, reports.get(position), true);
		}
	}
}

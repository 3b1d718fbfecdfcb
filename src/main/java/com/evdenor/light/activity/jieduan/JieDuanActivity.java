/*
 * Shows stored reports as a two-tab list, one tab for week reports and one for month reports.
 * initViews binds the tab layouts and the list, initParams takes the starting tab from the
 * "extra.type" intent extra (2 when absent), and initData wires the click listeners, reads both
 * report lists once and draws the chosen tab. reportType is the shared state: updateTabs uses it
 * to pick the list behind the adapter, and onItemClick uses it to pick the list it indexes, so a
 * tapped position matches the list on screen.
 */
package com.evdenor.light.activity.jieduan;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ralviza.BaseActivity2;
import ralviza.CursorReader;
import ralviza.ReportAdapter;
import ralviza.HomeSubDataModel;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.MonthReportActivity;
import com.evdenor.light.activity.home.WeekReportActivity;

import java.util.ArrayList;
import java.util.List;

public class JieDuanActivity extends BaseActivity2 implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private LinearLayout weekTabLayout, monthTabLayout;
	private TextView weekTabText, monthTabText;
	private ListView reportListView;
	/**
	 * Filled in loadReports; afterwards both are non-null, though either may be empty.
	 */
	private List<HomeSubDataModel> weekReports, monthReports;
	// 1: 月报告, 2: 周报告
	private int reportType = 2;

	public JieDuanActivity(int layoutResID) {
		super(layoutResID);
	}

	public JieDuanActivity() {
		this(R.layout.activity_jieduan);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.title_moment);
		titleBar.init();

		weekTabLayout = (LinearLayout) findViewById(R.id.weekTabLayout);
		weekTabText = (TextView) findViewById(R.id.weekTabText);
		monthTabLayout = (LinearLayout) findViewById(R.id.monthTabLayout);
		monthTabText = (TextView) findViewById(R.id.monthTabText);
		reportListView = (ListView) findViewById(R.id.reportListView);
	}

	@Override
	public void initParams() {
		Intent intent = getIntent();
		reportType = intent
				.getIntExtra("extra.type", 2);
	}

	@Override
	public void initData() {
		weekTabLayout.setOnClickListener(this);
		monthTabLayout.setOnClickListener(this);
		reportListView.setOnItemClickListener(this);

		// 加载人养报告
		loadReports();
		updateTabs();
	}

	/**
	 * 加载人养报告
	 */
	private void loadReports() {
		// New lists on each call, so calling loadReports again rebuilds them instead of appending
		// duplicates.
		weekReports = new ArrayList<HomeSubDataModel>();
		monthReports = new ArrayList<HomeSubDataModel>();

		// 1, 读取月人养报告
		Cursor cursor = CursorReader.queryCursorByType(this, 13);
		// moveToNext starts before the first row, so a query with no rows leaves the list empty
		// and that tab later shows the no-data message.
		while (cursor.moveToNext()) {
			HomeSubDataModel record = new HomeSubDataModel(CursorReader.readRecord(cursor));
			monthReports.add(record);
		}
		cursor.close();

		// 2, 读取周人养报告
		cursor = CursorReader.queryCursorByType(this, 12);
		while (cursor.moveToNext()) {
			HomeSubDataModel record = new HomeSubDataModel(CursorReader.readRecord(cursor));
			weekReports.add(record);
		}
		cursor.close();
	}

	@Override
	public void onClick(View v) {
		// Any click that is not the week tab selects the month tab; only the two tab layouts get
		// this listener.
		if (v.getId() == R.id.weekTabLayout) {
			reportType = 2;
			updateTabs();
		} else {
			reportType = 1;
			updateTabs();
		}
	}

	private void updateTabs() {
		ReportAdapter adapter;
		// Highlights the chosen tab, clears the other tab's background and builds a new adapter
		// over the chosen list; the shared no-data layout is shown with a tab-specific message
		// when that list is empty, and hidden otherwise.
		if (reportType == 1) {
			monthTabLayout.setBackgroundResource(R.drawable.bg_cell_left);
			monthTabText.setTextColor(0xffffffff);
			weekTabLayout.setBackgroundColor(0x00000000);
			weekTabText.setTextColor(0xff000000);

			adapter = new ReportAdapter(this, monthReports, reportType);
			if (monthReports.size() == 0) {
				((TextView) findViewById(R.id.noDataText)).setText(R.string.report_not_at_month);
				findViewById(R.id.noDataLayout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.noDataLayout).setVisibility(View.GONE);
			}
		} else {
			weekTabLayout.setBackgroundResource(R.drawable.bg_cell_right);
			weekTabText.setTextColor(0xffffffff);
			monthTabLayout.setBackgroundColor(0x00000000);
			monthTabText.setTextColor(0xff000000);

			adapter = new ReportAdapter(this, weekReports, reportType);
			if (weekReports.size() == 0) {
				((TextView) findViewById(R.id.noDataText)).setText(R.string.report_not_at_week);
				findViewById(R.id.noDataLayout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.noDataLayout).setVisibility(View.GONE);
			}
		}
		reportListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the same list the current adapter shows, since both follow reportType;
		// month rows open MonthReportActivity and week rows open WeekReportActivity, each given
		// the tapped record.
		if (reportType == 1) {
			startPageWithData(MonthReportActivity.class, monthReports.get(position),
					true);
		} else {
			startPageWithData(WeekReportActivity.class, weekReports.get(position), true);
		}
	}
}

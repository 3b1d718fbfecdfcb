/*
 * Lists saved records from CursorReader.queryAll in a HistoryCursorAdapter and opens a record's
 * detail screen when it is tapped. onCreate builds the title bar helper before initViews, because
 * initViews uses it. The query runs in onResume, so the list is refreshed each time the screen
 * comes back to the front.
 */
package com.evdenor.light.activity.home;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ralviza.ActionBarHelper;
import ralviza.BaseActivity;
import ralviza.HistoryCursorAdapter;
import ralviza.HomeSubDataModel;
import ralviza.CursorReader;
import ralviza.DataUtils;

import com.evdenor.light.R;

public class MyFavoriteActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	private HistoryCursorAdapter cursorAdapter;
	/**
	 * Layout id handed to the base class through getLayoutResId. The one-argument constructor lets
	 * a different layout be used.
	 */
	private final int layoutResID;
	private ActionBarHelper titleBar;

	public MyFavoriteActivity() {
		this(R.layout.activity_my_favorite);
	}

	public MyFavoriteActivity(int layoutResID) {
		this.layoutResID = layoutResID;
	}

	@Override
	public int getLayoutResId() {
		return layoutResID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = new ActionBarHelper(this);
		initViews();
		initData();
	}

	public void initViews() {
		titleBar.setTitle(R.string.menu_favorite);
		titleBar.hideRightButton();
		listView = (ListView) this.findViewById(R.id.my_favorite_listview);
		listView.setOnItemClickListener(this);
		// The adapter starts without a cursor; onResume supplies one.
		cursorAdapter = new HistoryCursorAdapter(this, null);
		listView.setAdapter(cursorAdapter);
	}

	public void initData() {
	}

	/**
	 * 显示数据
	 */
	private void showCursor(Cursor cursor) {
		cursorAdapter.changeCursor(cursor);
		// A zero-row result hides the list and shows the empty-state view instead.
		if (cursor.getCount() == 0) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.my_favorite_empty).setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.my_favorite_empty).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showCursor(CursorReader.queryAll(this));
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter's cursor before the base class tears down.
		cursorAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list item is cast to Cursor, and the record is read from that cursor before being
		// wrapped in a HomeSubDataModel.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		DataUtils.startActivityForItem(this, new HomeSubDataModel(CursorReader.readRecord(cursor)));
	}

}

package com.evdenor.light.activity.home;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ralviza.BaseActivity;
import ralviza.FavoriteAdapter;
import ralviza.RecordChild;
import ralviza.RecordStore;
import ralviza.ResUtils;

import com.evdenor.light.R;

public class MyFavoriteActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	private FavoriteAdapter cursorAdapter;

	public MyFavoriteActivity() {
		this(R.layout.activity_my_favorite);
	}

	public MyFavoriteActivity(int layoutResID) {
		super(layoutResID);
	}

	@Override
	public void initViews() {
		this.setTitleText(R.string.menu_favorite);
		titleBar.hideShareButton();
		listView = (ListView) this.findViewById(R.id.my_favorite_listview);
		listView.setOnItemClickListener(this);
		// The adapter starts with no cursor. onResume supplies a fresh one each time the screen
		// comes back, so the list stays current.
		cursorAdapter = new FavoriteAdapter(this, null);
		listView.setAdapter(cursorAdapter);
	}

	@Override
	public void initData() {
	}

	/**
	 * 显示数据
	 */
	private void showCursor(Cursor cursor) {
		cursorAdapter.setCursor(cursor);
		// Both visibilities are set every time, so a list that goes from empty to filled (or back)
		// on a later resume switches correctly.
		if (cursor.getCount() == 0) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.my_favorite_empty).setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.my_favorite_empty).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCursor(RecordStore.queryFavorites(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list item is cast to Cursor, and the record is read from that cursor before being
		// wrapped in a RecordChild.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		ResUtils.openRecord(this, new RecordChild(RecordStore.readRecord(cursor)));
	}

}

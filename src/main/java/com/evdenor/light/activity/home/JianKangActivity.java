/*
 * Health page: sets its header title, then has a ContentLoader load a fixed page. onClick tells
 * the title bar's right button apart from the favorite view by id.
 */
package com.evdenor.light.activity.home;

import android.util.Log;
import android.view.View;

import ralviza.BaseDetailActivity;
import ralviza.ContentLoader;

import com.evdenor.light.R;

public class JianKangActivity extends BaseDetailActivity {

	public JianKangActivity() {
		super(R.layout.activity_jian_kang);
	}

	@Override
	public void initViews() {
		this.setHeaderTitle(R.string.jian_kang);
	}

	@Override
	public void initData() {
		// Loads a fixed page through ContentLoader. The share and favorite clicks below are only
		// logged.
		ContentLoader helper = new ContentLoader(this, null);
		helper.load("http://www.baidu.com", true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The right button's id is read from the title bar helper at run time, not taken from
		// R.id.
		if (id == titleBar.getRightButtonId()) {
			Log.i("点击", "分享点击");
		} else if (id == R.id.my_favorite_bottom_title) {
			Log.i("点击", "收藏点击");
		}
	}

}

/*
 * Usage guide: a ViewPager backed by ShiYongPagerAdapter, with an ImageCountView indicator of four
 * marks that starts on the first. A start button closes the screen. Static accessors expose the
 * private indicator and adapter to code outside this class.
 */
package com.evdenor.light.activity.home;

import android.support.v4.view.ViewPager;
import android.view.View;

import ralviza.BaseActivity2;
import ralviza.PageChangeListener;
import ralviza.ShiYongPagerAdapter;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.ImageCountView;

public class ShiYongActivity extends BaseActivity2 implements View.OnClickListener{
	
	private ViewPager viewPager;
	private ImageCountView indicatorView;
	private ShiYongPagerAdapter pagerAdapter;
	
	public ShiYongActivity(){
		this(R.layout.activity_shi_yong);
	}
	
	public ShiYongActivity(int layoutResID){
		super(layoutResID);
	}
	
	@Override
	public void initViews() {
		setHeaderTitle(R.string.menu_shiyong);
		titleBar.hideRightButton();
		viewPager = (ViewPager)findViewById(R.id.shiyong_viewpager);
		pagerAdapter = new ShiYongPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
	}
	
	@Override
	public void initData() {
		indicatorView = (ImageCountView)findViewById(R.id.shiyong_indicator);
		// The indicator count is fixed at 4 here, not read from the adapter.
		indicatorView.setCountNum(4);
		indicatorView.setSelectOrder(0);
		// Uses the viewPager set in initViews, so initViews must run first.
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.shiyong_guide_start){
			finish();
		}
	}
	
	public static ImageCountView getIndicatorView(ShiYongActivity activity) {
		return activity.indicatorView;
	}

	public static ShiYongPagerAdapter getPagerAdapter(ShiYongActivity activity) {
		return activity.pagerAdapter;
	}
	
}

/*
 * Shows a titled page with a back button whose content ContentLoader loads from a string-resource
 * value.
 */
package com.evdenor.light.activity.init;

import ralviza.BaseActivity2;
import ralviza.ContentLoader;

public class HowBuyActivity extends BaseActivity2 {

	public HowBuyActivity() {
		super(2130903067);
	}

	@Override
	public void initViews() {
		setHeaderTitle(2131165549);
		titleBar.showBackButton();
	}

	@Override
	public void initData() {
		new ContentLoader(this, null).load(getString(2131165872), false);
	}

}

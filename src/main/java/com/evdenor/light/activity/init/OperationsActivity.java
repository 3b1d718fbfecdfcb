/*
 * Menu screen with two buttons: one opens UserHelpActivity and the other opens HowBuyActivity.
 */
package com.evdenor.light.activity.init;

import android.view.View;

import ralviza.BaseActivity2;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.UserHelpActivity;

public class OperationsActivity extends BaseActivity2 implements View.OnClickListener {

	private View helpView;
	private View howBuyView;

	public OperationsActivity() {
		super(2130903079);
	}

	@Override
	public void initViews() {
		setHeaderTitle(2131165639);
		// The bt_login and bt_register ids from the layout stand here for help and how-to-buy.
		helpView = findViewById(R.id.bt_login);
		howBuyView = findViewById(R.id.bt_register);
	}

	@Override
	public void initData() {
		helpView.setOnClickListener(this);
		howBuyView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.bt_login == id) {
			launch(UserHelpActivity.class, true);
		} else if (R.id.bt_register == id) {
			launch(HowBuyActivity.class, true);
		}
	}
}

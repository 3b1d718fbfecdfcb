/*
 * About screen: shows the installed app's version name and an HTML-formatted description, and
 * opens one of two URLs from string resources when the matching link text is tapped. initViews
 * gives both link views the same click listener, and onClick compares the clicked view by identity
 * to choose the URL.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ralviza.BaseActivity2;
import ralviza.DataUtils;

import com.evdenor.light.R;

/**
 * 设置-关于
 * 
 */
public class AboutActivity extends BaseActivity2 implements View.OnClickListener {
	private TextView versionText, firstLinkView, secondLinkView;
	private TextView descriptionText;

	public AboutActivity() {
		this(R.layout.activity_about);
	}

	public AboutActivity(int layoutResID) {
		super(layoutResID);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.title_about);
		titleBar.init();

		versionText = (TextView) findViewById(R.id.versionText);
		firstLinkView = (TextView) findViewById(R.id.firstLinkView);
		secondLinkView = (TextView) findViewById(R.id.secondLinkView);
		descriptionText = (TextView) findViewById(R.id.descriptionText);

		firstLinkView.setOnClickListener(this);
		secondLinkView.setOnClickListener(this);
	}

	@Override
	public void initData() {
		PackageManager pm = getPackageManager();
		// Fallback for a failed package lookup; for example, if the lookup throws, the text is the
		// version label followed by 1.0.
		String versionName = "1.0";
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(getString(R.string.version) + versionName);
		// fromHtml turns the markup in the resource string into styled text.
		descriptionText.setText(Html.fromHtml(getString(R.string.about_desc)));

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == firstLinkView) {
			intent = DataUtils.buildViewIntent(this, getString(R.string.about_url1));
			// buildViewIntent can return null, and then the tap does nothing; otherwise the
			// new-task flag is set before starting the viewer.
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (v == secondLinkView) {
			intent = DataUtils.buildViewIntent(this, getString(R.string.about_url2));
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}
}

/*
 * Hosts one detail fragment, chosen by the "tab" intent extra, and drives the shared title bar and
 * the empty, loading and content views around it. onCreate looks up the views and calls showTab,
 * which adds the tab's fragment, sets the title, hides some title-bar icons and records
 * currentTab. Fragments report their state through the FragmentHost callbacks, which toggle the
 * three views, a progress dialog and the title-bar icons. An event receiver, registered from
 * onResume to onPause, copies BooleanValue events onto the favorite icon, and onBackPressed
 * finishes the activity for each tag it names.
 */
package com.evdenor.light.activity.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import ralviza.BackPressHandler;
import ralviza.BaseFragment;
import ralviza.BloodPressureDetailFragment;
import ralviza.BodyStateDetailFragment;
import ralviza.BooleanValue;
import ralviza.BusHolder;
import ralviza.CardioFragment;
import ralviza.HeartRateDetailFragment;
import ralviza.HistoryBodyStateFragment;
import ralviza.ManualMeasureFragment;
import ralviza.ManualMeasureFragment2;
import ralviza.FamilyFriendManager;
import ralviza.RrDetailFragment;
import ralviza.SleepDetailFragment;
import ralviza.SportDetailFragment;
import ralviza.TabActivity;
import ralviza.WeekReportFragment;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

import org.greenrobot.eventbus.Subscribe;

public class NewFragmentActivity extends TabActivity implements BaseFragment.FragmentHost {

	/**
	 * Tab name from the intent; showTab uses it once in onCreate, and onBackPressed compares it
	 * with selectedTag.
	 */
	private String tabName ;
	private MainTitleBar titleBar;
	private View emptyView;
	private View contentView;
	private View loadingView;
	private ProgressDialog progressDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabName = getIntent().getStringExtra("tab") ;
		titleBar = (MainTitleBar)findViewById(R.id.titlebar);
		emptyView = findViewById(R.id.empty);
		contentView = findViewById(R.id.fragment);
		loadingView = findViewById(R.id.loading);
		showTab(tabName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so title-bar updates from events arrive
		// only while the screen is in the foreground.
		BusHolder.getBus().register(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusHolder.getBus().unregister(receiver);
	}

	private EventReceiver receiver = new EventReceiver() ;
	public class EventReceiver {
		@Subscribe
		public void onEvent(String message) {

		}

		/**
		 * Shows the favorite state carried by the event on the title bar.
		 */
		@Subscribe
		public void onEvent(BooleanValue booleanValue) {
			titleBar.setFavorite(booleanValue.value);

		}
	}


	@Override
	public String getDefaultTag() {
		// Returns tabName when fromIntentTab is set and tabName is non-null. Otherwise it returns
		// currentTab when that is one of the twelve known names, and "default" for null or any
		// other value; for example "sleep" gives "sleep" and "foo" gives "default".
		return fromIntentTab && null != tabName ? tabName : ("body_state".equals(currentTab) ? "body_state" : ("sleep".equals(currentTab) ? "sleep" :
				("cardio".equals(currentTab) ? "cardio" : ("blood_pressure".equals(currentTab) ? "blood_pressure" :
				("respiration_rate".equals(currentTab) ? "respiration_rate" : ("heart_rate".equals(currentTab) ? "heart_rate" :
						("sport".equals(currentTab) ? "sport" : ("measure".equals(currentTab) ? "measure" :("guest_measure".equals(currentTab)? "guest_measure" : ("week_report".equals(currentTab) ? "week_report" : 
							("month_report".equals(currentTab) ? "month_report" :
									("history_body_state".equals(currentTab) ? "history_body_state": "default")))))))))))) ;
	}
	/**
	 * Last non-null tab passed to showTab; null until the first call.
	 */
	private String currentTab = null ;
	private boolean fromIntentTab = false ;
	/**
	 * Each branch adds the tab's fragment into R.id.fragment, tagged with the tab name, and sets
	 * the title; some branches also hide the favorite or share icon. "month_report" only sets the
	 * title, and an unknown or null name changes neither the fragment nor the title.
	 */
	private void showTab(String tabName) {
		if("body_state".equals(tabName)) {
			showBodyState();
		}else if("sleep".equals(tabName)) {
			showSleep();
		}else if("blood_pressure".equals(tabName)) {
			showFragment(R.id.fragment, "blood_pressure", BloodPressureDetailFragment.class);
			titleBar.setTitle(getString(R.string.main_today_body_blood_pressure),this);
		}else if("respiration_rate".equals(tabName)) {
			showFragment(R.id.fragment, "respiration_rate", RrDetailFragment.class);	
			titleBar.setTitle(getString(R.string.main_today_body_breath),this);
		}else if("heart_rate".equals(tabName)) {
			showFragment(R.id.fragment, "heart_rate", HeartRateDetailFragment.class);
			titleBar.setTitle(getString(R.string.main_today_body_heart_rate),this);
		}else if("cardio".equals(tabName)) {
			showFragment(R.id.fragment, "cardio", CardioFragment.class);	
			titleBar.setTitle(getString(R.string.main_today_cardio),this);
			titleBar.setFavoriteViewVisibility(View.GONE);
		}else if("sport".equals(tabName)) {
			showFragment(R.id.fragment, "sport", SportDetailFragment.class);	
			titleBar.setTitle(getString(R.string.ui_home_sub_jibu),this);
		}else if("measure".equals(tabName)){
				// "measure" uses ManualMeasureFragment2, while "guest_measure" uses
				// ManualMeasureFragment.
				showFragment(R.id.fragment, "measure", ManualMeasureFragment2.class);

			titleBar.setTitle(getString(R.string.ui_title_tag_detail),this);
		}else if("guest_measure".equals(tabName)){
			showFragment(R.id.fragment, "guest_measure", ManualMeasureFragment.class);
			titleBar.setTitle(getString(R.string.guest_mode_result),this);
			titleBar.setShareViewVisibility(View.GONE);
		}else if("week_report".equals(tabName)) {
			showFragment(R.id.fragment, "week_report", WeekReportFragment.class);	
			titleBar.setTitle(getString(R.string.ui_home_sub_zhoubao),this);
			titleBar.setFavoriteViewVisibility(View.GONE);
		}else if("month_report".equals(tabName)) {
			titleBar.setTitle(getString(R.string.ui_home_sub_yuebao),this);
		}else if("history_body_state".equals(tabName)){
			showFragment(R.id.fragment, "history_body_state", HistoryBodyStateFragment.class);	
			// The member is optional here; without one the title starts with the "mine" string
			// instead of the member's name.
			FamilyFriendManager.FamilyFriend data = (FamilyFriendManager.FamilyFriend) getIntent().getExtras().getSerializable("extra.data");
			String title = getString(R.string.ui_home_sub_bodystate);	
			// For example, member "A" gives "A", then the family_others string, then the
			// body-state title.
			String t = data != null ? (data.getDisplayName()+getString(R.string.family_others)+title) : (getString(R.string.family_mine)+title);
			titleBar.setTitle(t,this);
			titleBar.setFavoriteViewVisibility(View.GONE);
			titleBar.setShareViewVisibility(View.GONE);
		}

		// A null tab keeps the previous currentTab, so getDefaultTag still reports the last
		// shown tab.
		if(null != tabName)
			currentTab = tabName ;
	}

	private void showBodyState() {
		showFragment(R.id.fragment, "body_state", BodyStateDetailFragment.class);
		titleBar.setTitle(getString(R.string.main_today_body_state),this);
	}
	public void showSleep() {
		showFragment(R.id.fragment, "sleep",
				SleepDetailFragment.class);
		titleBar.setTitle(getString(R.string.ui_home_sub_shuimian),this);
	}
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_activity;
	}

	private BackPressHandler backPressHandler;
	/**
	 * Set by a fragment that wants to intercept back presses.
	 */
	public void setBackPressHandler(BackPressHandler handler) {
		backPressHandler = handler;
	}

	@Override
	public void onBackPressed() {
		// When the handler allows back, this returns without finishing and without calling super.
		if (backPressHandler != null && backPressHandler.allowsBack()) {
			return;
		} 
		// Each listed tag finishes the activity; only a tag not in this chain falls through to the
		// superclass.
		if(fromIntentTab && (selectedTag.equals(tabName))) {
			finish();
		}else if ("default".equals(selectedTag)) {
			finish();
		}else if ("history_body_state".equals(selectedTag)) {
			finish();
		}else if ("blood_pressure".equals(selectedTag)) {
			finish();
		}else if ("respiration_rate".equals(selectedTag)) {
			finish();
		}else if ("heart_rate".equals(selectedTag)) {
			finish();
		}else if ("cardio".equals(selectedTag)) {
			finish();
		}else if ("body_state".equals(selectedTag)) {
			finish();
		}else if ("sleep".equals(selectedTag)) {
			finish();
		}else if ("sport".equals(selectedTag)) {
			finish();
		}else if ("measure".equals(selectedTag)) {
			finish();
		}else if ("guest_measure".equals(selectedTag)) {
			finish();
		}else if ("week_report".equals(selectedTag)) {
			finish();
		}else if ("month_report".equals(selectedTag)) {
			finish();
		}else super.onBackPressed();
	}

	@Override
	protected String getPageName() {
		// The reported page name follows the currently selected tag.
		return selectedTag;
	}

	@Override
	public void setLoading(boolean loading) {
		// The loading state is shown only through the title bar's favorite flag.
		titleBar.setFavorite(loading);
	}
	@Override
	public void showEmptyState() {
		emptyView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		if (null != progressDialog)
			progressDialog.dismiss();
		titleBar.setFavoriteViewVisibility(View.INVISIBLE);
		titleBar.setShareViewVisibility(View.INVISIBLE);
	}
	/**
	 * Once data is ready the favorite icon becomes invisible but keeps its layout space.
	 */
	@Override
	public void onDataReady() {
		titleBar.setFavoriteViewVisibility(View.INVISIBLE);
	}
	/**
	 * Once an item is loaded the share icon becomes invisible but keeps its layout space.
	 */
	@Override
	public void onItemLoaded() {
		titleBar.setShareViewVisibility(View.INVISIBLE);


	}	

	@Override
	public void hideEmptyState() {
		emptyView.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.ui_loading));
		progressDialog.show();
	}	

	@Override
	public void showErrorState() {
		// Shows the content view again and dismisses the dialog created by hideEmptyState.
		emptyView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		progressDialog.dismiss();
	}


}

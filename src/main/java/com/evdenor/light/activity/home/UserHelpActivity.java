/*
 * Help screen with three tabs, a ViewPager of help pages with a four-dot indicator, a list of help
 * titles and a submit button that uploads the user's profile fields. Each tab branch in onClick
 * restyles all three tabs so one looks selected, and only the help tab shows pageLayout. The
 * UploadTask used by submit is created only when the help tab is tapped while getUserModel returns
 * a user, so submit depends on that tab having been opened first. The submit button is looked up
 * in initData, which must therefore run before updateLoginIcon or any click.
 */
package com.evdenor.light.activity.home;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ralviza.BaseActivity2;
import ralviza.PageChangeListener;
import ralviza.ItemClickListener;
import ralviza.UploadCallback;
import ralviza.UploadRunnable;
import ralviza.CodeDialog;
import ralviza.HelpListAdapter;
import ralviza.HelpPagerAdapter;
import ralviza.UploadTask;
import ralviza.UploadParams;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.utils.widget.ImageCountView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserHelpActivity extends BaseActivity2 implements View.OnClickListener {

	private LinearLayout tabAllLayout;
	private TextView tabAllText;
	private View tabAllIndicator;
	private LinearLayout tabFavLayout;
	private TextView tabFavText;
	private View favIndicator;
	private LinearLayout tabHelpLayout;
	private TextView tabHelpText;
	private LinearLayout pageLayout;
	
	private TextView submitButton;

	private ViewPager viewPager;
	private ImageCountView pageIndicator;

	private ListView helpList;
	private List<String> titleList;
	private String[] itemContents;
	private CodeDialog dialog;
	
	private UploadTask uploadTask;
	
	/**
	 * Delegates to the layout-taking constructor, so a subclass can supply a different layout.
	 */
	public UserHelpActivity() {
		this(R.layout.activity_user_help);
	}
	
	public UserHelpActivity(int layoutId) {
		super(layoutId);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.user_help);
		titleBar.init();
		
		tabAllLayout = (LinearLayout) findViewById(R.id.layout_all);
		tabAllText = (TextView) findViewById(R.id.text_all);
		tabAllIndicator = findViewById(R.id.all_indicator);
		
		tabFavLayout = (LinearLayout) findViewById(R.id.layout_fav);
		tabFavText = (TextView) findViewById(R.id.text_fav);
		
		tabHelpLayout = (LinearLayout) findViewById(R.id.layout_help);
		tabHelpText = (TextView) findViewById(R.id.text_help);
		
		pageLayout = (LinearLayout) findViewById(R.id.page_layout);
		favIndicator = findViewById(R.id.fav_indicator);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pageIndicator = (ImageCountView) findViewById(R.id.page_indicator);

		helpList = (ListView) findViewById(R.id.help_list);
	}

	@Override
	public void initData() {
		tabAllLayout.setOnClickListener(this);
		tabFavLayout.setOnClickListener(this);
		tabHelpLayout.setOnClickListener(this);
		
		// Sets the same styling as the "all" tab in onClick, except that the all tab's background
		// and padding are left as the layout defines them.
		tabAllText.setTextColor(Color.WHITE);
			
			tabHelpLayout.setBackgroundColor(0);
			
			tabHelpText.setTextColor(Color.BLACK);
			
			tabAllIndicator.setVisibility(View.VISIBLE);
			
			pageLayout.setVisibility(View.GONE);
			
			tabFavLayout.setBackgroundResource(0);
			tabFavText.setTextColor(Color.BLACK);
	
			favIndicator.setVisibility(View.GONE);
			
		
		HelpPagerAdapter adapter = new HelpPagerAdapter(this);
		viewPager.setAdapter(adapter);
		
		// The count is fixed at four here rather than read from the adapter; the indicator starts
		// on the first page.
		pageIndicator.setCountNum(4);
		pageIndicator.setSelectOrder(0);
		
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		
		
		// Looked up here rather than in initViews; updateLoginIcon and onClick both use this
		// field.
		submitButton = (TextView) findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(this);
		

		// The list shows only the help_names titles; help_contents is kept whole in itemContents.
		titleList = new ArrayList<String>();
		String[] helpTitle = getResources().getStringArray(R.array.help_names);
		Collections.addAll(titleList, helpTitle);
		
		HelpListAdapter questionListAdapter = new HelpListAdapter(this, titleList);
		helpList.setAdapter(questionListAdapter);

		itemContents = getResources().getStringArray(R.array.help_contents);
		helpList.setOnItemClickListener(new ItemClickListener(this));
	}
	
	@SuppressLint("ResourceAsColor")
	private void showDialog(String title, String message) {
		
		// The first call builds the dialog with default texts and a hidden button; every call then
		// overwrites title and message with the given strings.
		if(dialog == null) {
			
			dialog = new CodeDialog(this);
			
			dialog.setTitleRes(R.string.dlg_title_warning);
			dialog.setMessageRes(R.string.dlg_message_failed);
			dialog.setButton(R.string.ok, (View.OnClickListener) null);
			
			dialog.setButtonText(R.string.dlg_title_warning);
			dialog.getButton().setVisibility(View.GONE);
		}
		
		dialog.setTitle(title);
		dialog.setMessage(message);
	}
	
	private void updateLoginIcon() {
		// Passes -1 to setFeedback and uses its boolean result only to decide whether the
		// right-hand icon is added; the left page icon stays in both cases.
		if(LightApplication.setFeedback(-1)) {
			submitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.page_icon, 0, R.drawable.ic_person_loged, 0);
		} else {
			submitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.page_icon, 0, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Every branch sets the colours, backgrounds and indicators of all three tabs, so adding a
		// tab means updating each branch.
		if(id == R.id.layout_all) {
			
			tabAllLayout.setBackgroundResource(R.drawable.bg_tab_all);
			tabAllLayout.setPadding(0, 0, 0, 0);
			
			tabAllText.setTextColor(Color.WHITE);
			tabHelpText.setTextColor(Color.BLACK);
			tabHelpLayout.setBackgroundColor(0);
			
			tabAllIndicator.setVisibility(View.VISIBLE);
			
			pageLayout.setVisibility(View.GONE);
			
			tabFavLayout.setBackgroundResource(0);
			tabFavText.setTextColor(Color.BLACK);
	
			favIndicator.setVisibility(View.GONE);
		}
		
		else if(id == R.id.layout_fav) {
			// Opening this tab resets the pager and its indicator to the first page.
			pageIndicator.setSelectOrder(0);
			viewPager.setCurrentItem(0);
		
			tabAllLayout.setBackgroundResource(0);
			tabAllText.setTextColor(Color.BLACK);
			tabHelpText.setTextColor(Color.BLACK);
			tabHelpLayout.setBackgroundColor(0);
			
			tabAllIndicator.setVisibility(View.GONE);
			
			pageLayout.setVisibility(View.GONE);
			
			tabFavLayout.setBackgroundResource(R.drawable.bg_tab_fav);
			tabFavText.setTextColor(Color.WHITE);

			favIndicator.setVisibility(View.VISIBLE);
		}
		
		else if(id == R.id.layout_help) {
			
			
			UserModel user = LightApplication.getInstance().getUserModel();
			// Without a user the submit button is hidden and no UploadTask is made. With one, each
			// tap builds a new task with an UploadCallback bound to this activity, replacing any
			// earlier task.
			if(user != null) {
				updateLoginIcon();
				
				uploadTask = new UploadTask(this);
				uploadTask.getRequest().setCallback(new UploadCallback(this));
				
			} else {
				submitButton.setVisibility(View.GONE);
			}
			
			tabAllLayout.setBackgroundColor(0);
			tabAllText.setTextColor(Color.BLACK);
			
			tabHelpLayout.setBackgroundResource(R.drawable.bg_tab_help);
			tabHelpLayout.setPadding(0, 0, 0, 0);
			tabHelpText.setTextColor(Color.WHITE);
			
			tabAllIndicator.setVisibility(View.GONE);
			
			pageLayout.setVisibility(View.VISIBLE);
			
			tabFavLayout.setBackgroundResource(0);
			tabFavText.setTextColor(Color.BLACK);

			favIndicator.setVisibility(View.GONE);
		}
		
		else if(id == R.id.btnSubmit) {

			// Passes 0 to setFeedback before refreshing the icon, so the icon reflects the value
			// just set.
			LightApplication.setFeedback(0);
			updateLoginIcon();
			
			UserModel requestUser = LightApplication.getInstance().getUserModel();
			
			// Reuses the task's params and field map when present and creates them otherwise.
			UploadParams params = uploadTask.getParams();
			if(params == null) params = new UploadParams();
			
			Map<String, String> uploadFields = params.getFields();
			if(uploadFields == null)
				uploadFields = new HashMap<String, String>();
			
			uploadFields.put("email", requestUser.getEmail());
			uploadFields.put("plain", "none");
			uploadFields.put("uid", requestUser.getCellPhone());
			// Sends only the first four characters of the date of birth, so a non-null value needs
			// at least four characters; null sends an empty string.
			uploadFields.put("birth", requestUser.getDateOfBirth() == null? "" : requestUser.getDateOfBirth().substring(0, 4));
			params.setFields(uploadFields);
			
			// A sex code of 1 maps to "male"; any other value maps to "female".
			params.setSex(requestUser.getSex() == 1? "male" : "female");
			
			uploadTask.setParams(params);
			
			// Starts the UploadRunnable on a new thread before starting the task itself.
			Thread thread = new Thread(new UploadRunnable(this));
			thread.start();
			
			uploadTask.start();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing a showing dialog before the activity goes away keeps its window from
		// outliving the activity; the reference is then dropped.
		if(dialog != null) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			dialog = null;
		}
	}
}

/*
 * Lets the user edit a share summary and hands the text back to the share dialog through the event
 * bus. onCreate reads the initial summary and the source tag from the intent before setupViews,
 * which fills the input and caps it at 30 characters for the "from.hulk.share" source. The check
 * button posts a SummaryEvent with the current text and finishes, and the left button acts as
 * back.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import ralviza.BusHolder;
import ralviza.TabActivity;
import ralviza.ShareDialog2;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

public class ShareInputActivity extends TabActivity implements View.OnClickListener{
	private MainTitleBar titleBar;
	/**
	 * Ids returned by the title bar when the buttons are added; onClick compares the clicked
	 * view's id against these.
	 */
	private int cancelButtonId;
	private int commentButtonId;
	private EditText inputView;
	private String summary;
	private String from;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent() ;
		if(intent != null) {
			summary = intent.getStringExtra("share_dialog_summary") ;
			from = intent.getStringExtra("extra.from") ;
		}
		setupViews();
	}

	@Override
	protected boolean shouldAdjustContentMargin() {
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.share_input;
	}
	private void setupViews() {
		titleBar = (MainTitleBar)findViewById(R.id.titlebar);
		titleBar.setFavoriteViewVisibility(View.GONE);
		titleBar.setTitle(getString(R.string.share_input_comments),this);
		// The left button gets a null drawable, but its returned id is still needed to match
		// clicks.
		cancelButtonId = titleBar.setLeftButton((Drawable)null, this);
		commentButtonId = titleBar.setRightButton(getResources().getDrawable(R.drawable.share_comment_check), this);
		inputView = (EditText)findViewById(R.id.share_input);
		inputView.setText(summary);

		// Only this source gets the length limit; text from other sources can be any length.
		if("from.hulk.share".equals(from)) {
			// LengthFilter(30) rejects input beyond 30 characters.
			InputFilter inputFilter = new InputFilter.LengthFilter(30);
			inputView.setFilters(new InputFilter[]{inputFilter});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId() ;
		if(id == commentButtonId) {
			// The text reaches the share dialog only through this bus event, not as an activity
			// result.
			BusHolder.getBus().post(ShareDialog2.SummaryEvent.create(inputView.getText().toString())) ;
			finish();
		}else if(id == cancelButtonId) {
			onBackPressed();
		}
	}

}

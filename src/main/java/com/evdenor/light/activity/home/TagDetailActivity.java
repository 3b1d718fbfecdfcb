/*
 * Shows one stored tag record: its name, its relative date, an overall level icon and up to five
 * reading panels (blood pressure, heart rate, blood sugar, extra and last), and lets the user name
 * or rename the tag. initData reads the views looked up in initViews, so initViews must run first;
 * both work on the record's payload decoded as a TagRecord. onClick switches between the read-only
 * name row and the input row. Saving writes the new name into the TagRecord and, when the record
 * has a positive item id, serializes it to JSON and stores it through CursorReader.
 */
package com.evdenor.light.activity.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.BaseDetailActivity;
import ralviza.FilteredRecordItem;
import ralviza.CursorReader;
import ralviza.TagRecord;
import ralviza.BreathTypeUtil;
import ralviza.KeyboardUtils;
import ralviza.DataUtils;

import com.evdenor.light.R;

public class TagDetailActivity extends BaseDetailActivity {

	/**
	 * Indexed with BreathTypeUtil.levelOf(level) - 1, so levelOf must return 1, 2 or 3 to stay
	 * inside these three entries.
	 */
	private static final int[] levelIcons = new int[] { 
		R.drawable.ic_level_good_round,
		R.drawable.ic_level_normal_round, 
		R.drawable.ic_level_bad_round 
	};
	
	private ImageView levelIcon;
	
	private TextView bpValueText;
	private TextView bpLevelText;
	private TextView bpAdviceText;
	private View bpLayout;
	
	private TextView heartRateText;
	private View heartRateLayout;
	
	private TextView bloodSugarText;
	private TextView bloodSugarLevelText;
	private TextView bloodSugarAdviceText;
	private View bloodSugarLayout;
	
	private TextView extraValueText;
	private TextView extraLevelText;
	private TextView extraAdviceText;
	private View extraLayout;
	
	private TextView lastValueText;
	private TextView lastLevelText;
	private TextView lastAdviceText;
	private View lastLayout;

	
	private TextView dateText;
	
	private View inputLayout;
	private EditText tagEdit;
	private View cancelView;
	private View saveView;
	
	private View editView;
	private TextView nameText;
	
	public TagDetailActivity() {
		super(R.layout.activity_tag_detail);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens even though the layout holds an
		// EditText; it is opened only when the tag row is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.t_tag);
		
		inputLayout = findViewById(R.id.layout_input);
		tagEdit = (EditText) findViewById(R.id.et_tag);
		cancelView = findViewById(R.id.cancel);
		saveView = findViewById(R.id.save);
		editView = findViewById(R.id.tv_tag);
		nameText = (TextView) findViewById(R.id.text);
		
		dateText = (TextView) findViewById(R.id.date);
		
		bpLayout = findViewById(R.id.layout_bp);
		bpValueText = (TextView) findViewById(R.id.text_bp);
		bpLevelText = (TextView) findViewById(R.id.level_bp);
		bpAdviceText = (TextView) findViewById(R.id.advice_bp);
		
		bloodSugarLayout = findViewById(R.id.layout_bs);
		bloodSugarText = (TextView) findViewById(R.id.text_bs);
		bloodSugarLevelText = (TextView) findViewById(R.id.level_bs);
		
		heartRateLayout = findViewById(R.id.layout_xinlv);
		heartRateText = (TextView) findViewById(R.id.text_xinlv);
		
		bloodSugarAdviceText = (TextView) findViewById(R.id.advice_bs);
		
		extraLayout = findViewById(R.id.layout_extra);
		extraValueText = (TextView) findViewById(R.id.text_extra);
		extraLevelText = (TextView) findViewById(R.id.level_extra);
		extraAdviceText = (TextView) findViewById(R.id.advice_extra);
		
		lastLayout = findViewById(R.id.layout_last);
		lastValueText = (TextView) findViewById(R.id.text_last);
		lastLevelText = (TextView) findViewById(R.id.level_last);
		lastAdviceText = (TextView) findViewById(R.id.advice_last);
		
		
		levelIcon = (ImageView) findViewById(R.id.level_icon);

		DataUtils.applyBoldFont(bpValueText);
		DataUtils.applyBoldFont(heartRateText);
		DataUtils.applyBoldFont(bloodSugarText);
		DataUtils.applyBoldFont(dateText);
	}

	@Override
	public void initData() {
		// The activity is the listener for save, cancel and the tag row; onClick tells them apart
		// by view id.
		saveView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		editView.setOnClickListener(this);
		
		TagRecord rec = record.getTarget(TagRecord.class);
		// An unnamed record opens with the input row showing so it can be named right away; a
		// named one shows the read-only name instead.
		if(TextUtils.isEmpty(rec.getName())) {
			inputLayout.setVisibility(View.VISIBLE);
			editView.setVisibility(View.GONE);
		} else {
			inputLayout.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
			nameText.setText(rec.getName());
		}
		
		dateText.setText(DataUtils.formatRelativeDate(this, record.getTime()));
		
		// Takes the first positive level from primary, then secondary, then fallback; for example
		// primary 0 and secondary 2 gives 2. fallback is read without a null check, so it must be
		// present whenever neither of the others has a positive level.
		int level;
		if(rec.primary != null && rec.primary.level > 0) {
			level = rec.primary.level;
		} else if(rec.secondary != null && rec.secondary.level > 0) {
			level = rec.secondary.level;
		} else {
			level = rec.fallback.level;
		}
		
		// A level of zero or less leaves the icon as the layout defines it.
		if(level > 0) {
			levelIcon.setImageResource(levelIcons[(BreathTypeUtil.levelOf(level) - 1)]);
		}
		
		// Readings of 3 or less count as absent, so both values must exceed 3; a pair of 120 and
		// 80 is shown as "120/80". The primary level index picks matching entries from both
		// arrays, so they need the same length.
		if(BreathTypeUtil.isBloodPressure(rec.type) && rec.getSystolic() > 3 && rec.getDiastolic() > 3) {
			bpLayout.setVisibility(View.VISIBLE);
			bpValueText.setText(rec.getSystolic() + "/" + rec.getDiastolic());
			
			int levelIndex = rec.primary.getLevelIndex();
			bpLevelText.setText(getResources().getStringArray(R.array.level_bp)[levelIndex]);
			bpAdviceText.setText(getResources().getStringArray(R.array.level_bp_advice)[levelIndex]);
			
		} else {
			bpLayout.setVisibility(View.GONE);
		}
		
		// Uses the same above-3 threshold as the other readings.
		if(BreathTypeUtil.isHeartRate(rec.type) && rec.getHeartRate() > 3) {
			heartRateLayout.setVisibility(View.VISIBLE);
			heartRateText.setText(rec.getHeartRate()+"");
		} else {
			heartRateLayout.setVisibility(View.GONE);
		}
		
		if(BreathTypeUtil.isBloodSugar(rec.type) && rec.getBloodSugar() > 3) {
			bloodSugarLayout.setVisibility(View.VISIBLE);
			bloodSugarText.setText(rec.getBloodSugar()+"");
			
			// Unlike the blood pressure panel, this uses the context-taking overload of
			// getLevelIndex.
			int levelIndex = rec.primary.getLevelIndex(context);
			bloodSugarLevelText.setText(getResources().getStringArray(R.array.level_bs)[levelIndex]);
			bloodSugarAdviceText.setText(getResources().getStringArray(R.array.level_bs_advice)[levelIndex]);
			
		} else {
			bloodSugarLayout.setVisibility(View.GONE);
		}
		
		if(rec.getExtraIndex() <= 0) {
			extraLayout.setVisibility(View.GONE);
		} else {
			extraLayout.setVisibility(View.VISIBLE);
			
			// The index is capped at 5 and then reduced by one for array access; for example 7
			// becomes 5 and reads entry 4, so all three exercise arrays need at least five
			// entries.
			int levelIndex = rec.getExtraIndex();
			if(levelIndex > 5) levelIndex = 5;
			if(levelIndex <= 0) levelIndex = 1;
			
			String[] levels = getResources().getStringArray(R.array.level_exercise);
			extraValueText.setText(levels[levelIndex - 1]);
			extraLevelText.setText(getResources().getStringArray(R.array.level_exercise_advice)[levelIndex - 1]);
			extraAdviceText.setText(getResources().getStringArray(R.array.level_exercise_times)[levelIndex - 1]);
		}
		
		if(rec.getLastLevel() <= 0) {
			lastLayout.setVisibility(View.GONE);
		} else if(rec.getLastLevel() > 0 && (rec.getLastLevel() - 1) < 4) {
			lastValueText.setText(getResources().getStringArray(R.array.level_rest)[rec.getLastLevel() - 1]);
			lastLevelText.setText(getResources().getStringArray(R.array.level_rest_advice)[rec.getLastLevel() - 1]);
			lastAdviceText.setText(getResources().getStringArray(R.array.level_rest_times)[rec.getLastLevel() - 1]);
		}
		
		// When opened through a FilteredRecordItem, the tag cannot be edited. An unnamed record hides
		// the input, and a named one hides the tag row and disables the edit trigger.
		if(record instanceof FilteredRecordItem) {
			if(TextUtils.isEmpty(rec.getName())) {
				inputLayout.setVisibility(View.GONE);
			} else {
				// INVISIBLE rather than GONE keeps the row's space, so the rest of the screen does
				// not shift.
				findViewById(R.id.layout_tag).setVisibility(View.INVISIBLE);
				editView.setClickable(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		TagRecord rec = record.getTarget(TagRecord.class);

		if(id == titleBar.getLeftButtonId()) {
			
		} else if(id == R.id.cancel) {
			// Only hides the input row; the TagRecord is untouched, and any typed text is replaced
			// the next time the tag row is tapped.
			inputLayout.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
			KeyboardUtils.hideKeyboard(this, tagEdit);
			
		} else if(id == R.id.save) {
			KeyboardUtils.hideKeyboard(this, tagEdit);
			
			// The text is stored as typed and is shown in the name row right away.
			String name = tagEdit.getText().toString();
			rec.setName(name);
			
			inputLayout.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
			nameText.setText(name);
			
			// Only records with a positive item id are written back; otherwise the new name lives
			// only in memory. The holder gets the same JSON as the database row so both stay in
			// step.
			if(record != null && record.getItemId() > 0) {
				String json = DataUtils.toJson(rec, TagRecord.class);
				record.setValue(json);
				
				CursorReader.updateValue(this, record.getItemId(), json);
			}
		} else if(id == R.id.tv_tag) {
			inputLayout.setVisibility(View.VISIBLE);
			// Fills the input with the current name before opening the keyboard, so editing starts
			// from the existing tag.
			tagEdit.setText(rec.getName());
			KeyboardUtils.showKeyboard(this, tagEdit);
			editView.setVisibility(View.GONE);
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

}

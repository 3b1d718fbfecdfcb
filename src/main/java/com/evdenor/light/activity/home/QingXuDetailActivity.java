/*
 * Shows a mood record on a five-level scale. The mood value selects, at index value − 1, an
 * animated background, a title, a highlighted level marker, a tip, a description and one advice
 * line. Values above five are shown as five. Advice comes from AppUpdater's text config under the
 * level's key, or from the level's resource array when the config returns nothing.
 */
package com.evdenor.light.activity.home;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.BaseDetailActivity;
import ralviza.MoodModel;
import ralviza.MoodRunnable;
import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.Random;

public class QingXuDetailActivity extends BaseDetailActivity {

	/**
	 * The three arrays below are parallel, one entry per mood level 1 to 5, and are indexed with
	 * level − 1. levelIconIds is read only for its length, which caps the level.
	 */
	private static final int[] levelIconIds = new int[] {
			R.drawable.selector_mood_lv1, R.drawable.selector_mood_lv2,
			R.drawable.selector_mood_lv3, R.drawable.selector_mood_lv4,
			R.drawable.selector_mood_lv5 };

	private static final int[] levelBackgroundIds = new int[] {
			R.drawable.animation_normal_lv1,
			R.drawable.animation_normal_lv2,
			R.drawable.animation_normal_lv3,
			R.drawable.animation_normal_lv4,
			R.drawable.animation_normal_lv5 };

	private static final int[] levelViewIds = new int[] { R.id.level0,
			R.id.level1, R.id.level2, R.id.level3, R.id.level4 };

	private TextView titleView;
	private TextView dateView;
	private ImageView moodImageView;
	private TextView tipView;
	private TextView subtitleView;

	public QingXuDetailActivity() {
		super(R.layout.activity_qingxu);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.fragment_qingxu);
		this.titleBar.setBackground(2131558522);
		moodImageView = (ImageView) findViewById(R.id.mood_detail_level_icon);
		titleView = (TextView) findViewById(R.id.mood_detail_title);
		dateView = (TextView) findViewById(R.id.record_detail_subtitle);
		tipView = (TextView) findViewById(R.id.mood_detail_tip);
		subtitleView = (TextView) findViewById(R.id.mood_detail_description);
	}

	@Override
	public void initData() {
		MoodModel mood = record.getTarget(MoodModel.class);
		// Every lookup below uses lv − 1, so the value must be at least 1. Values past the array
		// length are clamped, so 7 becomes 5.
		int lv = mood.moodValue;
		if (lv > levelIconIds.length) {
			lv = levelIconIds.length;
		}
		String[] title = getResources().getStringArray(R.array.mood_titles);
		moodImageView.setBackgroundResource(levelBackgroundIds[lv - 1]);
		// The background set from the level's resource is read back as an AnimationDrawable and
		// started. The cast holds only if each levelBackgroundIds entry is an animation drawable.
		AnimationDrawable ad = (AnimationDrawable) moodImageView
				.getBackground();
		ad.start();
		titleView.setText(title[lv - 1]);
		// Marks the matching level view as selected. 300 ms later it runs a MoodRunnable built
		// with this activity and that view.
		View lv0 = findViewById(levelViewIds[lv - 1]);
		lv0.setSelected(true);
		lv0.postDelayed(new MoodRunnable(this, lv0), 300);
		dateView.setText(DataUtils.formatRelativeDate(this, record.getTime()));
		tipView.setText(getResources().getStringArray(R.array.mood_tips)[lv - 1]);
		subtitleView.setText(getResources().getStringArray(
				R.array.mood_description)[lv - 1]);
		StringBuilder sb = new StringBuilder();
		// The advice line is chosen with the record's own Random.
		Random random = record.getRandom();

		if (lv == 1) {
			String[] fatigues = AppUpdater.getTextConfigArray("dt_mood_advices1");
			if (fatigues == null || fatigues.length == 0) {
				fatigues = getResources().getStringArray(
						R.array.mood_advices_1);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		} else if (lv == 2) {
			String[] fatigues = AppUpdater.getTextConfigArray("dt_mood_advices2");
			if (fatigues == null || fatigues.length == 0) {
				fatigues = getResources().getStringArray(
						R.array.mood_advices_2);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		} else if (lv == 3) {
			String[] fatigues = AppUpdater.getTextConfigArray("dt_mood_advices3");
			if (fatigues == null || fatigues.length == 0) {
				fatigues = getResources().getStringArray(
						R.array.mood_advices_3);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);

		} else if (lv == 4) {
			String[] fatigues = AppUpdater.getTextConfigArray("dt_mood_advices4");
			if (fatigues == null || fatigues.length == 0) {
				fatigues = getResources().getStringArray(
						R.array.mood_advices_4);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		} else if (lv == 5) {
			String[] fatigues = AppUpdater.getTextConfigArray("dt_mood_advices5");
			if (fatigues == null || fatigues.length == 0) {
				fatigues = getResources().getStringArray(
						R.array.mood_advices_5);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		}

		// The advice goes into the view with the pilao_tips id, the same id the fatigue and sleep
		// screens use.
		TextView tipsView = (TextView) findViewById(R.id.pilao_tips);
		tipsView.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

}

/*
 * Shows a fatigue record. It reads PiLaoData from the record, or makes up a random one when there
 * is none, and draws it on the chart. For levels 1 to 4 it also sets the matching title,
 * description and one advice line. Advice lines come from AppUpdater's text config under a
 * per-level key, falling back to the app's resource array when the config gives nothing.
 */
package com.evdenor.light.activity.home;

import android.view.View;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.BaseDetailActivity;
import ralviza.PiLaoData;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.PiLaoView;

import java.util.Random;

public class PiLaoDetailActivity extends BaseDetailActivity {

	private PiLaoView graphView;
	private TextView titleView;
	private TextView descriptionView;

	public PiLaoDetailActivity() {
		super(R.layout.activity_pilao);
	}

	@Override
	public void initViews() {
		this.setHeaderTitle(R.string.fragment_pilao);
		this.titleBar.setBackground(2131558520);
		graphView = (PiLaoView) findViewById(R.id.pilao_chart);
		titleView = (TextView) findViewById(R.id.pilao_detail_title);
		descriptionView = (TextView) findViewById(R.id.pilao_detail_desc);
	}

	@Override
	public void initData() {
		PiLaoData data = record.getTarget(PiLaoData.class);
		// A record with no data, or with level 0, is treated as missing.
		if (data == null || data.level == 0) {
			// no data: random level at a random time within the last five days
			data = new PiLaoData();
			// nextInt(4) + 1 gives a level from 1 to 4, so the text branch below always runs for
			// made-up data.
			data.level = new Random().nextInt(4) + 1;
			// 8.64E07 ms is one day and 4.32E08 ms is five days. A draw of 0.5 puts the time 2.5
			// days before now.
			data.time = (long) (new Random().nextFloat() * 5.0F * 8.64E07F
					+ System.currentTimeMillis() - 4.32E08F);
		} else {
			data.time = record.getTime();
		}

		graphView.setData(data);
		// Levels outside 1 to 4 still draw the chart but leave the title, description and tips
		// untouched.
		if (data.level > 0 && data.level - 1 < 4) {
			titleView.setText(getResources().getStringArray(
					R.array.fatigue_description_title)[data.level - 1]);
			descriptionView.setText(getResources().getStringArray(
					R.array.fatigue_description)[data.level - 1]);
			StringBuilder sb = new StringBuilder();
			// The advice line is picked with the record's own Random rather than a fresh one.
			Random random = record.getRandom();

			if (data.level == 1) {
				String[] fatigues = AppUpdater.getTextConfigArray("dt_fatigue_advices1");
				if (fatigues == null || fatigues.length == 0) {
					fatigues = getResources().getStringArray(
							R.array.fatigue_advices_1);
				}
				sb.append(fatigues[random.nextInt(fatigues.length)]);
			} else if (data.level == 2) {
				String[] fatigues = AppUpdater.getTextConfigArray("dt_fatigue_advices2");
				if (fatigues == null || fatigues.length == 0) {
					fatigues = getResources().getStringArray(
							R.array.fatigue_advices_2);
				}
				sb.append(fatigues[random.nextInt(fatigues.length)]);
			} else if (data.level == 3) {
				String[] fatigues = AppUpdater.getTextConfigArray("dt_fatigue_advices3");
				if (fatigues == null || fatigues.length == 0) {
					fatigues = getResources().getStringArray(
							R.array.fatigue_advices_3);
				}
				sb.append(fatigues[random.nextInt(fatigues.length)]);

			} else if (data.level == 4) {
				String[] fatigues = AppUpdater.getTextConfigArray("dt_fatigue_advices4");
				if (fatigues == null || fatigues.length == 0) {
					fatigues = getResources().getStringArray(
							R.array.fatigue_advices_4);
				}
				sb.append(fatigues[random.nextInt(fatigues.length)]);
			}

			TextView tipsView = (TextView) findViewById(R.id.pilao_tips);
			tipsView.setText(sb.toString());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

}

/*
 * Shows the detail of a step record. initData turns the record into an HourData aggregate, fills a
 * 24-slot hour map, hands the map to the chart and writes the day's totals. onItemSelected later
 * reads the same map to show one hour's steps, distance and calories. initViews must run before
 * initData and onItemSelected, since both use the views it looks up. When the aggregate has no
 * hourly data, it is rebuilt from stored rows and saved back.
 */
package com.evdenor.light.activity.home;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import ralviza.BaseDetailActivity;
import ralviza.FilteredRecordItem;
import ralviza.RecordQuery;
import ralviza.CursorReader;
import ralviza.HourData;
import ralviza.DataUtils;
import ralviza.SelectionListener;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.JiBuView;

import java.util.List;

public class JiBuDetailActivity extends BaseDetailActivity implements SelectionListener{
	
	private JiBuView chartView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView stepsView;
	private TextView distanceView;
	private TextView caloriesView;
	/**
	 * Maps an hour index (0 to 23) to that hour's data. Only hours that have data get an entry, so
	 * a lookup for an empty hour returns null.
	 */
	private SparseArray<HourData> recordsByIndex;
	private TextView sleepTimeView;
	private TextView hoursView;
	private TextView minutesView;
	
	public JiBuDetailActivity(){
		super(R.layout.activity_jibu);
	}
	
	@Override
	public void initViews() {
		this.setHeaderTitle(R.string.record_detail);
		this.titleBar.setBackground(2131558525);
		titleView = (TextView)this.findViewById(R.id.jibu_detail_title);
		subtitleView = (TextView)this.findViewById(R.id.record_detail_subtitle);
		stepsView = (TextView)this.findViewById(R.id.jibu_detail_steps);
		distanceView = (TextView)this.findViewById(R.id.jibu_detail_distance);
		caloriesView = (TextView)this.findViewById(R.id.jibu_detail_calories);
		chartView = (JiBuView)findViewById(R.id.record_detail_chart);
		sleepTimeView = (TextView)findViewById(R.id.jibu_detail_sleep_time);
		hoursView = (TextView)findViewById(R.id.jibu_detail_sleep_hours);
		minutesView = (TextView)findViewById(R.id.jibu_detail_sleep_minutes);
		
		DataUtils.applyBoldFont(titleView);
		DataUtils.applyBoldFont(stepsView);
		DataUtils.applyBoldFont(distanceView);
		DataUtils.applyBoldFont(caloriesView);
		DataUtils.applyBoldFont(sleepTimeView);
		DataUtils.applyBoldFont(hoursView);
		DataUtils.applyBoldFont(minutesView);
	}

	@Override
	public void initData() {
		HourData hourData = record.getTarget(HourData.class);
		titleView.setText(hourData.getTitle());
		subtitleView.setText(DataUtils.formatShortDate(this, record.getTime())
				+ getString(R.string.data_cnt));
		// The per-hour fields start at zero until an hour is selected.
		stepsView.setText("0" + getString(R.string.steps));
		distanceView.setText("0" + getString(R.string.distance));
		caloriesView.setText("0" + getString(R.string.calories));
		recordsByIndex = new SparseArray<HourData>(24);
		// An aggregate with no hourly breakdown is rebuilt from its stored hourly rows, but not
		// for a FilteredRecordItem. The merged JSON is written to the record and the store, so the next
		// open skips this query.
		if(hourData.hours == null && !(record instanceof FilteredRecordItem)){
			List<HourData> hours = RecordQuery.queryHours(this, record.getItemId());
			hourData = new HourData();
			for(HourData sub : hours){
				hourData.merge(sub);
			}
			// Totals are derived only after every hourly row has been merged, so calculate sees
			// the whole day.
			hourData.calculate(profile);
			String json = DataUtils.toJson(hourData, HourData.class);
			record.setValue(json);
			CursorReader.updateValue(this, record.getItemId(), json);
		}
		// Records skipped by the rebuild above can still arrive with no hours. An empty 24-slot
		// array lets the loop run and lets the chart receive an empty map.
		if(hourData.hours == null){
			hourData.hours = new HourData[24];
		}
		for(int i=0, size = hourData.hours.length; i<size; ++i){
			HourData hour = hourData.hours[i];
			if(hour != null){
				recordsByIndex.put(i, hour);
			}
		}
		// Passes this activity, which implements SelectionListener, together with the record time
		// and the hour map.
		chartView.setData(this, record.getTime(), recordsByIndex);
		
		// This view shows the day's step total. The next views show calories / 1000 to one decimal
		// (2345 gives 2.3) and duration / 1000.
		sleepTimeView.setText(hourData.getSteps() + "");
		// Calories are computed on demand when the stored aggregate has none.
		if(hourData.calories == 0){
			hourData.calculate(profile);
		}
		hoursView.setText(String.format("%.1f", hourData.calories / 1000f));
		int deep = hourData.duration / 1000;
		minutesView.setText(deep + "");
		// formatDuration receives the duration already divided by 1000. An empty result leaves the
		// duration view untouched.
		String durationText = formatDuration(deep);
		if(!TextUtils.isEmpty(durationText)){
			TextView deepDurationView = (TextView)findViewById(R.id.jibu_detail_duration);
			deepDurationView.setVisibility(View.VISIBLE);
			deepDurationView.setText(durationText);
		}
		setCaptureView(chartView);
	}
	
	/**
	 * Builds the text from the largest unit down. Each unit that fits at least once appends its
	 * format with the count and passes the remainder on. Units come from resources and are treated
	 * as ascending, with units[0] the smallest. A value under one smallest unit gives an empty
	 * string.
	 */
	private String formatDuration(int durationInSeconds){
		int[] units = getResources().getIntArray(R.array.duration_units);
		String[] formats = getResources().getStringArray(R.array.duration_formats);
		if(durationInSeconds < units[0]){
			return "";
		}
		int deepSleepsInMinutes = durationInSeconds;
		StringBuilder sb = new StringBuilder();
		for(int i = units.length - 1; i >= 0; --i){
			int secondDiv = deepSleepsInMinutes/units[i];
			int secondMod = deepSleepsInMinutes%units[i];
			// near a whole smallest unit, fall back to the smallest unit only
			if(i < units.length/2 && deepSleepsInMinutes % units[0] <= 10){
				// Setting i to 0 makes the format below use the smallest unit's entry and ends the
				// loop after this pass. With four units, the check can fire only at i = 1 or i =
				// 0.
				i = 0;
				secondDiv = deepSleepsInMinutes / units[0];
				secondMod = deepSleepsInMinutes % units[0];
			}
			if(secondDiv > 0){
				sb.append(String.format(formats[i], secondDiv));
				deepSleepsInMinutes = secondMod;
			}
		}
		// The joined unit parts are inserted into the deep_sleep_duration string.
		return String.format(getString(R.string.deep_sleep_duration), sb.toString());
	}

	@Override
	public void onItemSelected(int position) {
		this.findViewById(R.id.jibu_detail_data).setVisibility(View.VISIBLE);
		if(recordsByIndex == null){
			stepsView.setText("0" + getString(R.string.steps));
			distanceView.setText("0" + getString(R.string.distance));
			caloriesView.setText("0" + getString(R.string.calories));
		}else{
			HourData data = recordsByIndex.get(position);
			if(data == null){
				stepsView.setText("0" + getString(R.string.steps));
				distanceView.setText("0" + getString(R.string.distance));
				caloriesView.setText("0" + getString(R.string.calories));
			}else{
				stepsView.setText(data.getSteps() + getString(R.string.steps));
				distanceView.setText(data.walkDistance + data.runDistance + getString(R.string.distance));
				caloriesView.setText(data.calories + getString(R.string.calories));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

}

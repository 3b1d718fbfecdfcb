/*
 * Heart-rate detail screen: shows one selected reading (value, relative date, level icon and text,
 * status and advice) beside an hour-by-hour set view of that day's readings. initData builds a
 * SparseArray keyed by hour of day, either from the list carried in the record when its type is 16
 * or by querying stored records of the same day, and shows the last or current reading. Picking an
 * hour in the set view calls onSelect, which redraws the details and logs an event. toggleView
 * swaps the chart and summary through the base class's switchViews.
 */
package com.evdenor.light.activity.home;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.BaseDetailActivity;
import ralviza.CursorReader;
import ralviza.SampleRecord;
import ralviza.HeartRateRecordList;
import ralviza.HeartRateRecord;
import ralviza.DataRecord;
import ralviza.BreathTypeUtil;
import ralviza.DataUtils;
import ralviza.AppUpdater;
import ralviza.SelectListener;
import ralviza.Analytics;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.XinLvSetView;
import com.evdenor.light.utils.widget.XinLvView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class XinLvDetailActivity extends BaseDetailActivity implements SelectListener {

	/**
	 * Indexed with BreathTypeUtil.levelOf(rec.type) - 1, so levelOf must return 1, 2 or 3.
	 */
	private static final int[] levelIcons = new int[] { 
		R.drawable.ic_level_good_rect, 
		R.drawable.ic_level_normal_rect, 
		R.drawable.ic_level_bad_rect, 
	};
	
	private TextView valueText;
	private TextView dateText;
	private ImageView levelIcon;
	private TextView levelText;
	private TextView statusText;
	private TextView levelDescText;
	private TextView adviceText;
	
	private XinLvView chartView;
	private XinLvSetView setView;
	
	private View summaryView;
	private View setContainer;
	
	public XinLvDetailActivity() {
		super(R.layout.activity_xinlv_detail);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.t_xinlv);
		titleBar.setTitle(R.string.recent_xinlv);
		
		summaryView = findViewById(R.id.summary);
		
		valueText = (TextView) findViewById(R.id.value);
		dateText = (TextView) findViewById(R.id.date);
		
		chartView = (XinLvView) findViewById(R.id.xinlv_chart);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		levelText = (TextView) findViewById(R.id.level);
		statusText = (TextView) findViewById(R.id.status);
		
		setContainer = findViewById(R.id.view_set_container);
		levelDescText = (TextView) findViewById(R.id.level_bs);
		adviceText = (TextView) findViewById(R.id.advice_bs); 
		setView = (XinLvSetView) findViewById(R.id.xinlv_set);
		
		DataUtils.applyBoldFont(valueText);
		DataUtils.applyBoldFont(dateText);
	}
	
	@Override
	public void initData() {
		// Keyed by hour of day (0 to 23); a later reading in the same hour replaces an earlier
		// one.
		SparseArray<HeartRateRecord> recs = new SparseArray<HeartRateRecord>(24);
		
		HeartRateRecord selectedRec = null;
		
		if(record.getType() == 16) {
			
			Calendar calendar = Calendar.getInstance();
			HeartRateRecordList recordList = record.getTarget(HeartRateRecordList.class);
			// The selection ends up as the last record in the list.
			for(HeartRateRecord r : recordList.records) {
				calendar.setTimeInMillis(r.time);
				recs.put(calendar.get(Calendar.HOUR_OF_DAY), r);
				
				selectedRec = r;
			}
			
		} else {
			SampleRecord rec = record.getTarget(SampleRecord.class);
			// The payload has no time of its own here, so the holder's time is copied in before
			// conversion.
			rec.timestamp = record.getTime();
		
			HeartRateRecord r = HeartRateRecord.fromSample(rec);
			selectedRec = r;
		
			// Queries type 3 records for the holder's day; a null result leaves the hour map
			// empty.
			ArrayList<DataRecord> list = CursorReader.queryRecords(this, 3, DataUtils.formatDay(record.getTime()));
			if(list != null) {
				Calendar calendar = Calendar.getInstance();
				for(DataRecord entry : list) {
					
					calendar.setTimeInMillis(entry.getTime());
					
					SampleRecord rec2 = DataUtils.fromJson(entry.getValue(), SampleRecord.class);
					rec2.timestamp = entry.getTime();
					
					recs.put(calendar.get(Calendar.HOUR_OF_DAY), HeartRateRecord.fromSample(rec2));
				}
			}
		}
		
		showDetails(selectedRec);
		
		// The set view gets the holder's time with the hour map, and this activity receives its
		// selections.
		setView.setData(record.getTime(), recs);
		setView.setOnSelectListener(this);

		initToggle();
		
		setCaptureView(setView);
	}
	
	private void showDetails(HeartRateRecord rec) {
		valueText.setText(rec.value+"");
		
		String date = DataUtils.formatRelativeDate(this, rec.time);
		dateText.setText(date);
		
		chartView.setValueData(rec);
		
		levelIcon.setImageResource(levelIcons[BreathTypeUtil.levelOf(rec.type) - 1]);
		levelText.setText(getResources().getStringArray(R.array.level_all)[BreathTypeUtil.levelOf(rec.type) - 1]);
		
		// The computed index picks entries from the level_xinlv, level_bs and level_bs_advice
		// arrays, which must cover it.
		int levelIndex = SampleRecord.computeLevel(context, rec.type, rec.value);
		
		statusText.setText(getResources().getStringArray(R.array.level_xinlv)[levelIndex]);
		
		// set view
		levelDescText.setText(getResources().getStringArray(R.array.level_bs)[levelIndex]);
		adviceText.setText(getResources().getStringArray(R.array.level_bs_advice)[levelIndex]);
		
		StringBuilder advice = new StringBuilder();
		// Seeding with the reading's time makes the same reading always pick the same advice, so
		// redraws and reopening show the same text.
		Random random = new Random(rec.time);
		String[] advices = null;
		
		if(levelIndex == 0) {
			
			// Config text from AppUpdater is preferred; a null or empty array falls back to the
			// bundled one. An index outside 0 to 2 leaves the advice empty.
			advices = AppUpdater.getTextConfigArray("dt_heart_advices1");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xinlv_advices_1);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 1) {
			
			advices = AppUpdater.getTextConfigArray("dt_heart_advices2");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xinlv_advices_2);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 2) {
			
			advices = AppUpdater.getTextConfigArray("dt_heart_advices3");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xinlv_advices_3);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
		}
		
		TextView testText = (TextView) findViewById(R.id.status_advice);
		testText.setText(advice.toString());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	protected void toggleView() {
		// Shows the chart when it is hidden and the summary when it is showing.
		if(chartView.getVisibility() != View.VISIBLE) {
			showChart();
		} else {
			showSummary();
		}
	}
	
	@Override
	protected void showSummary() {
		
		// Writes the set view's current size into its layout params before any switch.
		ViewGroup.LayoutParams params = setView.getLayoutParams();
		params.height = setView.getHeight();
		params.width = setView.getWidth();
		
		if(chartView.getVisibility() == View.VISIBLE) {
			
			ViewGroup parent = (ViewGroup) findViewById(R.id.container);
			// showChart passes the same four views in the opposite order.
			switchViews(parent, chartView, summaryView, setView, setContainer);
		}
	}
	
	@Override
	protected void showChart() {
		if(chartView.getVisibility() != View.VISIBLE) {
			ViewGroup parent = (ViewGroup) findViewById(R.id.container);
			switchViews(parent, summaryView, chartView, setContainer, setView);
		}
	}

	@Override
	public void onSelect(HeartRateRecord rec) {
		showDetails(rec);
		
		// The event name carries the holder type, for example "sl_16" for a list record.
		Analytics.onEvent(this, "sl_" + record.getType());
	}
	
}

/*
 * Blood-pressure detail screen: shows one selected reading as "high/low" with its relative date,
 * level icon, status and advice beside an hour-by-hour set view of that day's readings. initData
 * builds a SparseArray keyed by hour of day, either from the list carried in the record when its
 * type is 17 or, for a stored single sample, by querying the same day's records. Details and the
 * set view are filled only when a reading is selected. Picking an hour calls onSelect, which
 * redraws the details and logs an event. toggleView uses chartContainer's visibility to choose
 * between chart and summary, swapped through switchViews.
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
import ralviza.BloodPressureRecordList;
import ralviza.DailyRecord;
import ralviza.DataRecord;
import ralviza.BreathTypeUtil;
import ralviza.DataUtils;
import ralviza.AppUpdater;
import ralviza.OnSelectListener;
import ralviza.Analytics;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.XueYaSetView;
import com.evdenor.light.utils.widget.XueYaView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class XueYaDetailActivity extends BaseDetailActivity implements OnSelectListener {

	/**
	 * Indexed with BreathTypeUtil.levelOf(rec.type) - 1, so levelOf must return 1, 2 or 3.
	 */
	private static final int[] levelIcons = new int[] { 
		R.drawable.ic_level_good_round,
		R.drawable.ic_level_normal_round, 
		R.drawable.ic_level_bad_round 
	};
	
	private TextView valueText;
	private TextView dateText;
	private ImageView levelIcon;
	private TextView levelText;
	private TextView statusText;
	private TextView advice1Text;
	private TextView advice2Text;
	
	private XueYaView chartView;
	private TextView systolicText;
	private TextView timeText;
	private XueYaSetView setView;
	
	private View summaryView;
	private View setContainer;
	private View chartContainer;

	public XueYaDetailActivity() {
		super(R.layout.activity_xueya_detail);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.t_xueya);
		titleBar.setTitle(R.string.recent_xueya);
		
		summaryView = findViewById(R.id.summary);
		
		valueText = (TextView) findViewById(R.id.value);
		dateText = (TextView) findViewById(R.id.date);
		
		chartView = (XueYaView) findViewById(R.id.xueya_chart);
		systolicText = (TextView) findViewById(R.id.systolic);
		timeText = (TextView) findViewById(R.id.time);
		
		chartContainer = findViewById(R.id.view_chart_container);
		levelText = (TextView) findViewById(R.id.level);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		
		statusText = (TextView) findViewById(R.id.status);
		
		setView = (XueYaSetView) findViewById(R.id.xueya_set);
		
		setContainer = findViewById(R.id.view_set_container);
		advice1Text = (TextView) findViewById(R.id.level_bp);
		advice2Text = (TextView) findViewById(R.id.advice_bp); 
		
		DataUtils.applyBoldFont(dateText);
		DataUtils.applyBoldFont(valueText);
		DataUtils.applyBoldFont(timeText);
		DataUtils.applyBoldFont(systolicText);
	}
	
	@Override
	public void initData() {
		
		// Unlike the heart-rate screen, the toggle is set up before any data is read.
		initToggle();
		
		// Keyed by hour of day; a later reading in the same hour replaces an earlier one.
		SparseArray<DailyRecord> recs = new SparseArray<DailyRecord>(24);
		
		DailyRecord selectedRec = null;
		
		// For this type the holder carries a list. The last record becomes the selection; an
		// empty list leaves none, and no details are shown.
		if(record.getType() == 17) {
			
			Calendar calendar = Calendar.getInstance();
			BloodPressureRecordList recordList = record.getTarget(BloodPressureRecordList.class);
			for(DailyRecord r : recordList.records) {
				calendar.setTimeInMillis(r.time);
				recs.put(calendar.get(Calendar.HOUR_OF_DAY), r);
				
				selectedRec = r;
			}
			
		} else {
			
			SampleRecord rec = record.getTarget(SampleRecord.class);
			// The payload has no time of its own, so the holder's time is copied in before
			// conversion.
			rec.timestamp = record.getTime();
		
			DailyRecord r = DailyRecord.fromSample(rec);
			selectedRec = r;
		
			List<DataRecord> list = new ArrayList<DataRecord>();
			// Only a stored record (item id above zero) queries type 5 records of its day;
			// otherwise the list stays empty and the hour map gets nothing.
			if(record.getItemId() > 0) {
				list = CursorReader.queryRecords(this, 5, DataUtils.formatDay(rec.timestamp));
			}
			
			Calendar calendar = Calendar.getInstance();
			for(DataRecord entry : list) {
				
				calendar.setTimeInMillis(entry.getTime());
				
				SampleRecord rec2 = DataUtils.fromJson(entry.getValue(), SampleRecord.class);
				rec2.timestamp = entry.getTime();
					
				recs.put(calendar.get(Calendar.HOUR_OF_DAY), DailyRecord.fromSample(rec2));
			}
	
		}
		
		if(selectedRec != null) {
			showDetails(selectedRec);
			setView.setValueData(recs);
		}
		
		// The listener and capture view are set even when there is no selection.
		setView.setOnSelectListener(this);
		
		setCaptureView(setView);
	}

	private void showDetails(DailyRecord rec) {
		
		// Shows, for example, "120/80" for a high of 120 and a low of 80; the chart side repeats
		// the same text and date.
		valueText.setText(rec.highValue +"/"+rec.lowValue);
		
		String date = DataUtils.formatRelativeDate(this, rec.time);
		dateText.setText(date);
		
		chartView.setValueData(rec);
		
		systolicText.setText(rec.highValue +"/"+rec.lowValue);
		timeText.setText(date);
		
		levelIcon.setImageResource(levelIcons[BreathTypeUtil.levelOf(rec.type) - 1]);
		levelText.setText(getResources().getStringArray(R.array.level_all)[BreathTypeUtil.levelOf(rec.type) - 1]);
		
		// The index picks entries from level_xueya, level_bp and level_bp_advice, and values 0 to
		// 4 each choose one of five advice sets.
		int levelIndex = rec.levelIndex();
		
		statusText.setText(getResources().getStringArray(R.array.level_xueya)[levelIndex]);
		
		advice1Text.setText(getResources().getStringArray(R.array.level_bp)[levelIndex]);
		advice2Text.setText(getResources().getStringArray(R.array.level_bp_advice)[levelIndex]);
		
		StringBuilder advice = new StringBuilder();
		// Seeding with the reading's time makes the same reading always pick the same advice.
		Random random = new Random(rec.time);
		String[] advices = null;
		
		if(levelIndex == 0) {
			// Config text from AppUpdater is preferred; a null or empty array falls back to the
			// bundled one. An index outside 0 to 4 leaves the advice empty.
			advices = AppUpdater.getTextConfigArray("dt_bp_advices1");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xueya_advices_1);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 1) {
			advices = AppUpdater.getTextConfigArray("dt_bp_advices2");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xueya_advices_2);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 2) {
			advices = AppUpdater.getTextConfigArray("dt_bp_advices3");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xueya_advices_3);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 3) {
			advices = AppUpdater.getTextConfigArray("dt_bp_advices4");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xueya_advices_4);
			}
			
			advice.append(advices[random.nextInt(advices.length)]);
			
		} else if(levelIndex == 4) {
			advices = AppUpdater.getTextConfigArray("dt_bp_advices5");
			if(advices == null || advices.length == 0) {
				advices = getResources().getStringArray(R.array.xueya_advices_5);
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
		// Shows the chart when its container is hidden and the summary when it is showing.
		if(chartContainer.getVisibility() != View.VISIBLE) {
			showChart();
		} else {
			showSummary();
		}
	}

	@Override
	protected void showSummary() {
		if(chartContainer.getVisibility() == View.VISIBLE) {
			
			// Pins the set view to its current measured size and applies it before moving it back
			// into its container.
			ViewGroup.LayoutParams params = setView.getLayoutParams();
			params.height = setView.getHeight();
			params.width = setView.getWidth();
			setView.setLayoutParams(params);
			
			ViewGroup parent = (ViewGroup) findViewById(R.id.container);
			switchViews(parent, chartContainer, summaryView, setView, setContainer);
		}
	}

	@Override
	protected void showChart() {
		if(chartContainer.getVisibility() != View.VISIBLE) {
			
			ViewGroup parent = (ViewGroup) findViewById(R.id.container);
			// Passes the same four views as showSummary in the opposite order.
			switchViews(parent, summaryView, chartContainer, setContainer, setView);
		}
	}

	@Override
	public void onSelect(DailyRecord rec) {
		showDetails(rec);
		
		// The event name carries the holder type, for example "sl_17" for a list record.
		Analytics.onEvent(this, "sl_" + record.getType());
	}
}

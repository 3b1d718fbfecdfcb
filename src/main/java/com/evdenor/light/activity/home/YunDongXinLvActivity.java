/*
 * Shows one heart-rate record on a detail screen. initViews binds the date label, the chart and
 * two text views. initData formats the record's time, takes the record's HeartRateRecord target
 * and passes three inflated value views, then the model, to the chart. When the record's item id
 * is 0, a record built in place that spans the last four hours replaces the target.
 */
package com.evdenor.light.activity.home;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ralviza.BaseDetailActivity;
import ralviza.HeartRateRecord;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.YunDongXinLvView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YunDongXinLvActivity extends BaseDetailActivity {

	private TextView dateText;
	private YunDongXinLvView chartView;
	private TextView valueText;
	private TextView statusText;

	public YunDongXinLvActivity() {
		super(2130903093);
	}

	@Override
	public void initViews() {
		setHeaderTitle(2131165638);
		titleBar.setBackground(2131558526);
		dateText = (TextView) findViewById(R.id.tx_heart_date);
		chartView = (YunDongXinLvView) findViewById(R.id.heart_rate_view);
		valueText = (TextView) findViewById(R.id.tx_heart_rate_value);
		statusText = (TextView) findViewById(R.id.tx_hr_working_status);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void initData() {
		// The date pattern is read from a string resource, so the label's format follows the app's
		// text resources.
		SimpleDateFormat format = new SimpleDateFormat(getString(2131165212));
		dateText.setText(format.format(new Date(record.getTime())));

		HeartRateRecord model = record.getTarget(HeartRateRecord.class);
		// Sample values are shown when the id is 0
		if (record.getItemId() == 0) {
			model = new HeartRateRecord();
			// Times are in milliseconds: 1000 * 60 * 60 * 4 is 14,400,000 ms, which is four hours
			// before now. The middle point is two hours before now, and the end point is now.
			model.setStartTime(System.currentTimeMillis() - 1000 * 60 * 60 * 4);
			model.setMiddleTime(System.currentTimeMillis() - 1000 * 60 * 60 * 2);
			model.setEndTime(System.currentTimeMillis());
			model.setStartRate(80);
			model.setMiddleRate(100);
			model.setEndRate(70);
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// Each value view is inflated separately from the same layout with no parent, so the chart
		// receives three distinct views, one per value.
		View itemView = inflater.inflate(2130903130, null);
		((TextView) itemView.findViewById(R.id.tx_heart_rate_value)).setText(model.getFirstValue() + "");
		View itemView2 = inflater.inflate(2130903130, null);
		((TextView) itemView2.findViewById(R.id.tx_heart_rate_value)).setText(model.getSecondValue() + "");
		View itemView3 = inflater.inflate(2130903130, null);
		((TextView) itemView3.findViewById(R.id.tx_heart_rate_value)).setText(model.getThirdValue() + "");
		chartView.setViewSnapshots(itemView, itemView2, itemView3);
		chartView.setValueData(model);
	}
}

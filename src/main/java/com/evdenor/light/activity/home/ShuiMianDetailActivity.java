/*
 * Shows one night's sleep from a SleepDay record. initData gets the night's segments in one of two
 * ways: from the record, with filler segments inserted into the gaps, or from the database, in
 * which case they are saved back into the record. It then writes the durations and wake and deep
 * figures, maps the score to one of five quality bands that pick a title, advice and a random tip,
 * and passes the day and its segments to the chart. A toggle switches between the chart panel and
 * the expanded summary. While the chart panel shows, takeScreenshot appends the toggle button
 * beneath the card.
 */
package com.evdenor.light.activity.home;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.BaseDetailActivity;
import ralviza.FilteredRecordItem;
import ralviza.CursorReader;
import ralviza.DataUtils;
import ralviza.SleepDay;
import ralviza.SleepDao;
import ralviza.SportSleepModel;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.ShuiMianView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class ShuiMianDetailActivity extends BaseDetailActivity {

	private ShuiMianView chartView;
	private TextView scoreView;
	private View detailPanel;
	private View expandedPanel;
	private TextView qualityView;
	private TextView hoursView;
	private TextView minutesView;
	private TextView deepHoursView;
	private TextView deepMinutesView;
	private TextView wakeHoursView;
	private TextView wakeMinutesView;
	private TextView wakeCountView;
	private TextView sleepLevelView;
	private TextView adviceView;
	private View toggleView;

	public ShuiMianDetailActivity() {
		super(R.layout.activity_shuimian);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.sleep);
		this.titleBar.setBackground(2131558524);
		scoreView = (TextView) findViewById(R.id.sleep_collapse_score);
		chartView = (ShuiMianView) findViewById(R.id.sleep_chart);
		detailPanel = findViewById(R.id.sleep_detail_panel);
		expandedPanel = findViewById(R.id.record_detail_expanded);
		qualityView = (TextView) findViewById(R.id.sleep_detail_title);
		hoursView = (TextView) findViewById(R.id.day_detail_sleep_hours);
		minutesView = (TextView) findViewById(R.id.day_detail_sleep_minutes);
		wakeHoursView = (TextView) findViewById(R.id.record_detail_wake_hours);
		wakeMinutesView = (TextView) findViewById(R.id.record_detail_wake_minuts);
		deepHoursView = (TextView) findViewById(R.id.record_detail_deep_hours);
		deepMinutesView = (TextView) findViewById(R.id.record_detail_deep_minuts);
		wakeCountView = (TextView) findViewById(R.id.record_detail_wake_count);
		toggleView = findViewById(R.id.record_detail_collapse);
		sleepLevelView = (TextView) findViewById(R.id.sleep_detail_qualification);
		adviceView = (TextView)findViewById(R.id.record_detail_description);

		DataUtils.applyBoldFont(scoreView);
		DataUtils.applyBoldFont(qualityView);
		DataUtils.applyBoldFont(hoursView);
		DataUtils.applyBoldFont(minutesView);
		DataUtils.applyBoldFont(wakeHoursView);
		DataUtils.applyBoldFont(wakeMinutesView);
		DataUtils.applyBoldFont(deepHoursView);
		DataUtils.applyBoldFont(deepMinutesView);
		DataUtils.applyBoldFont(wakeCountView);
	}

	/** Adds a filler segment covering the gap from begin to end, if there is one. */
	private void addSegment(final ArrayList<SportSleepModel> list,
			final long begin, final long end, final int lv) {
		// begin > 0 skips the stretch before the first segment, because the caller starts lastEnd
		// at 0. begin < end skips neighbours that touch or overlap. The duration is in whole
		// minutes and truncated, so a 90,000 ms gap becomes 1. The filler gets state 32 and the
		// day's level.
		if (begin > 0 && begin < end) {
			SportSleepModel segment = new SportSleepModel();
			segment.setTimeAndZone(lv, begin);
			segment.setDuration((int) ((end - begin) / 60000));
			segment.setState(32);
			list.add(segment);
		}
	}

	@Override
	public void initData() {
		initToggle();
		View toggleButton = findViewById(R.id.record_detail_toggle);
		toggleButton.setOnClickListener(this);

		SleepDay day = record.getTarget(SleepDay.class);
		ArrayList<SportSleepModel> segmentList;
		if (day.segments != null) {
			// Copies the record's array into a growable list, so fillers can be added without
			// touching day.segments.
			segmentList = new ArrayList<SportSleepModel>(Arrays.asList(day.segments));
			long lastEnd = 0;
			ArrayList<SportSleepModel> list = new ArrayList<SportSleepModel>();
			for (int i = 0, size = segmentList.size(); i < size; ++i) {
				SportSleepModel segment = segmentList.get(i);
				addSegment(list, lastEnd, segment.getStartTime(), day.level);
				// Segment durations are in minutes. A start of 23:00 with 90 minutes gives a
				// lastEnd of 00:30, so a next start at 00:45 yields a 15-minute filler.
				lastEnd = segment.getStartTime() + segment.getDuration() * 60000L;
			}
			// Also fills any gap between the last segment and the night's end time.
			addSegment(list, lastEnd, day.endTime, day.level);
			if (list.size() > 0) {
				System.out.println("changed: " + list);
				segmentList.addAll(list);
				// Fillers were appended at the end, so sorting puts them back in SportSleepModel's
				// natural order.
				Collections.sort(segmentList);
			}
		} else if (record.getItemId() > 0 && !(record instanceof FilteredRecordItem)) {
			// Only a stored record (id above 0) that is not a FilteredRecordItem is looked up by
			// parent id. These segments get no fillers.
			segmentList = SleepDao.queryByParentId(this, record.getItemId());
			int len = segmentList.size();
			day.segments = new SportSleepModel[len];
			for (int i = 0; i < len; ++i) {
				SportSleepModel s = segmentList.get(i);
				day.segments[i] = s;
			}
			// The loaded segments are written into the stored JSON, so a later open that reads
			// that value takes the first branch.
			CursorReader.updateValue(this, record.getItemId(),
					DataUtils.toJson(day, SleepDay.class));
		} else {
			// Other records without segments give the chart an empty list.
			segmentList = new ArrayList<SportSleepModel>();
		}

		((TextView) findViewById(R.id.sleep_collapse_date))
				.setText(getString(R.string.sleep_quality,
						DataUtils.formatShortDate(this, record.getTime())));
		((TextView) findViewById(R.id.sleep_date_quality))
				.setText(getString(R.string.sleep_quality,
						DataUtils.formatShortDate(this, record.getTime())));
		scoreView.setText(day.getScoreText(profile));
		qualityView.setText(day.getScoreText(profile));
		// The night length in ms is split into hours and minutes: 27,000,000 ms gives 7 and 30.
		// Partial minutes are dropped.
		long sleepTime = day.endTime - day.startTime;
		hoursView.setText((sleepTime / 3600000) + "");
		minutesView.setText(((sleepTime % 3600000) / 60000) + "");
		// Wake and deep totals are in minutes, so 135 shows as 2 and 15.
		wakeHoursView.setText((day.wakeMinutes / 60) + "");
		wakeMinutesView.setText((day.wakeMinutes % 60) + "");
		deepHoursView.setText((day.deepMinutes / 60) + "");
		deepMinutesView.setText((day.deepMinutes % 60) + "");
		wakeCountView.setText(day.wakeCount + "");
		
		int qIndex = 0;
		
		// Score bands: up to 30 gives 0, above 30 up to 60 gives 1, up to 75 gives 2, up to 85
		// gives 3, and above 85 gives 4. A score of 70 gives 2. qIndex picks the title, the advice
		// text and the tip set.
		if(day.getScore(profile) <= 30){
			qIndex = 0;
		}else if(day.getScore(profile) > 30 && day.getScore(profile) <= 60){
			qIndex = 1;
		}else if(day.getScore(profile) > 60 && day.getScore(profile) <= 75){
			qIndex = 2;
		}else if(day.getScore(profile) > 75 && day.getScore(profile) <= 85){
			qIndex = 3;
		}else if(day.getScore(profile) > 85){
			qIndex = 4;
		}
		sleepLevelView.setText(getResources().getStringArray(R.array.sleep_titles)[qIndex]);
		adviceView.setText(getResources().getStringArray(R.array.sleep_advices)[qIndex]);
		
		StringBuilder sb = new StringBuilder();
		// Each band first tries its AppUpdater config key, then falls back to the resource array
		// when the result is null or empty. The line is drawn with the record's Random.
		Random random = record.getRandom();
		
		if(qIndex == 0){
			String[] fatigues = AppUpdater.getTextConfigArray("dt_sleep_advices1");
			if(fatigues == null || fatigues.length == 0){
				fatigues = getResources().getStringArray(R.array.sleep_advices_1);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		}else if(qIndex == 1){
			String[] fatigues = AppUpdater.getTextConfigArray("dt_sleep_advices2");
			if(fatigues == null || fatigues.length == 0){
				fatigues = getResources().getStringArray(R.array.sleep_advices_2);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		}else if(qIndex == 2){
			String[] fatigues = AppUpdater.getTextConfigArray("dt_sleep_advices3");
			if(fatigues == null || fatigues.length == 0){
				fatigues = getResources().getStringArray(R.array.sleep_advices_3);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);

		}else if(qIndex == 3){
			String[] fatigues = AppUpdater.getTextConfigArray("dt_sleep_advices4");
			if(fatigues == null || fatigues.length == 0){
				fatigues = getResources().getStringArray(R.array.sleep_advices_4);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		}else if(qIndex == 4){
			String[] fatigues = AppUpdater.getTextConfigArray("dt_sleep_advices5");
			if(fatigues == null || fatigues.length == 0){
				fatigues = getResources().getStringArray(R.array.sleep_advices_5);
			}
			sb.append(fatigues[random.nextInt(fatigues.length)]);
		}

		TextView tipsView = (TextView)findViewById(R.id.pilao_tips);
		tipsView.setText(sb.toString());
		
		// The chart gets the filled and sorted list. In the first branch, day.segments keeps the
		// unfilled array.
		chartView.setData(day, segmentList);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.record_detail_toggle) {
			toggleView();
		}
	}

	@Override
	protected void toggleView() {
		if (detailPanel.getVisibility() != View.VISIBLE) {
			showChart();
		} else {
			showSummary();
		}
	}

	@Override
	protected void showSummary() {
		if (detailPanel.getVisibility() == View.VISIBLE) {
			ViewGroup chartContainer = (ViewGroup) (findViewById(R.id.record_detail_layout));
			android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) chartContainer
					.getLayoutParams();
			// Weight 0 plus the current pixel height pins the chart container at its present size,
			// so its weight no longer resizes it when the panels switch.
			lp.weight = 0;
			lp.height = chartContainer.getHeight();
			chartContainer.setLayoutParams(lp);
			switchViews((ViewGroup) findViewById(R.id.content), detailPanel,
					expandedPanel, findViewById(R.id.back),
					toggleView);
		}
	}

	@Override
	protected void showChart() {
		if (detailPanel.getVisibility() != View.VISIBLE) {
			// Arguments are in the reverse order of showSummary.
			switchViews((ViewGroup) findViewById(R.id.content),expandedPanel,
					detailPanel, toggleView, findViewById(R.id.back));
		}
	}
	
	@Override
	public Bitmap takeScreenshot() {
		Bitmap bitmap = super.takeScreenshot();
		// The image is extended only while the chart panel shows. Otherwise the base screenshot is
		// returned as is.
		if(detailPanel.getVisibility() == View.VISIBLE){
			View decor = getWindow().getDecorView();
			decor.buildDrawingCache();
			Rect visibleRect = new Rect();
			decor.getWindowVisibleDisplayFrame(visibleRect);
			// The top of the visible display frame gives the status bar height. It is used to turn
			// screen coordinates into screenshot coordinates.
			int statusHeight = visibleRect.top;
			
			View content = findViewById(android.R.id.content);
			if(content != null && content instanceof ViewGroup){
				// Takes the first child of the content frame; its background fills the added
				// strip.
				content = ((ViewGroup)content).getChildAt(0);
			}
			
			if(content != null && content.getVisibility() == View.VISIBLE){
				if(content instanceof ViewGroup){
					android.graphics.drawable.Drawable bg = content.getBackground();
					findViewById(R.id.card_back).getGlobalVisibleRect(visibleRect);
					// card_back's bottom on screen, minus the status bar height, gives the y in
					// the screenshot where the button goes.
					int bottom = visibleRect.bottom - statusHeight;
					
					// append the toggle button below the visible card
					View button = findViewById(R.id.record_detail_toggle);
					int width = bitmap.getWidth();
					// The button is measured at exactly the screenshot width with free height,
					// then laid out at the origin so it can be drawn outside the window.
					button.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
					int buttonHeight = button.getMeasuredHeight();
					// The height grows only when needed: with bottom 1200, a 150 px button and a
					// 1280 px image, the new height is 1350.
					Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), Math.max(bitmap.getHeight(), bottom+buttonHeight), Bitmap.Config.ARGB_8888);
					
					android.graphics.Canvas canvas = new android.graphics.Canvas(newBitmap);
					
					android.graphics.Paint paint = new android.graphics.Paint();
					paint.setAntiAlias(true);
					canvas.drawBitmap(bitmap, 0, 0, paint);
					// The source bitmap is recycled once it is copied and must not be used after
					// this.
					bitmap.recycle();
					// CLEAR mode wipes everything from the card's bottom to the image bottom
					// before the background and button are drawn there.
					paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
					visibleRect.left = 0;
					visibleRect.right = newBitmap.getWidth();
					visibleRect.top = bottom;
					visibleRect.bottom = newBitmap.getHeight();
					canvas.drawRect(visibleRect, paint);
					paint.setXfermode(null);
					// The root background is stretched over the cleared strip. With no background,
					// the strip stays transparent.
					if(bg != null){
						bg.setBounds(visibleRect);
						bg.draw(canvas);
					}
					
					canvas.save();
					// Shifts the origin down to the card's bottom so the button, laid out at 0,0,
					// lands below it. save and restore keep the shift from outlasting the draw.
					canvas.translate(0, bottom);
					button.buildDrawingCache();
					button.draw(canvas);
					canvas.restore();
					
					bitmap = newBitmap;
				}
			}
		}
		return bitmap;
	}

}

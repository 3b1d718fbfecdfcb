/*
 * Shows one day's heart rate readings arranged by hour of day, plus the reading for a chosen hour.
 * When data is bound, onDataBound builds an hour-keyed table from the bound item, passes it to the
 * matrix view and writes the date label. onDataBound uses the views that initViews looks up, so
 * initViews must have run first. Picking a cell in the matrix calls onSelectChanged, which shows
 * that hour's value and advice and records the hour and a share level. createShareModel later
 * reads both, together with the displayed texts.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralviza.HeartRateData.HeartRateEntry;
import ralviza.SelectionHost.OnSelectChangeListener;
import ralviza.ShareHelper.ShareContent;
import ralviza.ShareHelper.ShareItem;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.HrMatrixView;

import java.util.ArrayList;
import java.util.Calendar;

public class HeartRateDetailFragment extends DateNavFragment implements View.OnClickListener, OnSelectChangeListener {
	
	private TextView dateView;
	private TextView hrValueView;
	private TextView adviceView;
	private HrMatrixView hrMatrixView;
	// entries keyed by hour of day
	private SparseArray<HeartRateEntry> hourData = new SparseArray<>(24);
	/**
	 * Hour last picked in the matrix. It starts at 0, so sharing before any pick uses the midnight
	 * hour's entry.
	 */
	private int selectedHour;
	/**
	 * Share level derived from the selected entry's risk level; it is passed as fatigueLevel when
	 * sharing.
	 */
	private int hrState;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	@SuppressLint("InflateParams") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.main_ui_heart_rate_detail, null, false);
		return rootView;
	}
	
	/**
	 * Refills the hourData table from the model. Only types 16 and 3 are handled, and for any
	 * other type the table ends up empty. Each reading is keyed by the hour of its timestamp in
	 * the device's time zone, so readings at 08:10 and 08:50 both land on key 8 and the one met
	 * last in the loop wins.
	 */
	private void loadData(HomeSubDataModel model) {
		SparseArray<HeartRateEntry> hourData = this.hourData;
		// The table is a field reused across binds, so it is emptied first to drop the previous
		// day's hours.
		hourData.clear();
        if(model.getType() == 16) {
        	final Calendar cal = Calendar.getInstance();
        	for (HeartRateEntry heartRateEntry : model.getTarget(HeartRateData.class).items) {
                cal.setTimeInMillis(heartRateEntry.time);
                final int hour = cal.get(Calendar.HOUR_OF_DAY);
                hourData.put(hour, heartRateEntry);
            }
        } else if(model.getType() == 3) {
        	// Stamps the model's own record with the item time, then fetches that day's records;
        	// each stored JSON value is parsed, given its record time and converted into a heart
        	// rate entry.
        	model.getTarget(BloodPressureRecord.class).time = model.getTime();
        	ArrayList<DataRecord> records = CursorReader.queryRecords(getActivity(), 3, DataUtils.formatDay(model.getTime()));
        	// A null query result leaves the table empty, which the matrix and selection then
        	// treat as hours without values.
        	if(records != null) {
        		final Calendar cal = Calendar.getInstance();
        		for(DataRecord record : records) {
        			cal.setTimeInMillis(record.getTime());
        			BloodPressureRecord bpRecord = DataUtils.fromJson(record.getValue(), BloodPressureRecord.class);
        			bpRecord.time = record.getTime();
        			final int hour = cal.get(Calendar.HOUR_OF_DAY);
        			hourData.put(hour, HeartRateEntry.fromRecord(bpRecord));
        		}
        	}
        }
	}
	
	/**
	 * Only the date label depends on the day here; the readings themselves come from loadData.
	 */
	private void loadDayData() {
		final long time = item.getTime();
		dateView.setText(DataUtils.formatUiDate(activity, time));
	}
	
	@Override
	protected void initViews() {
		dateView = (TextView) findView(R.id.tv_date);
		datePicker.setBackgroundColor(getResources().getColor(R.color.lineBg));
		dateView.setTextColor(getResources().getColor(R.color.date_color_blue));
		prevArrow.setImageResource(R.drawable.date_picker_left_arrow_blue);
		nextArrow.setImageResource(R.drawable.date_picker_right_arrow_blue);
		hrValueView = (TextView) findView(R.id.hr_value);
		adviceView = (TextView) findView(R.id.advice_hr);
		hrMatrixView = (HrMatrixView) findView(R.id.hr_matrix_view);
		hrMatrixView.setOnSelectChangeListener(this);
	}
	
	/**
	 * Order matters: the table must be filled before it is handed to the matrix view.
	 */
	@Override
	protected void onDataBound() {
		loadData(item);
        hrMatrixView.setHrData(hourData);
		loadDayData();
	}

	@Override
	public void onSelectChanged(int selectIndex) {
		selectedHour = selectIndex;
		// An hour without a reading shows the no-value text and clears the advice. hrState is left
		// untouched, which does not affect sharing because createShareModel returns null for such
		// an hour.
		HeartRateEntry entry = hourData.get(selectIndex);
		if(entry == null) {
			hrValueView.setText(getString(R.string.cardio_no_value));
			adviceView.setText("");
		} else {
			hrValueView.setText(String.valueOf(entry.value));
			int level = BloodPressureRecord.computeRiskLevel(null, entry.state, entry.value);
			// map the heart rate class to the share level
			switch(level) {
			case 0:
				hrState = 0;
				break;
			case 1:
				hrState = 2;
				break;
			case 2:
				hrState = 1;
				break;
			// Risk levels outside 0 to 2 keep the hrState set by an earlier selection.
			default:
				break;
			}
			adviceView.setText(DataUtils.getHeartRateAdvice(getActivity(), entry));
		}
	}

	@Override
	protected ShareContent createShareModel() {
		HeartRateEntry entry = hourData.get(selectedHour);
		if(entry == null) {
			return null;
		}
		ShareContent model = new ShareContent();
		model.type = 3;
		model.date = dateView.getText().toString();
		model.items = new ShareItem[] {
			new ShareItem(getString(R.string.ui_home_sub_xinlv), hrValueView.getText().toString(), getString(R.string.ui_home_sub_xinlv_unit))
		};
		model.fatigueLevel = hrState;
		return model;
	}
}

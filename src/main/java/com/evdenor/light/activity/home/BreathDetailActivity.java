/*
 * Shows one breath record in detail. initData reads the BreathRecordList from the inherited
 * record, indexes its entries by hour of day for BreathSetView, and shows one entry through
 * showRecord. Picking an hour in the set view calls onSelect, which runs showRecord again with
 * that entry.
 */
package com.evdenor.light.activity.home;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.BaseDetailActivity;
import ralviza.BreathRecordList;
import ralviza.BreathRecord;
import ralviza.BreathTypeUtil;
import ralviza.DataUtils;
import ralviza.BreathSelectListener;
import ralviza.Analytics;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.BreathSetView;
import com.evdenor.light.utils.widget.BreathView;

import java.util.Calendar;

public class BreathDetailActivity extends BaseDetailActivity implements BreathSelectListener {
    /**
     * Indexed by BreathTypeUtil.getTypeIndex(...) - 1, so type indexes 1 to 3 map to these three
     * icons; the breath_detail_types string array is indexed the same way.
     */
    private static final int[] typeIcons=new int[] {
            R.drawable.btn_breath_score_big_calm, R.drawable.btn_breath_score_big_adaptability,
            R.drawable.btn_breath_score_big_pressure
    };

    public BreathDetailActivity(){
        super(R.layout.activity_breath_detail);
    }
    private TextView valueText, timeText, typeNameText;
    private ImageView typeIcon;
    private BreathSetView setView;
    private BreathView breathView;

    @Override
    public void initViews() {
        setHeaderTitle(R.string.common_title_breath);
        titleBar.setBackground(2131558523);
        valueText = (TextView) findViewById(R.id.breath_detail_main_score);
        timeText = (TextView)findViewById(R.id.breath_detail_main_date);
        typeIcon=(ImageView)findViewById(R.id.breath_detail_main_type_icon);
        typeNameText=(TextView)findViewById(R.id.breath_detail_main_type_text);
        setView = (BreathSetView)findViewById(R.id.breath_detail_set_view);
        breathView = (BreathView)findViewById(R.id.breath_pieView);

        DataUtils.applyBoldFont(valueText);
        DataUtils.applyBoldFont(timeText);
    }

    @Override
    public void initData() {
        BreathRecordList bl= record.getTarget(BreathRecordList.class);

        // Keyed by hour of day (0 to 23), hence capacity 24; two records in the same hour leave
        // only the later one in iteration order.
        SparseArray<BreathRecord> rl=new SparseArray<BreathRecord>(24);
        BreathRecord firstRecord=null;
        Calendar cal=Calendar.getInstance();
        for(BreathRecord br : bl.records) {
            // After the loop this holds the last record of bl.records, which is the one shown
            // first.
            firstRecord=br;
            cal.setTimeInMillis(br.time);
            rl.put(cal.get(Calendar.HOUR_OF_DAY), br);
        }

        showRecord(firstRecord);

        // The set view gets the record's time and the hourly map and reports selections back to
        // onSelect.
        setView.setData(record.getTime(), rl);
        setView.setOnSelectListener(this);
        setCaptureView(setView);
    }

    private void showRecord(BreathRecord record){
        // Concatenation with an empty string turns the numeric score into text.
        valueText.setText(""+record.score);

        String recordTime=DataUtils.formatRelativeDate(this, record.time);
        timeText.setText(recordTime);
        typeIcon.setImageResource(typeIcons[BreathTypeUtil.getTypeIndex(record.typeValue)-1]);
        typeNameText.setText(this.getResources().getStringArray(R.array.breath_detail_types)
                [BreathTypeUtil.getTypeIndex(record.typeValue)-1]);

        breathView.setValueData(record);

        // this.record is the inherited detail record, not the parameter, so the event name depends
        // on that record's type and is logged again on every selection.
        Analytics.onEvent(this, "sl_"+this.record.getType());
    }

    @Override
	public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onDataEmpty() {

    }

    @Override
    protected void onDataUpdate() {

    }

    @Override
    protected void onDataRefresh() {

    }

    @Override
    public void onSelect(BreathRecord record) {
        showRecord(record);
    }
}

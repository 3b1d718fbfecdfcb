/*
 * Shows one day's mood and fatigue measurements on a 24-hour body-state view, with advice for each
 * hour and a day summary mode. onDataBound binds each day: it resets summary mode, then
 * goToPrevDay reads the item's BodyState, fills the hour-keyed mood and fatigue maps and passes
 * them to the view. Picking an hour calls onIndexSelected, which stores currentMood and
 * currentFatigue. It then goes through updateAdviceVisibility to goToNextDay and loadDayData,
 * which fill the advice texts. The convert button toggles converted to switch between those
 * per-hour texts and the day's percentage summary, and createShareModel builds different share
 * content for each mode.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.BodyStateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BodyStateDetailFragment extends DateNavFragment
        implements BodyStateView.SelectListener {
    private TextView dateView;
    private BodyStateView bodyStateView;
    /**
     * Hour-keyed maps taken from the bound BodyState. A missing key means there was no measurement
     * in that hour.
     */
    private HashMap<Integer, MoodModel> moodByHour;
    private HashMap<Integer, FatigueRecord> fatigueByHour;
    /**
     * True in day summary mode and false in per-hour advice mode. It is reset to false whenever a
     * new day is bound.
     */
    private boolean converted;

    private TextView descTitleView;
    private TextView modeDescView;
    private TextView measureCountView;
    private ImageView convertView;
    private TextView moodAdviceView;
    private TextView fatigueAdviceView;

    private View modeSettingView;
    private View measureModeLayout;

    private BodyState summary;

    /**
     * The selected hour's entries. Each is null when no hour is selected or when that hour has no
     * measurement of its kind.
     */
    private MoodModel currentMood;
    private FatigueRecord currentFatigue;

    public BodyStateDetailFragment() {
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_body_state, null, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        dateView = (TextView) findView(R.id.tv_date);
        moodAdviceView = (TextView) findView(R.id.tv_mood_advice);
        fatigueAdviceView = (TextView) findView(R.id.tv_fatigue_advice);

        dateView.setTextColor(getResources().getColor(R.color.body_state_title_date));
        bodyStateView = (BodyStateView) findView(R.id.body_view);
        prevArrow.setImageResource(R.drawable.bg_body_state_left_arrow);
        nextArrow.setImageResource(R.drawable.bg_body_state_right_arrow);

        descTitleView = (TextView) findView(R.id.tv_desc_title);
        modeDescView = (TextView) findView(R.id.tv_mode_desc);
        measureModeLayout = findView(R.id.rl_measure_mode);
        modeSettingView = findView(R.id.tv_mode_setting);
        measureCountView = (TextView) findView(R.id.tv_measure_count);
        convertView = (ImageView) findView(R.id.tv_convert);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode. Both branches end by passing the new value to the
                // view's 24-hour flag.
                converted = !converted;
                if (converted) {
                    descTitleView.setText(getString(R.string.body_state_desc));
                    convertView.setImageResource(R.drawable.bodystate_convert_on);

                    // collects the distinct hours that have a measurement
                    SparseArray<Integer> sArray = new SparseArray<Integer>();
                    if (moodByHour != null) {
                        for (Integer i : moodByHour.keySet()) {
                            if (sArray.get(i) == null) {
                                sArray.put(i, 1);
                            }
                        }
                        // Summary text appears only for a kind whose map is non-null. A null map
                        // leaves that advice view as it was.
                        moodAdviceView.setVisibility(View.VISIBLE);
                        moodAdviceView.setText(summary.getMoodPercentDesc());
                    }
                    if (fatigueByHour != null) {
                        for (Integer j : fatigueByHour.keySet()) {
                            if (sArray.get(j) == null) {
                                sArray.put(j, 1);
                            }
                        }
                        fatigueAdviceView.setVisibility(View.VISIBLE);
                        fatigueAdviceView.setText(summary.getFatiguePercentDesc());
                    }

                    measureCountView.setVisibility(View.VISIBLE);

                    // The count is the union of hours from both maps. For example, moods at hours
                    // 8 and 9 and fatigue at hours 9 and 10 give a count of 3.
                    measureCountView.setText(getString(R.string.body_state_measure_count, String.valueOf(sArray.size())));
                } else {
                    measureCountView.setVisibility(View.GONE);
                    // Leaving summary mode restores the advice for whichever hour is still
                    // selected.
                    updateAdviceVisibility(currentMood,currentFatigue);
                    descTitleView.setText(getString(R.string.ui_body_state_advice));
                    convertView.setImageResource(R.drawable.bodystate_convert_off);
                }
                bodyStateView.set24Hour(converted);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The measure-mode row is only touched when items is non-null and the item is not a
        // FilteredRecordItem. Otherwise the row keeps whatever visibility it already has.
        if(items != null && !(item instanceof FilteredRecordItem)) {
            if (LightApplication.isDeviceBound() && DataUtils.isSpecialDevice()) {
                measureModeLayout.setVisibility(View.VISIBLE);
                // Only modes 0 and 1 have texts. Any other stored value leaves the description
                // unchanged.
                int measureMode = LightProvider.getFcspInt("body_measure_mode");
                if (measureMode == 0) {
                    modeDescView.setText(getString(R.string.cardio_measure_mode, getString(R.string.bracelet_measure_mode_default)));
                } else if(measureMode == 1){
                    modeDescView.setText(getString(R.string.cardio_measure_mode, getString(R.string.bracelet_body_custom_mode_desc)));
                }
                modeSettingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openWithAnim(BraceletSettingActivity.class, true);
                    }
                });
            } else {
                measureModeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the current item as the shown day. It clears the hour selection, loads the BodyState
     * maps into the view with this fragment as listener and sets both date labels. With nothing
     * selected, the advice views and the title are then hidden.
     */
    private void goToPrevDay() {
        currentMood = null;
        currentFatigue = null;
        dateView.setText(DataUtils.formatUiDate(activity, item.getTime()));
        summary = item.getTarget(BodyState.class);
        fatigueByHour = summary.getFatigues();
        moodByHour = summary.getMoods();
        bodyStateView.setData(moodByHour, fatigueByHour, this);
        dateText.setText(DataUtils.formatUiDate(activity, item.getTime()));
        updateAdviceVisibility(currentMood,currentFatigue);
    }

    /**
     * Advice for each kind is filled only when that kind's entry exists, and hidden otherwise. The
     * title's visibility checks the fields rather than the parameters. Every caller here passes
     * currentMood and currentFatigue, so the two agree.
     */
    private void updateAdviceVisibility(MoodModel mood,FatigueRecord fatigue){
        if (mood != null) {
            // goToNextDay fills the mood advice by reading currentMood, which is non-null here
            // because the caller passed that field.
            goToNextDay();
        } else {
            moodAdviceView.setVisibility(View.GONE);
        }
        //疲劳度
        if (fatigue != null) {
            // loadDayData fills the fatigue advice from currentFatigue.
            loadDayData();
        } else {
            fatigueAdviceView.setVisibility(View.GONE);
        }
        if (currentMood == null && currentFatigue == null) {
            descTitleView.setVisibility(View.GONE);
        } else {
            descTitleView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onDataBound() {
        // A new day always starts in per-hour mode, so the summary-mode labels and icon are
        // switched back before binding.
        if (converted) {
            converted = false;
            measureCountView.setVisibility(View.GONE);
            descTitleView.setText(getString(R.string.ui_body_state_advice));
            convertView.setImageResource(R.drawable.bodystate_convert_off);
        }
        goToPrevDay();
    }

    //疲劳度
    public void loadDayData() {
        // Needs a non-null currentFatigue. An invalid record changes nothing, so the view keeps
        // its previous visibility. Values 1–4 each pick one line from a configured array, falling
        // back to the bundled resource array when that is null or empty. A valid value outside 1–4
        // shows the view with empty text.
        FatigueRecord record = currentFatigue;
        if (record.isValid()) {
            StringBuilder advices = new StringBuilder();
            // The line index is random.nextInt(length), so a 5-line array yields 0–4. The empty
            // check below keeps a zero-length config array away from nextInt, which throws on 0.
            Random random = item.getRandom();
            String[] advice = null;
            if (record.value == 1) {
                advice = AppUpdater.getTextConfigArray("dt_fatigue_advices1");
                if (advice == null || advice.length == 0) {
                    advice = getResources().getStringArray(R.array.dt_fatigue_advices1);
                }
                advices.append(advice[random.nextInt(advice.length)]);
            } else if (record.value == 2) {
                advice = AppUpdater.getTextConfigArray("dt_fatigue_advices2");
                if (advice == null || advice.length == 0) {
                    advice = getResources().getStringArray(R.array.dt_fatigue_advices2);
                }
                advices.append(advice[random.nextInt(advice.length)]);
            } else if (record.value == 3) {
                advice = AppUpdater.getTextConfigArray("dt_fatigue_advices3");
                if (advice == null || advice.length == 0) {
                    advice = getResources().getStringArray(R.array.dt_fatigue_advices3);
                }
                advices.append(advice[random.nextInt(advice.length)]);
            } else if (record.value == 4) {
                advice = AppUpdater.getTextConfigArray("dt_fatigue_advices4");
                if (advice == null || advice.length == 0) {
                    advice = getResources().getStringArray(R.array.dt_fatigue_advices4);
                }
                advices.append(advice[random.nextInt(advice.length)]);
            }

            fatigueAdviceView.setVisibility(View.VISIBLE);
            fatigueAdviceView.setText(advices.toString());
        }

    }

    /**
     * Picks one mood line the same way loadDayData picks a fatigue line: the configured array
     * first, then the bundled array as fallback.
     */
    private void goToNextDay() {
        // Needs a non-null currentMood. Mood values run 1–5 and, unlike fatigue, there is no
        // isValid check. Any other value shows the view with empty text.
        MoodModel mood = currentMood;
        int moodLevel = mood.moodValue;
        StringBuilder advices = new StringBuilder();
        Random random = item.getRandom();
        String[] advice = null;
        if (moodLevel == 1) {
            advice = AppUpdater.getTextConfigArray("dt_mood_advices1");
            if (advice == null || advice.length == 0) {
                advice = getResources().getStringArray(R.array.dt_mood_advices1);
            }
            advices.append(advice[random.nextInt(advice.length)]);
        } else if (moodLevel == 2) {
            advice = AppUpdater.getTextConfigArray("dt_mood_advices2");
            if (advice == null || advice.length == 0) {
                advice = getResources().getStringArray(R.array.dt_mood_advices2);
            }
            advices.append(advice[random.nextInt(advice.length)]);
        } else if (moodLevel == 3) {
            advice = AppUpdater.getTextConfigArray("dt_mood_advices3");
            if (advice == null || advice.length == 0) {
                advice = getResources().getStringArray(R.array.dt_mood_advices3);
            }
            advices.append(advice[random.nextInt(advice.length)]);
        } else if (moodLevel == 4) {
            advice = AppUpdater.getTextConfigArray("dt_mood_advices4");
            if (advice == null || advice.length == 0) {
                advice = getResources().getStringArray(R.array.dt_mood_advices4);
            }
            advices.append(advice[random.nextInt(advice.length)]);
        } else if (moodLevel == 5) {
            advice = AppUpdater.getTextConfigArray("dt_mood_advices5");
            if (advice == null || advice.length == 0) {
                advice = getResources().getStringArray(R.array.dt_mood_advices5);
            }
            advices.append(advice[random.nextInt(advice.length)]);
        }

        moodAdviceView.setVisibility(View.VISIBLE);
        moodAdviceView.setText(advices.toString());
    }

    /**
     * Per-hour mode shares the selected hour's fatigue and mood names, or returns null when
     * neither is selected. Summary mode shares the whole day's BodyState with no items.
     */
    @Override
    protected ShareHelper.ShareContent createShareModel() {
        // -1 marks a kind that is absent from the share. Fatigue values 1–4 map to indexes 0–3,
        // and mood values 1–5 map to 0–4, into the type-name arrays.
        int fatigueIndex = -1;
        int moodIndex = -1;

        ShareHelper.ShareContent model = null;
        if (!converted) {
            if (currentFatigue != null || currentMood != null) {

                // Items go in a fixed order, fatigue before mood. For example, fatigue 3 and mood
                // 1 give names at type indexes 2 and 0, with fatigueLevel 2 and moodType 0.
                ArrayList<ShareHelper.ShareItem> items = new ArrayList<>();
                if (currentFatigue != null) {
                    //疲劳值
                    if (currentFatigue.value == 1) {
                        fatigueIndex = 0;
                    } else if (currentFatigue.value == 2) {
                        fatigueIndex = 1;
                    } else if (currentFatigue.value == 3) {
                        fatigueIndex = 2;
                    } else if (currentFatigue.value == 4) {
                        fatigueIndex = 3;
                    }
                    items.add(new ShareHelper.ShareItem(activity.getString(R.string.ui_home_fatigue),
                            activity.getResources().getStringArray(R.array.dt_fatigue_type)[fatigueIndex], ""));
                }
                if (currentMood != null) {
                    int level = 1;
                    switch (currentMood.moodValue) {
                        case 1:
                            level = 0;
                            break;

                        case 2:
                            level =1;
                            break;
                        case 3:
                            level = 2;
                            break;

                        case 4:
                            level = 3;
                            break;

                        case 5:
                            level = 4;
                            break;
                        default:
                            level=-1;
                    }
                    moodIndex = level;

                    items.add(new ShareHelper.ShareItem(activity.getString(R.string.ui_home_mood),
                            activity.getResources().getStringArray(R.array.dt_mood_type)[level], ""));

                }

                model = new ShareHelper.ShareContent();
                model.type = 6;

                // Uses dateText, which goToPrevDay set to the same formatted date as dateView.
                model.date = dateText.getText().toString();
                model.items = new ShareHelper.ShareItem[items.size()];
                for (int i = 0; i < model.items.length; i++) {
                    model.items[i] = items.get(i);
                }
                model.fatigueLevel = fatigueIndex;
                model.moodType = moodIndex;
            }
        } else {
            model = new ShareHelper.ShareContent();
            model.type = 6;
            model.date = dateText.getText().toString();
            // Summary mode shares the whole BodyState, read again from the item rather than from
            // the summary field.
            model.bodyState = item.getTarget(BodyState.class);
            model.items = null;
        }
        return model;
    }

    /**
     * index is used directly as the hour key. An hour with no entry yields null and clears that
     * selection, while a null map keeps the previous value.
     */
    @Override
    public void onIndexSelected(int index) {

        if(moodByHour != null){
            currentMood = moodByHour.get(index);
        }

        if(fatigueByHour != null){
            currentFatigue = fatigueByHour.get(index);
        }

        updateAdviceVisibility(currentMood,currentFatigue);

    }
}

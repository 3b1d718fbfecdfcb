/*
 * Shows one night's sleep record: a timeline of sleep-state blocks, totals on four cards, a score
 * and a state description chosen by score band. onDataBound decodes the item as a SleepRecord and
 * passes it to bindSleepData. If the record holds samples, they are copied and any uncovered time
 * between blocks, up to the wake time, is filled with blocks from addSegment. If it holds none,
 * samples are loaded from SleepDao and written back into the stored record. SleepView reports a
 * selected block through onSleepStateSelected. createShareModel recomputes duration, wake count
 * and score from the same record.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.utils.widget.MainUISleepCard;
import com.evdenor.light.utils.widget.SleepView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

// 睡眠详细信息界面
public class SleepDetailFragment extends DateNavFragment implements SleepView.SelectListener {
    private TextView stateTitleView;
    private TextView stateDescView;
    private SleepView sleepView;
    private TextView sleepStateView;
    private TextView sleepTimeView;
    private TextView scoreView;

    private MainUISleepCard sleepCard;
    private MainUISleepCard deepSleepCard;
    private MainUISleepCard shallowSleepCard;
    private MainUISleepCard wakeUpCard;

    @Override
    @SuppressLint("InflateParams")
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_sleep, null, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();

        sleepCard = (MainUISleepCard) findView(R.id.sc_sleep);
        deepSleepCard = (MainUISleepCard) findView(R.id.sc_sleep_deep);
        shallowSleepCard = (MainUISleepCard) findView(R.id.sc_sleep_shallow);
        wakeUpCard = (MainUISleepCard) findView(R.id.sc_wakeup_count);
        stateTitleView = (TextView) findView(R.id.tv_desc_title);
        stateDescView = (TextView) findView(R.id.tv_desc);
        sleepView = (SleepView) findView(R.id.sleep_view);
        sleepStateView = (TextView) findView(R.id.tv_sleep_state);
        sleepTimeView = (TextView) findView(R.id.tv_sleep_time);
        scoreView = (TextView) findView(R.id.tv_score);

        dateText.setTextColor(activity.getResources().getColor(R.color.sleep_title_date));
        prevArrow.setImageResource(R.drawable.bg_sleep_left_arrow);
        nextArrow.setImageResource(R.drawable.bg_sleep_right_arrow);
    }

    private void bindSleepData(SleepRecord record) {
        // The date label is set here, because the base class does not fill dateText.
        dateText.setText(DataUtils.formatUiDate(activity, item.getTime()));

        UserModel user = DataUtils.getCurrentUser();

        ArrayList<SportSleepModel> samples;

        // The stored samples are copied into a mutable list so gap blocks can be added without
        // changing record.samples.
        if (record.samples != null) {
            samples = new ArrayList<SportSleepModel>(Arrays.asList(record.samples));

            // Zero before the first block, so no gap is made ahead of it; after each block it
            // holds that block's end time.
            long gapStart = 0;

            ArrayList<SportSleepModel> gaps = new ArrayList<SportSleepModel>();

            for (int i = 0, n = samples.size(); i < n; ++i) {
                SportSleepModel block = samples.get(i);
                addSegment(gaps, gapStart, block.getStartTime(), record.wakeTimezone);
                // Duration is in minutes, and 60000L keeps the product in long arithmetic. For
                // example, a block starting at T and lasting 45 minutes ends at T + 2,700,000 ms.
                gapStart = block.getStartTime() + block.getDuration() * 60000L;
            }

            // Covers any time between the last block's end and wakeTimestamp with a final gap.
            addSegment(gaps, gapStart, record.wakeTimestamp, record.wakeTimezone);

            if (gaps.size() > 0) {
                samples.addAll(gaps);
                // Collections.sort uses SportSleepModel's own ordering to merge the gap blocks
                // into the sequence.
                Collections.sort(samples);
            }
        } else {
            // With no stored samples, only a saved row (positive id, not a family report) is
            // filled from SleepDao. The rows are copied into record.samples, and the record is
            // serialised to JSON and written for this item id. No gap blocks are added on this
            // path.
            if (item.getItemId() > 0 && !(item instanceof FamilyMonthReport)) {
                samples = SleepDao.queryByParentId(activity, item.getItemId());
                int n = samples.size();
                record.samples = new SportSleepModel[n];
                for (int i = 0; i < n; i++) {
                    SportSleepModel model = samples.get(i);
                    record.samples[i] = model;
                }
                CursorReader.updateValue(activity, item.getItemId(), DataUtils.toJson(record, SleepRecord.class));
            } else {
                // Family reports and items without a saved id get an empty timeline.
                samples = new ArrayList<>();
            }
        }
        stateTitleView.setText(record.scoreText(user));
        stateDescView.setText(record.scoreText(user));

        scoreView.setText(getString(R.string.brackets_one_args, record.getScore() + getString(R.string.ui_shuimian_score)));

        // Time in bed is the wake timestamp minus the sleep timestamp, in ms, shown as whole hours
        // and leftover minutes. For example, 27,900,000 ms shows 7 and 45.
        long sleepTimeLength = (record.wakeTimestamp - record.sleepTimestamp);
        sleepCard.setSleepTime(String.valueOf(sleepTimeLength / 3600000), String.valueOf(sleepTimeLength % 3600000 / 60000));
        // deepSleepTime and lightSleepTime are split by 60 into hours and minutes; for example,
        // 135 shows 2 and 15.
        deepSleepCard.setSleepTime(String.valueOf(record.deepSleepTime / 60), String.valueOf(record.deepSleepTime % 60));
        shallowSleepCard.setSleepTime(String.valueOf(record.lightSleepTime / 60), String.valueOf(record.lightSleepTime % 60));
        wakeUpCard.setWakeUpCount(String.valueOf(record.wakeCount));

        // Score bands choose index 0–4 into both state arrays: up to 30, over 30 to 60, over 60 to
        // 75, over 75 to 85, and over 85. For example, a score of 70 gives index 2.
        int index = 0;
        int score = record.computeScore(user);
        if (score <= 30) {
            index = 0;
        } else if (record.computeScore(user) > 30 && record.computeScore(user) <= 60) {
            index = 1;
        } else if (record.computeScore(user) > 60 && record.computeScore(user) <= 75) {
            index = 2;
        } else if (record.computeScore(user) > 75 && record.computeScore(user) <= 85) {
            index = 3;
        } else if (record.computeScore(user) > 85) {
            index = 4;
        }
        stateTitleView.setText(getResources().getStringArray(R.array.dt_sleep_state)[index]);
        stateDescView.setText(getResources().getStringArray(R.array.dt_sleep_des_state)[index]);
        StringBuilder advices = new StringBuilder();
        Random random = item.getRandom();
        if (index == 0) {
            String[] adviceCfg = AppUpdater.getTextConfigArray("dt_sleep_advices1");
            if (adviceCfg == null || adviceCfg.length == 0) {
                adviceCfg = getResources().getStringArray(R.array.dt_sleep_advices1);
            }
            advices.append(adviceCfg[random.nextInt(adviceCfg.length)]);
        } else if (index == 1) {
            String[] adviceCfg = AppUpdater.getTextConfigArray("dt_sleep_advices2");
            if (adviceCfg == null || adviceCfg.length == 0) {
                adviceCfg = getResources().getStringArray(R.array.dt_sleep_advices2);
            }
            advices.append(adviceCfg[random.nextInt(adviceCfg.length)]);
        } else if (index == 2) {
            String[] adviceCfg = AppUpdater.getTextConfigArray("dt_sleep_advices3");
            if (adviceCfg == null || adviceCfg.length == 0) {
                adviceCfg = getResources().getStringArray(R.array.dt_sleep_advices3);
            }
            advices.append(adviceCfg[random.nextInt(adviceCfg.length)]);
        } else if (index == 3) {
            String[] adviceCfg = AppUpdater.getTextConfigArray("dt_sleep_advices4");
            if (adviceCfg == null || adviceCfg.length == 0) {
                adviceCfg = getResources().getStringArray(R.array.dt_sleep_advices4);
            }
            advices.append(adviceCfg[random.nextInt(adviceCfg.length)]);
        } else if (index == 4) {
            String[] adviceCfg = AppUpdater.getTextConfigArray("dt_sleep_advices5");
            if (adviceCfg == null || adviceCfg.length == 0) {
                adviceCfg = getResources().getStringArray(R.array.dt_sleep_advices5);
            }
            advices.append(adviceCfg[random.nextInt(adviceCfg.length)]);
        }
        sleepView.setSelectListener(this);
        // sleepView receives the record together with the sorted sample list, which includes any
        // gap blocks.
        sleepView.setData(record, samples);
    }

    private void addSegment(ArrayList<SportSleepModel> gaps, long gapStart, long gapEnd, int tz) {
        // A gap is added only when gapStart is positive and strictly before gapEnd. A zero start,
        // or blocks that touch or overlap, produce none.
        if (gapStart > 0 && gapStart < gapEnd) {
            // 说明有gap
            SportSleepModel block = new SportSleepModel();
            // Each gap is stamped with the record's wake timezone, the tz passed in.
            block.setTimeAndZone(tz, gapStart);
            // The length is truncated to whole minutes; for example, a 90,000 ms gap becomes 1
            // minute.
            block.setDuration((int) ((gapEnd - gapStart) / 60000));
            block.setState(32);
            gaps.add(block);
        }
    }

    @Override
    protected void onDataBound() {
        // Called by the base class after each day change; the item's value is decoded as a
        // SleepRecord.
        SleepRecord record = item.getTarget(SleepRecord.class);
        bindSleepData(record);
    }

    @Override
    public void onSleepStateSelected(String state, String time) {
        // Callback from SleepView; the state and time are shown exactly as given.
        sleepStateView.setText(state);
        sleepTimeView.setText(time);
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {
        ShareHelper.ShareContent share = new ShareHelper.ShareContent();

        share.type = 5;
        share.date = dateText.getText().toString();

        SleepRecord record = item.getTarget(SleepRecord.class);

        // When hours is positive, the share shows hours to one decimal, and Locale.ENGLISH keeps a
        // dot separator. Otherwise it shows the minute remainder with the minutes unit. For
        // example, 27,000,000 ms shares "7.5" hours.
        long totalSleep = record.wakeTimestamp - record.sleepTimestamp;
        float hours = totalSleep / 3600000f;
        long minutes = (totalSleep % 3600000) / 60000;
        int score = record.getScore();

        ShareHelper.ShareItem[] items = {
                new ShareHelper.ShareItem(getString(R.string.ui_shuimian_zongshijian),
                        String.valueOf(hours > 0 ? String.format(Locale.ENGLISH, "%.1f", hours) : minutes),
                        hours > 0 ? getString(R.string.ui_shuimian_shi) : getString(R.string.ui_shuimian_fen)),
                new ShareHelper.ShareItem(getString(R.string.ui_shuimian_xinglai),
                        String.valueOf(record.wakeCount), getString(R.string.ui_shuimian_ci)),
                new ShareHelper.ShareItem(getString(R.string.sleep_share_score),
                        String.valueOf(score), getString(R.string.ui_shuimian_score)),
        };

        int level = scoreLevel(score);

        share.items = items;
        share.fatigueLevel = level;
        return share;
    }

    private int scoreLevel(int score) {
        // Share level: a score up to 60 gives 1, over 60 and under 80 gives 0, and 80 or more
        // gives 2.
        return score <= 60 ? 1 : 60 < score && score < 80 ? 0 : 2;
    }
}

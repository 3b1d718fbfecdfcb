/*
 * Shows the user's energy and level summary, built from check-in data stored as JSON under
 * "hulk_check_in_data". onCreate inflates the data binding, fills it through getRunningInstance,
 * attaches a click handler for the rules, levels and back actions, and registers a subscriber on
 * the shared event bus; onDestroy unregisters it. The subscriber runs getRunningInstance again
 * after a successful level-up event with code 2, so the screen redraws from the stored data.
 * formatDateLabel turns the latest collection time into a label for today, yesterday or an older
 * date.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ralviza.BusHolder;
import ralviza.DataBinder;
import ralviza.DataUtils;
import ralviza.EnergyInfo;
import ralviza.TabActivity;
import ralviza.HulkEnergy;
import ralviza.HulkEnergyHomeBinding;
import ralviza.HulkUtils;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HulkEnergyHomeActivity extends TabActivity {
    private HulkEnergyHomeBinding binding;
    private EnergyInfo healthData;
    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private LevelupSubscriber levelupSubscriber = new LevelupSubscriber();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = (HulkEnergyHomeBinding) DataBinder.inflate(LayoutInflater.from(this),
                R.layout.activity_hulk_energy_home, null, false);
        setContentView(binding.getRoot());
        getRunningInstance();

        EnergyClickHandler handler = new EnergyClickHandler();
        binding.setHandler(handler);

        BusHolder.getBus().register(levelupSubscriber);
    }

    private void getRunningInstance() {
        // The data is read again on each call, so the reload after a level-up shows whatever was
        // stored since.
        final String walkData = LightProvider.getFcspString("hulk_check_in_data");
        healthData = DataUtils.fromJson(walkData, EnergyInfo.class);


        EnergyData energyData = new EnergyData();
        energyData.level = healthData.level;
        energyData.checkedIn = healthData.isLevelUpReady();
        // The stored energy total is shown through streak, while energy below holds only today's
        // total.
        energyData.streak = healthData.energy;
        energyData.subtitle = HulkUtils.getLevelRank(healthData.level).getTitle();
        energyData.description = getString(R.string.hulk_energy_level_desc_1);
        energyData.dateLabel = formatDateLabel(healthData.latestCollectDate);
        // Cumulative sums across all collections, shown whatever the latest date is.
        HulkEnergy strengthEnergy = new HulkEnergy();
        strengthEnergy.walkEnergy = healthData.walkEnergySum;
        strengthEnergy.intensityEnergy = healthData.intensityEnergySum;
        strengthEnergy.dayEnergy = healthData.dayEnergySum;
        strengthEnergy.weekEnergy = healthData.weekEnergySum;
        strengthEnergy.signedEnergy = healthData.signedEnergySum;

        // Stays at the HulkEnergy field defaults unless the latest data is from today.
        HulkEnergy walkEnergy = new HulkEnergy();

        // Today's values only count when the latest data is from today.
        boolean isToday = DataUtils.isToday(this, healthData.latestCollectDate);
        // For example, if latestCollectDate was yesterday, energy becomes 0 and walkStats stays at
        // its defaults, while strengthStats still shows the sums.
        if (isToday) {
            energyData.energy = healthData.getTodayTotalEnergy();
            walkEnergy.walkEnergy = healthData.todayWalkEnergy;
            walkEnergy.intensityEnergy = healthData.todayIntensityEnergy;
            walkEnergy.dayEnergy = healthData.todayDayEnergy;
            walkEnergy.weekEnergy = healthData.todayWeekEnergy;
            walkEnergy.signedEnergy = healthData.todaySignedEnergy;
        } else {
            energyData.energy = 0;
        }

        energyData.strengthStats = strengthEnergy;
        energyData.walkStats = walkEnergy;
        binding.setStats(energyData);

        TextView energyTotal = (TextView) binding.getRoot().findViewById(R.id.energy_total_value);
        TextView energyAdd = (TextView) binding.getRoot().findViewById(R.id.energy_add_value);
        // Both the total and the added-energy figures are set in bold.
        DataUtils.setBoldFont(new TextView[]{energyTotal, energyAdd});

        UserModel user = DataUtils.getCurrentUser();
        // The binding's energy property is given the current user's icon.
        binding.setEnergy(user.getIcon());
        binding.setTitle(HulkUtils.getDisplayName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(levelupSubscriber);
    }

    private String formatDateLabel(long originDate) {
        // A zero timestamp is replaced by the current time, so absent data is labeled with the
        // present moment.
        long timestamp = 0L == originDate ? System.currentTimeMillis() : originDate;
        Calendar origin = Calendar.getInstance();
        origin.setTimeInMillis(timestamp);

        Calendar cal = Calendar.getInstance();
        // cal is moved back to yesterday. Comparing both day-of-year and year with origin detects
        // yesterday across a year boundary: on 1 January, cal becomes 31 December of the previous
        // year, and an origin on that date matches both fields.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        int day = origin.get(Calendar.DAY_OF_YEAR);
        int lastDay = cal.get(Calendar.DAY_OF_YEAR);

        // Today is tested first. All three branches add the same prefix and differ only in the
        // date pattern they use.
        if (DataUtils.isToday(this, origin.getTimeInMillis())) {
            String todayFormat = getString(R.string.hulk_energy_date_to_today_format);
            // Locale.ENGLISH keeps month and day names fixed regardless of the device language.
            SimpleDateFormat formatter = new SimpleDateFormat(todayFormat, Locale.ENGLISH);
            return getString(R.string.hulk_energy_date_to) + formatter.format(origin.getTime());
        } else if (day == lastDay && origin.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            String yesterdayFormat = getString(R.string.hulk_energy_date_to_yesterday_format);
            SimpleDateFormat formatter = new SimpleDateFormat(yesterdayFormat, Locale.ENGLISH);
            return getString(R.string.hulk_energy_date_to) + formatter.format(origin.getTime());
        } else {
            String otherFormat = getString(R.string.hulk_energy_date_to_other_format);
            SimpleDateFormat formatter = new SimpleDateFormat(otherFormat, Locale.ENGLISH);
            return getString(R.string.hulk_energy_date_to) + formatter.format(origin.getTime());
        }
    }

    /**
     * Plain holder for everything the layout shows; it is filled in getRunningInstance and passed
     * to setStats.
     */
    public static class EnergyData {
        public HulkEnergy strengthStats;
        public HulkEnergy walkStats;
        public String subtitle;
        public String description;
        public boolean checkedIn;
        public int streak;
        public int level;
        public int energy;
        public String dateLabel;
    }

    /**
     * Each method takes a View so the layout's click bindings can call it; both destinations open
     * through openWithAnim with true.
     */
    public class EnergyClickHandler {
        public void openRules(View v) {
            openWithAnim(HulkEnergyRuleActivity.class, true);
        }

        public void openLevels(View v) {
            openWithAnim(HulkLevelHomeActivity.class, true);
        }

        public void goBack(View v) {
            onBackPressed();
        }
    }

    public class LevelupSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleLevelupEvent(HulkLevelHomeActivity.LevelupEvent event) {
            // Only events with code 2 are handled. Loading is dismissed even when the level-up
            // failed, and the data reloads only when the result reports success.
            if (2 == event.code) {
                dismissLoading();
                if (event.result.success) {
                    getRunningInstance();
                }
            }
        }
    }
}

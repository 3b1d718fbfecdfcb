/*
 * Shows the user's level and energy from check-in data that LightProvider keeps as JSON under
 * "hulk_check_in_data". onCreate parses that string into an EnergyInfo, puts it in an observable
 * holder bound to the layout, and registers for LevelupEvent. The event's code drives a level-up
 * flow: 0 submits a check-in request for the current level, 1 shows loading, and 2 handles the
 * response, reloading the stored data and showing a dialog on success.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import ralviza.DataBinder;
import ralviza.ObservableField;
import ralviza.TabActivity;
import ralviza.HulkLevelHomeBinding;
import ralviza.BusHolder;
import ralviza.EnergyInfo;
import ralviza.HulkCheckIn;
import ralviza.DataUtils;
import ralviza.ToastUtils;
import ralviza.DataUploader;
import ralviza.HulkLevelDetailDialog;
import ralviza.HulkLevelUpDialog;

import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HulkLevelHomeActivity extends TabActivity {

    private HulkLevelHomeBinding binding;
    /**
     * Holds the current EnergyInfo; the bound layout, the click handler and the event handler all
     * read it from here.
     */
    private LevelHolder holder = new LevelHolder();
    private EventHandler eventHandler = new EventHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = (HulkLevelHomeBinding) DataBinder.inflate(LayoutInflater.from(this), R.layout.activity_hulk_level_home, null, false);
        setContentView(binding.getRoot());

        ClickHandler handler = new ClickHandler();
        binding.setHandler(handler);

        String json = LightProvider.getFcspString("hulk_check_in_data");
        EnergyInfo levelData = DataUtils.fromJson(json, EnergyInfo.class);
        holder.levels.set(levelData);

        binding.setLevelData(holder);

        BusHolder.getBus().register(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(eventHandler);
    }

    public class ClickHandler {

        public void openRule(View view) {
            openWithAnim(HulkLevelRuleActivity.class, true);
        }

        public void goBack(View view) {
            onBackPressed();
        }

        /**
         * Opens a dialog with the level, the energy and the energy needed for the next level, all
         * taken from the holder's current data.
         */
        public void showLevels(View view) {
            EnergyInfo info = holder.levels.get();
            HulkLevelDetailDialog dialog = new HulkLevelDetailDialog(HulkLevelHomeActivity.this, info.level, info.energy, info.nextLevelNeedEnergy);
            dialog.show();
        }
    }

    public static class LevelHolder {

        /**
         * Replaced with freshly parsed data after each successful level-up.
         */
        public ObservableField<EnergyInfo> levels = new ObservableField<>();
    }

    /**
     * A code of -1 is the default and is ignored; result is read only when code is 2.
     */
    public static class LevelupEvent {

        public int code = -1;
        public DataUploader.UploadResponse result;
    }

    public class EventHandler {

        private EventHandler() {

        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleLevelupEvent(LevelupEvent levelup) {
            if (-1 == levelup.code) {
                return;
            }
            if (levelup.code == 0) {
                // Sends the level currently held, which is read before any reload.
                HulkCheckIn request = new HulkCheckIn(holder.levels.get().level);
                DataUploader.getPrimaryScheduler().submit(request);
            } else if (2 == levelup.code) {
                dismissLoading();
                if (levelup.result.success) {
                    // The stored JSON is read again instead of being taken from the response, and
                    // the dialog then shows the level from this re-read data.
                    String json = LightProvider.getFcspString("hulk_check_in_data");
                    EnergyInfo levelData = DataUtils.fromJson(json, EnergyInfo.class);
                    holder.levels.set(levelData);
                    // notifyChange follows set so that the bound layout redraws with the new data.
                    holder.levels.notifyChange();
                    HulkLevelUpDialog levelUp = new HulkLevelUpDialog(HulkLevelHomeActivity.this, holder.levels.get().level);
                    levelUp.show();
                } else if (-400 == levelup.result.resultCode) {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, getString(R.string.hulk_energy_not_enough));
                } else if (-302 == levelup.result.resultCode) {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, getString(R.string.join_hulk_not_match));
                } else if (-306 == levelup.result.resultCode) {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, getString(R.string.hulk_toast_switched));
                } else if (-309 == levelup.result.resultCode) {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, getString(R.string.hulk_policy_out_time_tip));
                } else if (-402 == levelup.result.resultCode) {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, "level wrong");
                } else {
                    ToastUtils.showToast(HulkLevelHomeActivity.this, getString(R.string.hulk_home_toast_no_network));
                }
            } else if (1 == levelup.code) {
                showLoading("");
            }
        }
    }
}

/*
 * Whenever a broadcast arrives and the network is available, sends one analytics event per
 * calendar day that depends on whether a device serial number is set, stores that day in
 * LightProvider, then starts an update check and an upload.
 */
package com.evdenor.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ralviza.AnalyticsTracker;
import ralviza.AppUpdater;
import ralviza.NetworkUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.util.Calendar;

public class ConnectStateReceiver extends BroadcastReceiver {
    public ConnectStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // Only the day of the year is kept, so day 45 of one year matches day 45 of the next.
            int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // Report the bound/unbound state at most once per day
            if (currentDayOfYear != LightProvider.getFcspInt("key_last_report_bound_time")) {
                String deviceSn = LightApplication.getDeviceSn();
                // A null or empty serial sends "cnb"; any other value sends "cb".
                if (!TextUtils.isEmpty(deviceSn)) {
                    AnalyticsTracker.onEvent(LightApplication.getInstance(), "cb");
                } else {
                    AnalyticsTracker.onEvent(LightApplication.getInstance(), "cnb");
                }
                // Stored after the event is sent, so later broadcasts on the same day skip it.
                LightProvider.putFcspInt("key_last_report_bound_time", currentDayOfYear);
            }
            // These run on every broadcast that finds the network available, not just once a day.
            AppUpdater.checkUpdates();
            UploadService.startUpload();
        }
    }
}

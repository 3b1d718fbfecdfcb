package com.evdenor.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ralviza.aax;
import ralviza.ps;
import ralviza.sy;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.util.Calendar;

public class ConnectStateReceiver extends BroadcastReceiver {
    public ConnectStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sy.a(context)) {
            // Only the day of year is stored and compared, so the same date in a later year counts
            // as already reported.
            int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // Report the bound/unbound state at most once per day
            if (currentDayOfYear != LightProvider.g("key_last_report_bound_time")) {
                String deviceSn = LightApplication.g();
                // A null or empty serial is reported as unbound.
                if (!TextUtils.isEmpty(deviceSn)) {
                    aax.a(LightApplication.a(), "cb");
                } else {
                    aax.a(LightApplication.a(), "cnb");
                }
                LightProvider.b("key_last_report_bound_time", currentDayOfYear);
            }
            // Unlike the daily report, these run on every broadcast that passes the check above.
            ps.c();
            UploadService.a();
        }
    }
}

package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.SportHourModel;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialNetworkActivityTest {

    @Test
    public void qqIsBoundAndTodaysStepsGoToQqHealth() throws Exception {
        SignedIn.login(Host.start(), "13800006601", "Walker");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        SportHourModel steps = new SportHourModel();
        steps.walkSteps = 7300;
        DataRecord record = new DataRecord();
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(7);
        record.setValue(DataUtils.toJson(steps, SportHourModel.class));
        CursorReader.getInstance().save(record);

        Activity screen = Robolectric.buildActivity(SocialNetworkActivity.class,
                new Intent(app, SocialNetworkActivity.class)).setup().windowFocusChanged(true).get();
        Host.draw(screen);
        ListView list = screen.findViewById(R.id.sn_listview);
        View row = qqRow(list, screen.getString(R.string.sn_qq_health));
        row.findViewById(R.id.sn_bind_btn).performClick();
        assertTrue(Host.await(() -> screen.getString(R.string.sn_unbind_btn_msg).equals(
                ((TextView) qqRow(list, screen.getString(R.string.sn_qq_health)).findViewById(R.id.sn_bind_btn)).getText().toString())));

        qqRow(list, screen.getString(R.string.sn_qq_health)).findViewById(R.id.sn_sync_btn).performClick();
        assertTrue(Host.await(() -> qqRow(list, screen.getString(R.string.sn_qq_health))
                .findViewById(R.id.sync_info_tv).getVisibility() == View.VISIBLE));
    }

    private static View qqRow(ListView list, String qqHealth) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (qqHealth.equals(((TextView) row.findViewById(R.id.sn_rank_btn)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no QQ row");
    }
}

/*
 * Exercises the week and month report screens the way a user reaches them. A report record is
 * written to the local store, the report list opens on the matching tab, its first row is clicked,
 * and the screen started by that click is built from the recorded intent. The week test then
 * inspects which sections are shown. The month test presses share and waits for one new picture in
 * the image directory.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.activity.ReportListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import ralviza.AppConstants;
import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;

/** The first version's reports (types 12 and 13), as they come back from the cloud, opened from the report list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WeekReportActivityTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    /**
     * Saves one record of the given type and JSON, opens ReportListActivity on the given tab,
     * clicks its first row and builds the screen class from the intent that click started. The new
     * record is assumed to be the first row, so leftover records of the same type would change
     * what opens.
     */
    private static Activity openFromList(String tab, int type, String json, Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        DataRecord record = new DataRecord();
        // The record is stamped with the current time and the device's zone offset in quarters,
        // the same fields a stored report would carry.
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(type);
        record.setValue(json);
        CursorReader.getInstance().save(record);
        Activity list = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(app, ReportListActivity.class).putExtra("tab", tab)).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // The shadow list creates no row views on its own; populateItems builds them so
        // performItemClick(0) has a row to click.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        // getNextStartedActivity removes the intent it returns, so each call sees only starts made
        // since the last one.
        Activity activity = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        // Host.draw runs a draw pass so any content the screen fills in while drawing exists
        // before the assertions.
        Host.draw(activity);
        return activity;
    }

    @Test
    public void weekReportShowsItsSportSection() throws Exception {
        // The JSON carries only st, et, w, sps and spi, and the test expects the sleep section to
        // be hidden.
        Activity screen = openFromList("week_report", 12,
                "{\"st\":1700000000000,\"et\":1700600000000,\"w\":3,\"sps\":[40,50,60,0,0,70,80],\"spi\":95}",
                WeekReportActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_sleep).getVisibility());
        String sport = ((TextView) screen.findViewById(R.id.tv_yundongjibu_des)).getText().toString();
        assertTrue(sport, sport.contains(screen.getString(R.string.wr_sport_a_title)));
    }

    @Test
    public void monthReportIsSharedAsAPicture() throws Exception {
        Activity screen = openFromList("month_report", 13,
                "{\"t\":1700000000000,\"stp\":180000,\"cal\":5200,\"len\":120000,\"spi\":70}",
                MonthReportActivity.class);
        // Taken before the click, so a picture name parsed as a millisecond time must be at least
        // this value to count as new.
        long sharedAt = System.currentTimeMillis();
        screen.findViewById(R.id.iv_share).performClick();
        assertTrue(Host.await(() -> {
            String[] pictures = new File(AppConstants.IMAGE_DIR).list();
            // Exactly one picture is required, and its name without ".jpg" must parse as a number;
            // a non-numeric name would throw inside the await.
            return pictures != null && pictures.length == 1 && Long.parseLong(pictures[0].replace(".jpg", "")) >= sharedAt;
        }));
    }
}

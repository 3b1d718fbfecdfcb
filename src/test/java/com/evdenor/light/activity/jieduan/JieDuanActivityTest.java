/*
 * Opens the stage report screen with a saved month report (type 13), switches to its month tab and
 * checks that the no-data view is hidden. It then checks that clicking the first row starts
 * MonthReportActivity, and finally builds that screen from the recorded intent so that opening it
 * from the intent must not throw.
 */
package com.evdenor.light.activity.jieduan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.MonthReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JieDuanActivityTest {

    @Test
    public void monthTabListsTheMonthReportAndOpensIt() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        DataRecord record = new DataRecord();
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(13);
        record.setValue("{\"t\":1700000000000,\"stp\":180000,\"spi\":70}");
        CursorReader.getInstance().save(record);

        // extra.type 2 selects which stage the screen starts on; the test still clicks the month
        // tab explicitly afterwards.
        Activity screen = Robolectric.buildActivity(JieDuanActivity.class,
                new Intent(app, JieDuanActivity.class).putExtra("extra.type", 2)).setup().get();
        Host.draw(screen);
        screen.findViewById(R.id.monthTabLayout).performClick();
        // The saved record must already be visible to the month tab, otherwise noDataLayout would
        // stay shown.
        assertEquals(View.GONE, screen.findViewById(R.id.noDataLayout).getVisibility());
        ListView list = screen.findViewById(R.id.reportListView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MonthReportActivity.class.getName(), next.getComponent().getClassName());
        // No assertion follows; setup completing without an exception is the check.
        Robolectric.buildActivity(MonthReportActivity.class, next).setup();
    }
}

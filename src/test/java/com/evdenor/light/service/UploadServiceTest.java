package com.evdenor.light.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.StartedServices;
import com.evdenor.light.activity.home.FamilyMemberActivity;
import com.evdenor.light.activity.set.ProfileActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.FamilyUtil;
import ralviza.UploadHomeDao;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UploadServiceTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the phone has been up a while
    }

    /** A reading synced from the profile screen reaches the cloud, and the family member's screen lists it. */
    @Test
    public void syncedReadingReachesFamilyMember() throws Exception {
        SignedIn.follow(cloud, "13900020001", "13900020002");
        SignedIn.loginExisting(cloud, "13900020002");
        DataRecord reading = new DataRecord();
        reading.setType(16);
        // yesterday: the member screen lists the days before today
        reading.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis() - 86400000L);
        reading.setValue("{\"heartRate\":72}");
        CursorReader.getInstance().save(reading);
        // Window focus is given so the screen is fully active before its sync button is tapped.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().windowFocusChanged(true).get();
        profile.findViewById(R.id.profile_sync_setting).performClick();
        // Each poll runs any started services, then checks the latest toast. The && skips the
        // toast check while run returns false.
        assertTrue(Host.await(() -> StartedServices.run()
                && profile.getString(R.string.profile_data_sync_finish).equals(ShadowToast.getTextOfLatestToast())));
        // An empty upload queue shows the reading has left the phone.
        assertTrue(UploadHomeDao.getInstance().queryByTimeRange(0, Long.MAX_VALUE).isEmpty());

        SignedIn.loginExisting(cloud, "13900020001");
        FamilyUtil.syncFriendList();
        StartedServices.run(); // the member's data is fetched
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FamilyMemberActivity.class)
                .putExtra("extra.uid", SignedIn.uid("13900020002"));
        FamilyMemberActivity member = Robolectric.buildActivity(FamilyMemberActivity.class, open).setup().get();
        ExpandableListView list = member.findViewById(R.id.lvRecord);
        // The member screen shows one group holding one reading, the synced one, as the only day
        // listed before today.
        assertTrue(Host.await(() -> list.getExpandableListAdapter().getGroupCount() == 1));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }
}

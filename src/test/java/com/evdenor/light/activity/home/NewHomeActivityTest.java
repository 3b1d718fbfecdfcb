package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.LoadingActivity;
import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.model.UserModel;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.DeviceInfo2;
import ralviza.UserLoginTask;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewHomeActivityTest {

    private CloudServer cloud;
    private Application app;
    private Bracelet bracelet;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
        bracelet = Bracelet.start(app);
    }

    private Activity home(String phone) throws Exception {
        String[] account = SignedIn.register(cloud, phone, "Wearer");
        UserModel user = new UserModel();
        user.setUID(account[0]);
        user.setPassword(account[1]);
        user.setNickName("Wearer");
        user.setDateOfBirth("19800101");
        user.setSex(1);
        user.setHeight(170);
        user.setWeight(65);
        assertTrue(new UserLoginTask(user, DeviceInfo2.getInstance().buildDeviceKey(), false).execute().success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Activity settings = Robolectric.buildActivity(BraceletSettingActivity.class).setup().get();
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        TextView status = settings.findViewById(R.id.profile_binding_status);
        for (int i = 0; i < 3 && !app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()); i++) {
            Host.await(() -> app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()));
        }
        System.out.println("DBG bound " + bracelet.isBound() + " " + LightApplication.isDeviceConnected());
        shadowOf(app).clearNextStartedActivities();
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Host.draw(splash);
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(NewHomeActivity.class, next).setup().windowFocusChanged(true).get();
        Host.draw(home);
        return home;
    }

    static void dump(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v.getVisibility() != View.VISIBLE) { System.out.println("DBG " + indent + "(hidden " + id + ")"); return; }
        System.out.println("DBG " + indent + v.getClass().getSimpleName() + " " + id
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) {
            System.out.println("DBG " + indent + "children " + ((ViewGroup) v).getChildCount());
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
        }
    }

    private Activity bindAndHome() throws Exception {
        bind();
        return openHome();
    }

    private void bind() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Activity settings = Robolectric.buildActivity(BraceletSettingActivity.class).setup().get();
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        TextView status = settings.findViewById(R.id.profile_binding_status);
        for (int i = 0; i < 3 && !app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()); i++) {
            Host.await(() -> app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()));
        }
    }

    private Activity openHome() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Host.draw(splash);
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(NewHomeActivity.class, next).setup().windowFocusChanged(true).get();
        Host.draw(home);
        return home;
    }

    private static void store(int type, String value, java.util.Calendar day) {
        ralviza.DataRecord record = new ralviza.DataRecord();
        record.setTimeAndZone(ralviza.DataUtils.getTimeZoneOffsetQuarters(), day.getTimeInMillis());
        record.setType(type);
        record.setValue(value);
        ralviza.CursorReader.getInstance().save(record);
    }

    @Test
    public void probe5() throws Exception {
        String[] account = SignedIn.register(cloud, "13800000606", "Wearer");
        UserModel user = new UserModel();
        user.setUID(account[0]);
        user.setPassword(account[1]);
        user.setNickName("Wearer");
        user.setDateOfBirth("19800101");
        user.setSex(1);
        user.setHeight(170);
        user.setWeight(65);
        assertTrue(new UserLoginTask(user, DeviceInfo2.getInstance().buildDeviceKey(), false).execute().success);
        java.util.Calendar day = ralviza.DataUtils.getWeekStart(java.util.Calendar.getInstance());
        day.add(java.util.Calendar.DAY_OF_MONTH, -13);
        day.set(java.util.Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 3; i++) {
            ralviza.SportHourModel sport = new ralviza.SportHourModel();
            sport.walkSteps = 4000 + 1000 * i;
            store(7, ralviza.DataUtils.toJson(sport, ralviza.SportHourModel.class), day);
            store(8, "{\"ds\":120,\"ls\":300}", day);
            day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        System.out.println("DBG subs " + ralviza.BusHolder.getBus().hasSubscriberForEvent(ralviza.ObjectWrapper.class));
        bind();
        System.out.println("DBG subs " + ralviza.BusHolder.getBus().hasSubscriberForEvent(ralviza.ObjectWrapper.class));
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (String.valueOf(l.tag).contains("EventBus") || String.valueOf(l.msg).contains("Subscriber")) System.out.println("DBG log " + l.tag + " " + l.msg + " " + l.throwable);
        Host.await(() -> !com.evdenor.light.provider.LightProvider.getScspString("latest_data_date").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Host.await(() -> false);
        try (android.database.Cursor c = ralviza.DatabaseManager.getInstance(app).openDatabase().rawQuery("select type, count(*), max(date) from home_table group by type", null)) {
            while (c.moveToNext()) System.out.println("DBG home_table " + c.getInt(0) + " x" + c.getInt(1) + " " + c.getString(2));
        }
        for (Intent si : shadowOf(app).getAllStartedServices()) System.out.println("DBG service " + si);
        System.out.println("DBG dates " + com.evdenor.light.provider.LightProvider.getScspString("latest_data_date") + " " + com.evdenor.light.provider.LightProvider.getScspString("latest_sport_data_date") + " " + com.evdenor.light.provider.LightProvider.getScspString("key_week_report"));
        com.evdenor.light.StartedServices.run();
        Host.await(() -> false);
        System.out.println("DBG dates " + com.evdenor.light.provider.LightProvider.getScspString("latest_data_date") + " " + com.evdenor.light.provider.LightProvider.getScspString("latest_sport_data_date") + " " + com.evdenor.light.provider.LightProvider.getScspString("key_week_report"));
        try (android.database.Cursor c = ralviza.DatabaseManager.getInstance(app).openDatabase().rawQuery("select type, count(*), max(date), min(date) from home_table group by type", null)) {
            while (c.moveToNext()) System.out.println("DBG home_table " + c.getInt(0) + " x" + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        System.out.println("DBG weekstart " + ralviza.DataUtils.formatDayOf(ralviza.DataUtils.getWeekStart(java.util.Calendar.getInstance())));
        Activity home = openHome();
        Host.await(() -> false);
        for (ralviza.DataRecord r : ralviza.CursorReader.queryRecords(home, 0, ralviza.DataUtils.formatDay(System.currentTimeMillis()))) System.out.println("DBG rec " + r.getType() + " " + r.getTime() + " " + r.getDate() + " " + r.getValue());
        System.out.println("DBG conn " + LightApplication.isDeviceConnected() + " batt '" + ((TextView) home.findViewById(R.id.tv_battery_space)).getText() + "'");
        Host.await(() -> false);
        System.out.println("DBG conn " + LightApplication.isDeviceConnected() + " batt '" + ((TextView) home.findViewById(R.id.tv_battery_space)).getText() + "'");
        dump(home.findViewById(R.id.ll_manual_view), "");
        java.lang.reflect.Method send = Bracelet.class.getDeclaredMethod("send", byte[][].class);
        send.setAccessible(true);
        send.invoke(bracelet, (Object) new byte[][]{{0x15, 5}});
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_manual_view), "");
        ViewGroup manual = home.findViewById(R.id.ll_manual_view);
        for (int i = 0; i < manual.getChildCount(); i++) {
            manual.getChildAt(i).performClick();
            Intent n = shadowOf(app).getNextStartedActivity();
            System.out.println("DBG click " + i + " -> " + n + (n == null ? "" : " " + n.getExtras()));
            if (n != null && n.getComponent().getClassName().contains("Week")) {
                Activity w = Robolectric.buildActivity(Class.forName(n.getComponent().getClassName()).asSubclass(Activity.class), n).setup().windowFocusChanged(true).get();
                Host.draw(w);
                dump(w.getWindow().getDecorView(), "");
            }
        }
    }

    @Test
    public void probe4() throws Exception {
        SignedIn.follow(cloud, "13800000604", "13800000605");
        Activity home = bindAndHome();
        Host.await(() -> false);
        System.out.println("DBG title " + ((TextView) home.findViewById(R.id.tv_title)).getText());
        dump(home.findViewById(R.id.family_layout), "");
        home.findViewById(R.id.family_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dump(home.findViewById(R.id.family_popup_layout), "");
        home.findViewById(R.id.family_item1).performClick();
        Intent n = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG started " + n + " " + (n == null ? "" : n.getExtras()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("DBG popup vis " + home.findViewById(R.id.family_popup_layout).getVisibility());
        if (n != null) {
            Activity m = Robolectric.buildActivity(Class.forName(n.getComponent().getClassName()).asSubclass(Activity.class), n).setup().windowFocusChanged(true).get();
            Host.draw(m);
            Host.await(() -> false);
            dump(m.getWindow().getDecorView(), "");
        }
        home.findViewById(R.id.family_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.family_list_entrance).performClick();
        System.out.println("DBG started " + shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bracelet.setCharging(true);
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_battery), "");
        home.findViewById(R.id.iv_measuring).performClick();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.ll_battery).performClick();
        Host.await(() -> false);
        bracelet.setCharging(false);
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_battery), "");
    }

    @Test
    public void probe3() throws Exception {
        Activity home = home("13800000603");
        Host.await(() -> false);
        home.findViewById(R.id.iv_measuring).performClick();
        home.findViewById(R.id.ll_measuring_other).performClick();
        Intent n = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG started " + n);
        Activity guest = Robolectric.buildActivity(GuestActivity.class, n).setup().windowFocusChanged(true).get();
        Host.draw(guest);
        dump(guest.getWindow().getDecorView(), "");
        ((TextView) guest.findViewById(R.id.user_name)).setText("Guest Bo");
        ((TextView) guest.findViewById(R.id.user_height)).setText("160");
        ((TextView) guest.findViewById(R.id.user_weight)).setText("55");
        guest.findViewById(R.id.ll_female).performClick();
        guest.findViewById(R.id.iv_measuring).performClick();
        dump(guest.findViewById(R.id.mutv_measuring_panel), "");
        guest.findViewById(R.id.tv_measuring).performClick();
        System.out.println("DBG guest finishing " + guest.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(155));
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_manual_view), "");
        View card = ((ViewGroup) home.findViewById(R.id.ll_manual_view)).getChildAt(0);
        card.performClick();
        n = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG started " + n);
        guest = Robolectric.buildActivity(GuestActivity.class, new Intent(app, GuestActivity.class)).setup().windowFocusChanged(true).get();
        Host.draw(guest);
        dump(guest.getWindow().getDecorView(), "");
    }

    @Test
    public void probe2() throws Exception {
        Activity home = home("13800000602");
        Host.await(() -> false);
        home.findViewById(R.id.iv_measuring).performClick();
        for (int id : new int[]{R.id.cb_measuring_heart, R.id.cb_measuring_ambulatory, R.id.cb_measuring_breath})
            ((View) home.findViewById(id).findViewById(R.id.cb_item)).performClick();
        System.out.println("DBG tip " + ((TextView) home.findViewById(R.id.tv_spend_time)).getText());
        home.findViewById(R.id.tv_measuring).performClick();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_manual_view), "");
        dump(home.findViewById(R.id.ll_body), "");
        home.findViewById(R.id.iv_measuring).performClick();
        home.findViewById(R.id.ll_measuring_chr).performClick();
        Intent n = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG started " + n);
        Activity chr = Robolectric.buildActivity(ContinuesHRActivity.class, n).setup().windowFocusChanged(true).get();
        System.out.println("DBG chr finishing " + chr.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        if (chr.isFinishing()) {
            chr = Robolectric.buildActivity(ContinuesHRActivity.class, n).setup().windowFocusChanged(true).get();
            System.out.println("DBG chr2 finishing " + chr.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        }
        View start = chr.findViewById(R.id.tv_start);
        Host.draw(chr);
        dump(chr.getWindow().getDecorView(), "");
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        System.out.println("DBG after start toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        Host.await(() -> false);
        dump(chr.getWindow().getDecorView(), "");
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.await(() -> false);
        System.out.println("DBG chr finishing " + chr.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        n = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG started " + n);
        if (n != null) {
            Activity det = Robolectric.buildActivity(ContinuesHRDetailActivity.class, n).setup().windowFocusChanged(true).get();
            Host.draw(det);
            dump(det.getWindow().getDecorView(), "");
        }
    }

    @Test
    public void probe() throws Exception {
        Activity home = home("13800000601");
        Host.await(() -> false);
        home.findViewById(R.id.iv_measuring).performClick();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        dump(home.findViewById(R.id.mutv_measuring_panel), "");
        ((View) home.findViewById(R.id.cb_measuring_mood).findViewById(R.id.cb_item)).performClick();
        ((View) home.findViewById(R.id.cb_measuring_fatigue).findViewById(R.id.cb_item)).performClick();
        System.out.println("DBG tip " + ((TextView) home.findViewById(R.id.tv_spend_time)).getText());
        home.findViewById(R.id.tv_measuring).performClick();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dump(home.findViewById(R.id.ll_manual_view), "");
        dump(home.findViewById(R.id.ll_cardio), "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.await(() -> false);
        dump(home.findViewById(R.id.ll_manual_view), "");
        dump(home.findViewById(R.id.ll_cardio), "");
        Intent n;
        while ((n = shadowOf(app).getNextStartedActivity()) != null) System.out.println("DBG started " + n);
    }
}

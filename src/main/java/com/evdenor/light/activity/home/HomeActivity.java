/*
 * Main home screen with a side drawer menu, guide overlays and five periodic pollers. The pollers
 * and guide run between onResume and onPause, but onResume first checks Bluetooth and, at most
 * once a minute, asks the user to enable it instead of starting them. A static instance set in
 * initViews and cleared in finish lets isRunning report whether the screen exists. A timezone
 * receiver is registered on the application from onCreate to onDestroy.
 */
package com.evdenor.light.activity.home;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import ralviza.BaseActivity2;
import ralviza.GuideManager;
import ralviza.SideMenu;
import ralviza.SensorPoller;
import ralviza.DataPoller;
import ralviza.SyncPoller;
import ralviza.StatusPoller;
import ralviza.ReminderPoller;
import ralviza.TimezoneReceiver;
import ralviza.PeriodicTask;
import ralviza.AppUpdater;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;

public class HomeActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Set in initViews and cleared in finish; isRunning only tests it for null.
     */
    private static HomeActivity instance;

    /**
     * The layout id goes to BaseActivity2; the no-argument constructor passes activity_home.
     */
    public HomeActivity(int layoutId) {
        super(layoutId);
    }

    public HomeActivity() {
        this(R.layout.activity_home);
    }

    private DrawerLayout drawerLayout;
    private View drawerView;
    private SideMenu sideMenu;
    private GuideManager guideManager;
    /**
     * elapsedRealtime of the last Bluetooth check, shared by onResume (60 s gap) and refreshIfDue
     * (15 s gap).
     */
    private long lastCheckTime;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Started together in onResume and stopped together in onPause; refreshIfDue may start
     * sensorPoller alone.
     */
    private PeriodicTask sensorPoller=new SensorPoller(this);
    private PeriodicTask dataPoller=new DataPoller(this);
    private PeriodicTask syncPoller=new SyncPoller(this);
    private PeriodicTask statusPoller=new StatusPoller(this);
    private PeriodicTask reminderPoller=new ReminderPoller(this);

    public static GuideManager getGuideManager(HomeActivity homeActivity) {
        return homeActivity.guideManager;
    }

    public static SideMenu getSideMenu(HomeActivity homeActivity) {
        return homeActivity.sideMenu;
    }

    public static boolean isRunning() {
        return instance!=null;
    }

	@Override
	public void initViews() {
		setHeaderTitle(R.string.home_title);
        drawerLayout=(DrawerLayout)findViewById(R.id.home_drawer_layout1);
        drawerView=findViewById(R.id.home_drawer_layout2);
        instance =this;
	}

	@Override
	public void initData() {
        titleBar.setLeftButton(R.drawable.home_panel, this);
        sideMenu=new SideMenu(this);
        sideMenu.attach(drawerLayout);
        guideManager=new GuideManager(this, titleBar);
        // key_is_first selects the first-run guide; otherwise that guide is hidden and the family
        // guide is shown when key_is_first_family is set.
        if(LightProvider.getScspBoolean("key_is_first")) guideManager.showFirstGuide(true);
        else {
            guideManager.showFirstGuide(false);
            if(LightProvider.getScspBoolean("key_is_first_family"))
                guideManager.showFamilyGuide(true);
        }
	}
	
	@Override
	public void onModelLoaded(BaseModel mm) {
	}

    @Override
	public void onClick(View v) {
        if(v.getId()==titleBar.getLeftButtonId())
            drawerLayout.openDrawer(drawerView);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the first-run guides before anything else: the first guide gives way
        // to the second, and closing the second clears key_is_first. If key_is_first is set but
        // neither guide is shown, the press does nothing.
        if(LightProvider.getScspBoolean("key_is_first")) {
            if(guideManager.isFirstGuideShown()) {
                guideManager.showFirstGuide(false);
                guideManager.showSecondGuide(true);
            } else if(guideManager.isSecondGuideShown()) {
                LightProvider.putScspBoolean("key_is_first", false);
                guideManager.showSecondGuide(false);
            }
        } else if(guideManager.isFamilyGuideShown()) {
            LightProvider.putScspBoolean("key_is_first_family", false);
            guideManager.showFamilyGuide(false);
        } else if(drawerLayout.isDrawerOpen(drawerView))
            drawerLayout.closeDrawer(drawerView);
        else if(guideManager.isExpanded())
            guideManager.collapse();
        else super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after super.finish so isRunning turns false as soon as the screen finishes.
        instance =null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApplication().registerReceiver(timezoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration on the application object
        // in onCreate.
        getApplication().unregisterReceiver(timezoneReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver timezoneReceiver = new TimezoneReceiver(this);

    public void refreshIfDue() {
        // Checks the bluetooth adapter at most once every 15 seconds
        long curTime = SystemClock.elapsedRealtime();
        // Example: lastCheckTime 100000 and curTime 112000 give 12000, so nothing happens; at
        // 116000 the 16000 gap passes and the check runs. Any exception from the service is
        // dropped.
        if (curTime - lastCheckTime > 15000) {
            lastCheckTime=curTime;
            try {
                // Bluetooth off disconnects the current device; otherwise only sensorPoller is
                // started.
                if(bluetoothAdapter!=null && !bluetoothAdapter.isEnabled()) {
                    LightApplication.getInstance().getService().disconnect(LightApplication.getDeviceSn());
                } else sensorPoller.start();
            } catch(Exception e) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(bluetoothAdapter==null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        long curTime = SystemClock.elapsedRealtime();
        // Bluetooth off and more than 60 s since the last check open the system enable prompt and
        // skip the pollers this time; within 60 s they start even with Bluetooth off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && curTime - lastCheckTime > 60000) {
            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            lastCheckTime=curTime;
        } else {
            sensorPoller.start();
            syncPoller.start();
            dataPoller.start();
            statusPoller.start();
            reminderPoller.start();
            // The command send, guide resume and update check run only on this branch, not when
            // the enable prompt is shown.
            LightApplication.getInstance().sendCommands(new int[]{10});
            guideManager.resume();
            AppUpdater.checkAndShowUpdateDialog(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops all five pollers and pauses the guide, matching what onResume starts.
        sensorPoller.stop();
        syncPoller.stop();
        dataPoller.stop();
        statusPoller.stop();
        reminderPoller.stop();
        guideManager.pause();
    }

    public void showGuideStep(int i) {
        guideManager.showStep(i);
    }
}

/*
 * Lets the user pick measurement items for a guest and start a quick scan on the connected device.
 * The guest arrives as JSON in the intent's extra bundle and is required. Each item row toggles
 * one bit in the flags byte and its own selected state. Starting needs at least one bit and a
 * connected, ready device. It then sends the guest's profile, sends the scan command with the
 * flags and sends the current user's profile back. On success it opens HomeActivity with a time
 * value derived from the chosen bits.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import ralviza.BaseActivity;
import ralviza.GuestInfo;
import ralviza.ReportHelper;
import ralviza.TitleBar;
import ralviza.ToastUtils;
import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.HomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

public class GuestQuickScanActivity extends BaseActivity implements OnClickListener {
	private GuestInfo guest;
	
	private LinearLayout flag128Layout;
	private LinearLayout flag32Layout;
	private LinearLayout flag64Layout;
	
	private LinearLayout flag16Layout;
	private LinearLayout flag8Layout;
	
	private int flags = 0;//所选测量项目的位标志

	@Override
	protected int getLayoutResId() {
		return R.layout.guest_quick_scan;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitleRes(R.string.scan_mode);
		titleBar.setLeftIcon(R.drawable.ic_back);
		titleBar.showLeftButton();

		if (getIntent() != null){
			Bundle bundle = getIntent().getBundleExtra("extra.extra");
			if (bundle != null){
				guest = DataUtils.fromJson(bundle.getString("guest"), GuestInfo.class);
			}
		}
		// A missing bundle or a null result from DataUtils.fromJson ends the screen with an
		// exception, since the start path reads the guest.
		if (guest == null){
			throw new RuntimeException("no guest info"); 
		}
	}
	
	@Override
	public int getStatusBarColor() {
		return getResources().getColor(R.color.setting_header);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onStartLoading() {
		
	}

	/**
	 * Runs in onCreate after super.onCreate and needs the five item rows and the start button
	 * present in the layout.
	 */
	public void initViews() {
		flag128Layout = (LinearLayout)findViewById(R.id.flag128);
		flag32Layout = (LinearLayout)findViewById(R.id.flag32);
		flag64Layout = (LinearLayout)findViewById(R.id.flag64);
		flag16Layout = (LinearLayout)findViewById(R.id.flag16);
		flag8Layout = (LinearLayout)findViewById(R.id.flag8);

		flag128Layout.setOnClickListener(this);
		flag32Layout.setOnClickListener(this);
		flag64Layout.setOnClickListener(this);
		flag16Layout.setOnClickListener(this);
		flag8Layout.setOnClickListener(this);
		findViewById(R.id.txt_start).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.flag128:
			// Bit 0x80 is passed as -128, its signed byte value; toggleFlag masks the result back
			// to 0x80.
			toggleFlag(-128);
			flag128Layout.setSelected(!flag128Layout.isSelected());
			break;
		case R.id.flag32:
			toggleFlag(32);
			flag32Layout.setSelected(!flag32Layout.isSelected());
			break;
		case R.id.flag64:
			toggleFlag(64);
			flag64Layout.setSelected(!flag64Layout.isSelected());
			break;
		case R.id.flag16:
			toggleFlag(16);
			flag16Layout.setSelected(!flag16Layout.isSelected());
			break;
		case R.id.flag8:
			toggleFlag(8);
			flag8Layout.setSelected(!flag8Layout.isSelected());
			break;
		case R.id.txt_start:
		{
			// With no item selected the start button does nothing.
			if (flags != 0){
				if (!LightApplication.isDeviceConnected()){
					ToastUtils.showToast(this, R.string.msg_no_device);
				} else if (!LightApplication.getInstance().isDeviceReady()){
					ToastUtils.showToast(this, R.string.msg_busy);
				} else {
					ToastUtils.showToast(this, R.string.msg_starting_scan);
					LightProvider.putFcspString("key_current_guest_info", guest.toString());
					//临时将设备的用户信息设为访客
					if (DataUtils.isLegacyDevice() == true){
						UserModel user = LightApplication.getInstance().getUserModel();
						LightApplication.getInstance().sendCommands(9, guest.getSex(), guest.getBirthYear(), (int)guest.getHeight(),
								(int)guest.getWeight(), guest.getWearing(), user.getDetectMode());
					} else {
						LightApplication.getInstance().sendCommands(9, guest.getSex(), guest.getBirthYear(), (int)guest.getHeight(),
								(int)guest.getWeight(), guest.getWearing());
					}
					// The scan command is an int array of 0x08 followed by the flag byte, and its
					// result alone decides whether the screen moves on.
					boolean result = LightApplication.getInstance().sendCommands(new int[]{0x08, flags});
					//恢复当前用户的信息
					UserModel user = LightApplication.getInstance().getUserModel();
					LightApplication.getInstance().sendCommands(9, user.getSex(), user.getYear(), (int)user.getHeight(),
							(int)user.getWeight(), user.getHandType());
					if (result) {
						ReportHelper.reportQueryStep(flags);
						ToastUtils.showToast(LightApplication.getInstance(), R.string.msg_starting_scan, Toast.LENGTH_LONG);
						// Bits 0x80 and 32 add 30 each and 64 adds 20, capped together at 30; bit
						// 16 or 8 then adds 120 once. Example: 0x80+64+8 gives 30+20=50, capped to
						// 30, plus 120 = 150.
						int quickScanTime = 0;
						if ((flags & -128) != 0) {
							quickScanTime += 30;
						}
						if ((flags & 64) != 0) {
							quickScanTime += 20;
						}
						if ((flags & 32) != 0) {
							quickScanTime += 30;
						}
						quickScanTime = Math.min(quickScanTime, 30);
						if ((flags & 16) != 0 || (flags & 8) != 0) {
							quickScanTime += 120;
						}
						Intent intent = new Intent();
						intent.setClass(this, HomeActivity.class);
						intent.putExtra("extra.quickScanTime", quickScanTime);
						openIntent(intent);
						finish();
					} else {
						ToastUtils.showToast(LightApplication.getInstance(), R.string.msg_busy, Toast.LENGTH_LONG);
					}
				}
			}
			break;
		}
		}
	}
	
	/**
	 * Flips the given bits in flags and keeps only the low byte. Example: from 0, toggleFlag(-128)
	 * ORs in 0xFFFFFF80 and the mask leaves 0x80; a second call sees a nonzero test, clears it
	 * with ~(-128) and leaves 0.
	 */
	private void toggleFlag(int flag){
		if ((flags & flag) != 0 ){
			flags &= ~flag;
		} else {
			flags |= flag;
		}
		flags &= 0xFF; 
	}
}

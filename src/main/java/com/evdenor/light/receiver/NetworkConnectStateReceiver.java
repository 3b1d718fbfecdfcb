package com.evdenor.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ralviza.AppUpdater;
import ralviza.NetworkUtils;
import ralviza.ReportHelper;

import com.evdenor.light.service.UploadService;

/**
 * Performs operations once the network is connected.
 */
public class NetworkConnectStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			ReportHelper.reportBoundDaily();
			AppUpdater.checkUpdates(); // check update
			UploadService.startUpload(); // data upload
			UploadService.requestAppInfoUpload(false);
			UploadService.requestFamilyList(); //get family list
		}
	}
}

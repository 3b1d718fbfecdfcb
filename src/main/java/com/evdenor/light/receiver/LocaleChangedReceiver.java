/*
 * Handles every broadcast it receives by calling LightApplication.refreshLanguage, without reading
 * the intent's contents.
 */
package com.evdenor.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdenor.light.LightApplication;

public class LocaleChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LightApplication.refreshLanguage();
	}
}

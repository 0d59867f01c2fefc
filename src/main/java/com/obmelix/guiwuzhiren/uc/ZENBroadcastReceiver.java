/*
 * Receives any broadcast it is registered for and starts ZENNotificationService; the receiver
 * itself reads nothing from the intent.
 */
package com.obmelix.guiwuzhiren.uc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZENBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, ZENNotificationService.class);
		context.startService(serviceIntent);
	}
}

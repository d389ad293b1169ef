/*
 * Starts the call and SMS listener services when the master "flash_alert" preference is on, each
 * only if its own preference is on. All three default to true, so with nothing saved both services
 * start.
 */
package com.EvnoTix.flashalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class AutoStart extends BroadcastReceiver {
	private static SharedPreferences pre;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Multi-process mode makes this read reload values that other processes committed to
		// "data1".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pre = context.getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
		}
		else {
			pre = context.getSharedPreferences("data1", Context.MODE_PRIVATE);
		}
		if(pre.getBoolean("flash_alert", true)){
			if (pre.getBoolean("call", true)) {
				context.startService(new Intent(context, com.EvnoTix.flashalert.CallEvent.class));
			}
			if (pre.getBoolean("sms", true)) {
				context.startService(new Intent(context, com.EvnoTix.flashalert.SMSEvent.class));
			}
		}
	}
}

/*
 * Runs as a service that listens for incoming-SMS and battery broadcasts. On each message it
 * starts the Notify_FlashOn task, but only if the ringer mode is enabled in settings and the
 * battery level is above the saved minimum. The task gets on and off times plus the "sms_times"
 * count, default 3. Nothing here stops the task; once it is not running it is reused and started
 * again for a later message.
 */
package com.EvnoTix.flashalert;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

public class SMSEvent extends Service {
	private static SharedPreferences pre;
	private int battery;
	private Notify_FlashOn nf;

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(receiver, filter);
		super.onCreate();
	}

	public int getBattery() {
		return pre.getInt("battery", 0);
	}

	/**
	 * The first message creates the task and runs it on a new thread; later ones call start only
	 * when it is not running, so a message arriving mid-alert is ignored. With level 50 and
	 * minimum 40 it runs; at 40 it does not.
	 */
	public void startThread() {
		if (nf == null) {
			nf = new Notify_FlashOn(getSmsOn(), getSmsOff(), getSmsTimes());
			if (battery > getBattery()) {
				new Thread(nf).start();
			}
		} else {
			if (nf != null && nf.isRunning() == false) {
				if (battery > getBattery()) {
					nf.start();
				}
			}
		}

	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				// Re-opened on each broadcast; the getters below read this field, so they only
				// work after a broadcast has been handled above Honeycomb.
				pre = getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
				String stateStr = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(stateStr)) {
					// The level is cached here because SMS broadcasts carry no battery data for
					// the check in startThread.
					battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}
				if (stateStr.equals("android.provider.Telephony.SMS_RECEIVED")) {
					int mode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
					// The ringer modes are exclusive, so at most one of these checks calls
					// startThread per message.
					if (mode == AudioManager.RINGER_MODE_NORMAL && isNormalMode()) {
						startThread();
					}
					if (mode == AudioManager.RINGER_MODE_SILENT && isSlientMode()) {
						startThread();
					}
					if (mode == AudioManager.RINGER_MODE_VIBRATE && isVibrateMode()) {
						startThread();
					}
				}
			}
		}
	};

	public boolean isNormalMode() {
		return pre.getBoolean("nomal", true);
	}

	public boolean isSlientMode() {
		return pre.getBoolean("silent", true);
	}

	public boolean isVibrateMode() {
		return pre.getBoolean("vibrate", true);
	}

	public int getSmsOff() {
		return pre.getInt("sms_off", 500);
	}

	public int getSmsOn() {
		return pre.getInt("sms_on", 500);
	}

	/**
	 * Read only when the task is first created, so later changes to this setting do not reach an
	 * existing task.
	 */
	public int getSmsTimes() {
		return pre.getInt("sms_times", 3);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}

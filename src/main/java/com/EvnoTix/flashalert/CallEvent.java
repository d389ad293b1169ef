/*
 * Runs as a service that listens for phone-state and battery broadcasts. When a call rings, it
 * starts the Notify_FlashOn task, but only if the current ringer mode is enabled in settings and
 * the battery level is above the saved minimum. The level from each battery broadcast is kept in
 * mBattery for that check. The task is stopped once the call is answered or ends, and again when
 * the service is destroyed. Settings are re-read from the "data1" preferences on every broadcast,
 * so changes apply to the next call.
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
import android.telephony.TelephonyManager;

public class CallEvent extends Service {
	private static SharedPreferences pre;
	private int smsOn,smsOff;
	private int mBattery;
	private Notify_FlashOn nf;
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so registering normally delivers the current
		// level at once; otherwise mBattery would stay 0 and fail the threshold check.
		registerReceiver(receiver, filter);
		super.onCreate();
	}
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Everything here, including loading pre that the getters below depend on, runs only
			// above Honeycomb.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				pre = getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
				AudioManager am = (AudioManager) context
				                  .getSystemService(Context.AUDIO_SERVICE);
				String stateStr = intent.getAction();
				if(Intent.ACTION_BATTERY_CHANGED.equals(stateStr))
				{
					mBattery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}
				if (stateStr.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

				int callState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				                .getCallState();
					switch (callState) {
						case TelephonyManager.CALL_STATE_RINGING :
							//nhánh để xử lí, nếu điện thoại reo ở chế độ im lặng thì tiến hành bật den
							if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT )
							{
								if(isSlientMode()){
									startThread();
								}
							}
							else if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
							{
								if(isVibrateMode())
								{
									startThread();
								}
							}
							else if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
							{
								if(isNormalMode()){
									startThread();
								}
							}
						break;
						case TelephonyManager.CALL_STATE_IDLE :
							// Idle and off-hook both stop a running task, so answering or ending
							// the call ends the alert.
							if(nf != null && nf.isRunning()==true)
							{
								nf.stop();
							}
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							if(nf != null && nf.isRunning()==true)
							{
								nf.stop();
							}
					}
					
				}
			}
		}
	};
	private void startThread()
	{
		if(nf==null)
		{
			// Calls pass 0 as the third argument, where SMSEvent passes its "sms_times" setting;
			// the on and off times come from the same "sms_on" and "sms_off" keys that SMS uses.
			nf = new Notify_FlashOn(getCallOn(), getCallOff(), 0);
			// Strictly greater: at level 30 with a saved minimum of 20 the task runs, at exactly
			// 20 it does not; the default minimum 0 lets any nonzero level through.
			if(mBattery>getBattery()){
				new Thread(nf).start();
			}
		}
		else{
			// An existing task is restarted only when it is not running, so a second ring
			// broadcast during an alert does nothing.
			if(nf != null && nf.isRunning()==false)
			{
				if(mBattery>getBattery()){
					nf.start();
				}
			}
		}
	}
	public int getBattery() {
		return pre.getInt("battery", 0);
	}
	public int getCallOn() {
		smsOn = pre.getInt("sms_on", 500);
		return smsOn;
	}
	public int getCallOff() {
		smsOff = pre.getInt("sms_off", 500);
		return smsOff;
	}
	public boolean isNormalMode(){
		return pre.getBoolean("nomal", true);
	}
	public boolean isSlientMode(){
		return pre.getBoolean("silent", true);
	}
	public boolean isVibrateMode() {
		return pre.getBoolean("vibrate", true);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		if(nf!=null)
		{
			nf.stop();
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}

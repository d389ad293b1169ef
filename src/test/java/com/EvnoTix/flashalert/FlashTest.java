/*
 * Drives the torch through the settings test buttons, the call and SMS services, and
 * Notify_FlashOn directly. It checks each result by polling camera 0's flash mode from the test
 * thread. Blinking runs on its own thread, so every check waits or samples over time instead of
 * reading once. Broadcasts go through send, so receivers on the main looper have run before the
 * next step.
 */
package com.EvnoTix.flashalert;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

// The torch is camera 0's flash mode, which the app's blinking thread sets.
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
	// a camera that another app holds
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Only the no-argument open is replaced, and that is the call Notify_FlashOn makes, so the
		 * test's own open(0) in the setup still succeeds.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
	/**
	 * Opened before each test and released after it; only its parameters are read.
	 */
	private Camera camera;

	@Before
	public void openTorch() {
		camera = Camera.open(0);
	}

	@After
	public void releaseTorch() {
		camera.release();
	}

	private String torch() {
		return camera.getParameters().getFlashMode();
	}

	/**
	 * Polls every 10 ms up to 500 times, about five seconds, then asserts, so a timeout fails
	 * showing the last mode seen.
	 */
	private void awaitTorch(String mode) throws InterruptedException {
		for (int i = 0; i < 500 && !mode.equals(torch()); i++) {
			Thread.sleep(10);
		}
		assertEquals(mode, torch());
	}

	// counts the blinks seen within ms
	private int blinks(long ms) throws InterruptedException {
		// Samples every 5 ms and counts each change into torch mode; last starts null, so a torch
		// already on counts once. Example: 200 ms on and 200 ms off, two times, reads on, off, on,
		// off, giving 2. A pulse shorter than one sample can be missed.
		int n = 0;
		String last = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
			String now = torch();
			if (!now.equals(last) && now.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				n++;
			}
			last = now;
		}
		return n;
	}

	/**
	 * Idling the main looper runs the receivers before the caller checks anything.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	private void battery(int level) {
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	private void call(int state) {
		// The call state is set before the broadcast that announces it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Test
	public void testButtonsBlinkAndStop() throws InterruptedException {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		TextView on = a.findViewById(R.id.tvTestOn);
		TextView off = a.findViewById(R.id.tvTestOff);
		on.performClick();
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		// While blinking, the on button and the on-length seek bar are disabled and off is
		// enabled, and the on text takes the dimmed subtitle color; all of this reverses after
		// off.
		assertFalse(on.isEnabled() || a.findViewById(R.id.sbOnLength).isEnabled());
		assertTrue(off.isEnabled());
		assertEquals(a.getColor(R.color.lollipop_dark_subtitle_text), on.getCurrentTextColor());
		off.performClick();
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
		// Reaching off once is not enough: 600 ms with no new torch edge shows the thread really
		// stopped.
		assertEquals(0, blinks(600));
		assertTrue(on.isEnabled() && a.findViewById(R.id.sbOffLength).isEnabled());
		assertFalse(off.isEnabled());
		assertEquals(a.getColor(R.color.white), on.getCurrentTextColor());
	}

	/**
	 * Three ways of leaving settings must each end the blink: the back button, the back key, and a
	 * recreate of the activity.
	 */
	@Test
	public void leavingSettingsStopsTheTest() throws InterruptedException {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.tvTestOn).performClick();
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		a.findViewById(R.id.btBack).performClick();
		assertTrue(a.isFinishing());
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);

		SettingActivity b = Robolectric.setupActivity(SettingActivity.class);
		b.findViewById(R.id.tvTestOn).performClick();
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(b.isFinishing());
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
		assertEquals(0, blinks(600));

		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		c.get().findViewById(R.id.tvTestOn).performClick();
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		c.recreate();
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
		assertEquals(0, blinks(600));
	}

	@Test
	public void aStopThenAStartBlinksAgain() throws InterruptedException {
		Notify_FlashOn nf = new Notify_FlashOn(100, 100, 0);
		nf.start();
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		// Holding nf's monitor keeps the running thread from reaching the finally block that
		// clears its thread field. So start sees a live thread and sets restart from stopped
		// instead of starting a second thread. isRunning is false at that point, because stopped
		// is set and restart is not yet. Once the block exits, the old run releases the camera and
		// its finally calls start again.
		synchronized (nf) { // the stopped run is still winding down
			nf.stop();
			assertFalse(nf.isRunning());
			nf.start();
		}
		// At 100 ms on and 100 ms off, 1500 ms leaves room for several blinks; two or more proves
		// the restart ran.
		assertTrue(blinks(1500) >= 2);
		nf.stop();
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aBusyCameraDoesNotCrashTheApp() throws InterruptedException {
		// Records any exception a thread leaves uncaught during the 300 ms wait, including the
		// blink thread's; the handler is reset before asserting, so a failure does not leave it
		// installed.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.tvTestOn).performClick();
		Thread.sleep(300);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
		a.findViewById(R.id.tvTestOff).performClick();
	}

	@Test
	public void ringingBlinksUntilTheCallEnds() throws InterruptedException {
		Robolectric.setupService(CallEvent.class);
		// No "battery" pref is stored here, so level 50 stays above the threshold.
		battery(50);
		call(TelephonyManager.CALL_STATE_RINGING);
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		// An idle state (call ended) and an off-hook state (call answered) must each stop the
		// blink.
		call(TelephonyManager.CALL_STATE_IDLE);
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
		assertEquals(0, blinks(600));
		call(TelephonyManager.CALL_STATE_RINGING);
		awaitTorch(Camera.Parameters.FLASH_MODE_TORCH);
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		awaitTorch(Camera.Parameters.FLASH_MODE_OFF);
	}

	@Test
	public void ringingStaysDarkWhenItsModeIsOffOrTheBatteryLow() throws InterruptedException {
		// With a threshold of 50, the ring at level 50 must stay dark. With the ringer silent and
		// the "silent" mode off, the ring at level 90 must stay dark too. Neither ring is ever
		// ended, so blinking started by either would still show in the final count.
		pre.edit().putBoolean("silent", false).putInt("battery", 50).commit();
		Robolectric.setupService(CallEvent.class);
		battery(50);
		call(TelephonyManager.CALL_STATE_RINGING);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		battery(90);
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0, blinks(300));
	}

	@Test
	public void smsBlinksItsTimesThenEnds() throws InterruptedException {
		// Two blinks of 200 ms on and 200 ms off take 800 ms, well inside the 1500 ms window, and
		// the torch must end off.
		pre.edit().putInt("sms_on", 200).putInt("sms_off", 200).putInt("sms_times", 2).commit();
		Robolectric.setupService(SMSEvent.class);
		battery(50);
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertEquals(2, blinks(1500));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
	}

	@Test
	public void smsStaysDarkWhenItsModeIsOffOrTheBatteryLow() throws InterruptedException {
		// The same two dark cases as for ringing, this time through SMS_RECEIVED.
		pre.edit().putBoolean("silent", false).putInt("battery", 50).commit();
		Robolectric.setupService(SMSEvent.class);
		battery(50);
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		battery(90);
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertEquals(0, blinks(300));
	}
}

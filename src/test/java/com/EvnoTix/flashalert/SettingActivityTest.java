/*
 * Checks the settings screen. Each mode toggle saves its pref and shows its state as a drawable
 * level. The call and SMS toggles stop or start their services, but start them only while the
 * alert is on. The battery dialog accepts only numbers, and the seek bars set and save the SMS
 * blink timing.
 */
package com.EvnoTix.flashalert;

import static android.os.Looper.getMainLooper;
import static com.EvnoTix.flashalert.MainActivityTest.nextService;
import static com.EvnoTix.flashalert.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);

	/**
	 * Toggle images show on as level 1 and off as level 0.
	 */
	private static int level(SettingActivity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable().getLevel();
	}

	@Test
	public void togglesSaveTheirPrefsAndStopTheServices() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// keys[i] is the pref saved by ids[i]; every toggle starts on and is switched off in turn.
		String[] keys = {"call", "sms", "nomal", "vibrate", "silent"};
		int[] ids = {R.id.ivCallOnOff, R.id.ivSMSOnOff, R.id.ivNormalMode, R.id.ivVibrateMode, R.id.ivSilentMode};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(1, level(a, ids[i]));
			a.findViewById(ids[i]).performClick();
			assertEquals(0, level(a, ids[i]));
			assertFalse(keys[i], pre.getBoolean(keys[i], true));
		}
		// Only the call and SMS toggles stop a service, so after all five the stop queue holds
		// just those two, in order.
		assertEquals(CallEvent.class.getName(), nextService(false));
		assertEquals(SMSEvent.class.getName(), nextService(false));
		a.findViewById(R.id.ivCallOnOff).performClick();
		a.findViewById(R.id.ivSMSOnOff).performClick();
		// Switching both back on restarts both services.
		assertEquals(1, level(a, R.id.ivCallOnOff));
		assertTrue(pre.getBoolean("sms", false));
		assertEquals(CallEvent.class.getName(), nextService(true));
		assertEquals(SMSEvent.class.getName(), nextService(true));
	}

	@Test
	public void servicesStayOffWhileTheAlertIsOff() {
		// With the alert off, the toggles still save their prefs and update their images, but no
		// service starts.
		pre.edit().putBoolean("flash_alert", false).putBoolean("call", false).putBoolean("sms", false).commit();
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		assertEquals(0, level(a, R.id.ivCallOnOff));
		a.findViewById(R.id.ivCallOnOff).performClick();
		a.findViewById(R.id.ivSMSOnOff).performClick();
		assertTrue(pre.getBoolean("call", false) && pre.getBoolean("sms", false));
		assertEquals(1, level(a, R.id.ivSMSOnOff));
		assertNull(nextService(true));
	}

	/**
	 * Opens the battery dialog, types the input, saves and idles, then returns the dialog so
	 * callers can check whether save closed it.
	 */
	private static Dialog batteryDialog(SettingActivity a, String input) {
		a.findViewById(R.id.tvBattery).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etTime)).setText(input);
		d.findViewById(R.id.btSave).performClick();
		shadowOf(getMainLooper()).idle();
		return d;
	}

	@Test
	public void batteryThresholdIsSaved() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// The threshold shows 0% by default. A valid number closes the dialog, is stored as an int
		// and is shown with a percent sign. Cancel just closes.
		assertEquals("0%", text(a.findViewById(R.id.tvBatteryPercent)));
		assertFalse(batteryDialog(a, "30").isShowing());
		assertEquals(30, pre.getInt("battery", 0));
		assertEquals("30%", text(a.findViewById(R.id.tvBatteryPercent)));
		a.findViewById(R.id.tvBattery).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btCancel).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void badBatteryInputChangesNothing() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// Empty and non-numeric input keep the dialog open and store no "battery" key at all, so
		// the label keeps its 0% default.
		for (String input : new String[] {"", "abc"}) {
			assertTrue(batteryDialog(a, input).isShowing());
		}
		assertFalse(pre.contains("battery"));
		assertEquals("0%", text(a.findViewById(R.id.tvBatteryPercent)));
	}

	@Test
	public void seekBarsSetTheFlashTiming() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// Shown pairs: on-length progress 3 gives 200 ms, off-length progress 1 gives 100 ms, and
		// count progress 4 gives 5 times. Each value is saved under its sms_ key right away.
		assertEquals("500 ms", text(a.findViewById(R.id.tvOnLength)));
		((SeekBar) a.findViewById(R.id.sbOnLength)).setProgress(3);
		((SeekBar) a.findViewById(R.id.sbOffLength)).setProgress(1);
		((SeekBar) a.findViewById(R.id.sbTime)).setProgress(4);
		assertEquals("200 ms", text(a.findViewById(R.id.tvOnLength)));
		assertEquals("100 ms", text(a.findViewById(R.id.tvOffLength)));
		assertEquals("5 time(s)", text(a.findViewById(R.id.tvTime)));
		assertEquals(200, pre.getInt("sms_on", 0));
		assertEquals(100, pre.getInt("sms_off", 0));
		assertEquals(5, pre.getInt("sms_times", 0));

		// While a test blink runs, moving the on-length bar changes neither the label nor the
		// saved value.
		a.findViewById(R.id.tvTestOn).performClick();
		((SeekBar) a.findViewById(R.id.sbOnLength)).setProgress(7);
		assertEquals("200 ms", text(a.findViewById(R.id.tvOnLength)));
		assertEquals(200, pre.getInt("sms_on", 0));
		// Back stops the running test blink before the test ends.
		a.findViewById(R.id.btBack).performClick();
	}
}

/*
 * Checks the main screen. The power toggle's state, label and icon follow the "flash_alert" pref,
 * and toggling it starts or stops the call and SMS services. The settings, rate and back-key paths
 * must open the expected activity or dialog. Services and activities are read from the
 * application's shadow queues, and each read consumes one entry. nextService and text are also
 * used by the other test classes.
 */
package com.EvnoTix.flashalert;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);

	/**
	 * Reports a camera before each test, before any activity is built.
	 */
	@Before
	public void camera() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	/**
	 * Clicks, idles the main looper so posted work runs, and returns the newest dialog; that is a
	 * new dialog when the click opened one, as when exit opens rate.
	 */
	private static Dialog click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Pops the next started or stopped service intent and returns its class name, or null once
	 * that queue is empty.
	 */
	static String nextService(boolean started) {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void opensOnAndStartsTheServices() {
		// With no pref stored, the alert opens on, and the call service is expected to start
		// before SMS.
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertTrue(((ToggleButton) a.findViewById(R.id.btPower)).isChecked());
		assertEquals("The Flash Alert is turning on", text(a.findViewById(R.id.tvNotifi)));
		assertEquals(CallEvent.class.getName(), nextService(true));
		assertEquals(SMSEvent.class.getName(), nextService(true));
	}

	@Test
	public void opensOffAndStopsTheServices() {
		pre.edit().putBoolean("flash_alert", false).commit();
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertFalse(((ToggleButton) a.findViewById(R.id.btPower)).isChecked());
		assertEquals("The Flash Alert is turning off", text(a.findViewById(R.id.tvNotifi)));
		// Opening with the alert off starts nothing and stops both services in the same order.
		assertNull(nextService(true));
		assertEquals(CallEvent.class.getName(), nextService(false));
		assertEquals(SMSEvent.class.getName(), nextService(false));
	}

	@Test
	public void powerTogglesTheAlert() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// Drops the starts made on opening, so the later checks see only those the toggle makes.
		shadowOf(app).clearStartedServices();
		ToggleButton power = a.findViewById(R.id.btPower);
		power.performClick();
		assertFalse(pre.getBoolean("flash_alert", true));
		// The icon is identified by the resource its background drawable was created from.
		assertEquals(R.drawable.offflash, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals("The Flash Alert is turning off", text(a.findViewById(R.id.tvNotifi)));
		assertEquals(CallEvent.class.getName(), nextService(false));
		assertEquals(SMSEvent.class.getName(), nextService(false));
		power.performClick();
		assertTrue(pre.getBoolean("flash_alert", false));
		assertEquals(R.drawable.onflash, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals("The Flash Alert is turning on", text(a.findViewById(R.id.tvNotifi)));
		assertEquals(CallEvent.class.getName(), nextService(true));
		assertEquals(SMSEvent.class.getName(), nextService(true));
	}

	@Test
	public void settingIconOpensSettings() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.setting).performClick();
		assertEquals(SettingActivity.class.getName(),
		             shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateIconAsksForARating() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.rate).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertEquals("Flash Alert", text(rate.findViewById(R.id.dialogtitle)));
		click(rate, R.id.dialog_positive);
		assertEquals("market://details?id=com.EvnoTix.flashalert",
		             shadowOf(a).getNextStartedActivity().getDataString());
		// The negative button of the same rate dialog then finishes the activity.
		click(rate, R.id.dialog_negative);
		assertTrue(a.isFinishing());
	}

	@Test
	public void rateFallsBackToTheWebWithoutAMarketApp() {
		// With checkActivities on, starting an activity that nothing resolves fails. Only the web
		// intent is registered, so the store-app intent cannot open and the web address is
		// expected instead.
		shadowOf(app).checkActivities(true);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		Intent web = new Intent(Intent.ACTION_VIEW,
		                        android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.EvnoTix.flashalert"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		a.findViewById(R.id.rate).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
		assertEquals(web.getDataString(), shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void backKeyAsksToExitThenToRate() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// onKeyDown must return true: the back key is consumed and an exit dialog is shown instead
		// of finishing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("Flash Alert", text(exit.findViewById(R.id.dialogtitle)));
		assertEquals(a.getString(R.string.dialog_message_exit), text(exit.findViewById(R.id.message)));
		// Declining exit only closes the dialog.
		click(exit, R.id.dialog_negative);
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming exit opens a rate dialog, which click returns; confirming that dialog opens
		// the store page and finishes the activity.
		Dialog rate = click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
		assertEquals(a.getString(R.string.dialog_message_rate), text(rate.findViewById(R.id.message)));
		click(rate, R.id.dialog_positive);
		assertEquals("market://details?id=com.EvnoTix.flashalert",
		             shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}
}

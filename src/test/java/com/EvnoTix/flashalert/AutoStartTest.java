/*
 * Checks which services a boot-completed broadcast starts, based on the prefs in "data1": the call
 * service follows the "call" key, and nothing starts while "flash_alert" is false.
 */
package com.EvnoTix.flashalert;

import static android.os.Looper.getMainLooper;
import static com.EvnoTix.flashalert.MainActivityTest.nextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);

	/**
	 * Broadcasts boot completion and idles the main looper so the receiver runs, then pops the
	 * first service it started, or null if none.
	 */
	private String boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();
		return nextService(true);
	}

	@Test
	public void bootStartsTheServicesThatAreOn() {
		pre.edit().putBoolean("call", false).commit();
		// With "call" off only SMS starts, and the null that follows shows nothing else was
		// queued; the SMS start from the second boot is left in the queue unchecked.
		assertEquals(SMSEvent.class.getName(), boot());
		assertNull(nextService(true));
		pre.edit().putBoolean("call", true).commit();
		assertEquals(CallEvent.class.getName(), boot());
	}

	@Test
	public void bootStartsNothingWhileTheAlertIsOff() {
		pre.edit().putBoolean("flash_alert", false).commit();
		assertNull(boot());
	}
}

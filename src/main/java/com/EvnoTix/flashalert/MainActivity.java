/*
 * Main screen with a power toggle that stores the master "flash_alert" switch and starts or stops
 * CallEvent and SMSEvent to match, plus buttons for settings and rating. onCreate restores the
 * toggle from preferences and brings the services into line before wiring the other buttons. The
 * click handler repeats the same start and stop logic when the toggle is pressed. Every dialog
 * goes through showDialog, which puts the Dialog in each button's tag so listeners can dismiss it.
 * Interstitial and banner ads are requested when the screen is created.
 */
package com.EvnoTix.flashalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

	/**
	 * The "data1" store is shared with the services and AutoStart, which read the toggle and
	 * service switches written here.
	 */
	private static SharedPreferences pre;
	private SharedPreferences.Editor editor;
	private ToggleButton btPower;
	private TextView tvNotifi;
	private ImageView ivSetting;
	private ImageView rate;
	private boolean isOnOff;
	private boolean isCall;
	private boolean isSMS;
	private InterstitialAd mInterstitial;

	@SuppressLint("CommitPrefEdits")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this precedes the layout
		// call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		pre = getSharedPreferences("data1", Context.MODE_PRIVATE);
		editor = pre.edit();
		setContentView(R.layout.callsms_main);
		// Runs before ads and view setup; on a device without a camera it ends the process, so
		// nothing after it runs there.
		checkHasFlash();
		showInterstial();
		showBannerAds();
		tvNotifi = (TextView) findViewById(R.id.tvNotifi);
		btPower = (ToggleButton) findViewById(R.id.btPower);
		btPower.setOnClickListener(onClick);
		// The toggle starts from the saved switch, default on. Each branch then re-saves that
		// value and starts or stops the services, so after onCreate their state matches the
		// switch.
		btPower.setChecked(isOnOff());
		if (btPower.isChecked()) {
			setOnOff(true);
			tvNotifi.setText("The Flash Alert is turning on");
			if (isCall()) {
				startCallService();
			}
			if (isSMS()) {
				startSMSService();
			}
		} else {
			if (!btPower.isChecked()) {
				tvNotifi.setText("The Flash Alert is turning off");
				stopCallService();
				stopSMSService();
				setOnOff(false);
			}
		}
		init();
	}

	/**
	 * Ok opens the store app page and falls back to the web page if no app handles market URIs;
	 * Cancel finishes this activity, not just the dialog.
	 */
	private void showExitDialogRate() {
		showDialog(MainActivity.this, 
				"Flash Alert", 
				"Please Rate 5 stars for the app better! Thank you!",
		           "Ok", 
		           "Cancel",
		           new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id="
							                    + MainActivity.this.getPackageName()));
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
							                         .parse("http://play.google.com/store/apps/details?id="
							                                + MainActivity.this.getPackageName())));
											}
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MainActivity.this.finish();
					}
				}, false);
	}


	/**
	 * commit writes synchronously, so the switch is stored before the services are started or
	 * stopped right after.
	 */
	public void setOnOff(boolean onOff) {
		this.isOnOff = onOff;
		editor.putBoolean("flash_alert", onOff);
		editor.commit();
	}

	public boolean isOnOff() {
		return pre.getBoolean("flash_alert", true);
	}

	/**
	 * Defaults to true, matching the default that AutoStart uses for the same key.
	 */
	public boolean isCall() {
		isCall = pre.getBoolean("call", true);
		return isCall;
	}

	public boolean isSMS() {
		isSMS = pre.getBoolean("sms", true);
		return isSMS;
	}

	private void init() {
		ivSetting = (ImageView) findViewById(R.id.setting);
		ivSetting.setOnClickListener(onClick);
		rate = (ImageView) findViewById(R.id.rate);
		rate.setOnClickListener(onClick);
	}

	/**
	 * One listener serves the toggle, settings and rate views, dispatching on view id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.setting:
					Intent intent = new Intent(MainActivity.this, SettingActivity.class);
					startActivity(intent);
					break;
				case R.id.btPower:
					// isChecked already reflects the new state when the click arrives; the
					// background image is swapped to match it.
					if (btPower.isChecked()) {
						setOnOff(true);
						btPower.setBackgroundResource(R.drawable.onflash);
						tvNotifi.setText("The Flash Alert is turning on");
						if (isCall()) {
							startCallService();
						}
						if (isSMS()) {
							startSMSService();
						}
					} else {
						setOnOff(false);
						btPower.setBackgroundResource(R.drawable.offflash);
						tvNotifi.setText("The Flash Alert is turning off");
						stopCallService();
						stopSMSService();
					}
					break;
				case R.id.rate:
					showExitDialogRate();
					break;
			}
		}
	};

	/**
	 * Starting a service that is already running only delivers another start command, so repeated
	 * toggles do not run its onCreate or register its receiver again.
	 */
	public void startCallService() {
		Intent intent = new Intent(this, CallEvent.class);
		startService(intent);
	}

	/**
	 * Stopping triggers the service's onDestroy, which unregisters its receiver.
	 */
	public void stopCallService() {
		Intent intent = new Intent(this, CallEvent.class);
		stopService(intent);
	}

	public void startSMSService() {
		Intent intent = new Intent(this, SMSEvent.class);
		startService(intent);
	}

	public void stopSMSService() {
		Intent intent = new Intent(this, SMSEvent.class);
		stopService(intent);
	}

	/**
	 * The camera feature is the only test made for a flash; when it is absent the activity is
	 * finished and System.exit ends the process.
	 */
	public void checkHasFlash() {


		if (!getPackageManager().hasSystemFeature(
		            PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(getApplicationContext(),
			               "This device has no Flash!", Toast.LENGTH_LONG).show();
			finish();
			System.exit(0);
		}
	}

	// hàm xử lý phím Back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True means the key was handled; only Back is consumed here, and every other key goes to
		// the default handling.
		boolean daLamXong = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				daLamXong = true;
				exitByBackKey();
				break;
		}
		if (daLamXong == false) {
			daLamXong = super.onKeyDown(keyCode, event);
		}
		return daLamXong;
	}

	// các bước để thoát ứng dụng
	private void exitByBackKey() {
		// Tạo dialog
		showDialog(MainActivity.this, getString(R.string.app_name),
		           getString(R.string.dialog_message_exit), "OK", "Cancel",
		           new View.OnClickListener() {

			// OK does not exit directly: it opens a second dialog asking for a rating, and both of
			// its buttons finish the activity. Rate first tries the store page and only logs if no
			// app can open it.
			public void onClick(View v) {
				showDialog(
				    MainActivity.this,
				    "Rate",
				    getString(R.string.dialog_message_rate),
				    "Rate", "Cancel", new View.OnClickListener() {

					    public void onClick(View v) {
						    try {
							    Intent i = new Intent(Intent.ACTION_VIEW);
							    i.setData(Uri.parse("market://details?id="
							                        + getPackageName()));
							    startActivity(i);
						    } catch (ActivityNotFoundException e) {
							    Log.e("Not Found",
								      "Not found link rate app");
						    }
						    finish();
					    }
				    }, new View.OnClickListener() {

				    public void onClick(View v) {
					    finish();

				    }
				    }, false);
			}
		}, new View.OnClickListener() {

			// Cancel closes only this dialog, found through the tag that showDialog set.
			public void onClick(View v) {
				// lấy về Tag dưới dạng Dialog
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
			}
		}, false);
	}

	// tạo hàm hiển thị custom Dialog
	public void showDialog(Context context, String title, String message,
	                String txtPositive, String txtNegative,
	                View.OnClickListener clickPositive,
	                View.OnClickListener clickNegative, boolean cancel) {
		// No title bar and a transparent window background leave only the custom layout visible.
		Dialog dialog = new Dialog(context);
		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView lblselect = (TextView) window.findViewById(R.id.dialogtitle);
		lblselect.setText(title);
		TextView msg = (TextView) window.findViewById(R.id.message);
		msg.setText(message);
		TextView btnPos = (TextView) window.findViewById(R.id.dialog_positive);
		// chỉnh Tag
		btnPos.setTag(dialog);
		btnPos.setText(txtPositive);
		btnPos.setOnClickListener(clickPositive);
		TextView btnNo = (TextView) window.findViewById(R.id.dialog_negative);
		// chỉnh Tag
		btnNo.setTag(dialog);
		btnNo.setText(txtNegative);
		btnNo.setOnClickListener(clickNegative);
		// A null negative listener hides that button, giving a one-button dialog.
		if (clickNegative == null) {
			btnNo.setVisibility(View.GONE);
		}
		// cho phép đóng bằng nút back hay không
		dialog.setCancelable(cancel);
		dialog.show();
	}

	/**
	 * The interstitial is shown from onAdLoaded, so it appears whenever loading finishes rather
	 * than at a fixed point.
	 */
	public void showInterstial() {
		// Create the interstitial.
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mInterstitial.show();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(adRequest);
	}

	private void showBannerAds() {
		// The adView comes from the callsms_main layout, so this must run after setContentView.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest_Banner = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest_Banner);
	}
}

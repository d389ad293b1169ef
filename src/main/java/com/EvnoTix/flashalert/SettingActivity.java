/*
 * Lets the user view and change flash-alert settings stored in the private preferences file
 * "data1": call and SMS alert switches, three ringer-mode switches, flash on and off durations, a
 * repeat count and a battery percentage. onCreate opens the preferences and their editor before
 * initView reads them to set the widgets. The click and seek-bar listeners then write each change
 * back at once. The call and SMS switches also start or stop the CallEvent and SMSEvent services.
 * A test mode runs a Notify_FlashOn on its own thread with the stored durations, and Back, the
 * back key and onDestroy all stop it.
 */
package com.EvnoTix.flashalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends Activity
{
	/**
	 * The five switch images hold LevelListDrawables in which level 1 means on and level 0 means
	 * off.
	 */
	private ImageView ivBack,ivCallOnOff,ivSMSOnOff,ivNormalMode,ivVibrateMode,ivSilentMode,
	 ivadsBubble,ivAds1,ivAds2,ivAds3,ivAds4;
	/**
	 * Cached copies of the stored values; each getter refreshes them from preferences before
	 * returning.
	 */
	private int smsOn,smsOff,smsTimes,battery;
	private LevelListDrawable lldCallOnOff,lldSMSOnOff,lldNormal,lldVibrate,lldSilent;
	private SeekBar sbOnLength,sbOffLength,sbTime;
	private TextView  tvOnlength,tvOfflength,tvTime, tvInstallBubble,tvMoreTitle,
	 tvMoreDetail,tvTestStart,tvTestStop;
	public TextView tvBatteryPercent,tvBattery;
	private boolean isCall,isSMS,isNormalMode,isVibrateMode,isSilentMode;
	/**
	 * Null when no test is running; the test-off button resets it to null so the next test is
	 * built with fresh durations.
	 */
	Notify_FlashOn nf;
	/**
	 * Static, so every instance shares the reference assigned in the latest onCreate.
	 */
	private static SharedPreferences pre;
	private Editor editor;
	
	/**
	 * Builds a new runnable from the stored on and off lengths only when none exists; otherwise it
	 * restarts the existing one, but only if it reports that it is not running.
	 */
	private void startThread()
	{
		if(nf ==null)
		{
			nf=new Notify_FlashOn(getOnLength(), getOffLength(),0);
			Thread tf=new Thread(nf);
			tf.start();
		}
		else if(nf!= null && nf.isRunning()==false)
			nf.start();
	}
	
	/**
	 * Defaults to 0 until a value has been saved through the dialog.
	 */
	public int getBattery()
	{
		this.battery= pre.getInt("battery", 0);
		return this.battery;
	}
	
	/**
	 * Defaults to 500 ms; the result also updates smsOn, which initView reads right after calling
	 * this.
	 */
	public int getOnLength()
	{
		this.smsOn=pre.getInt("sms_on",500);
		return this.smsOn;
	}
	
	public int getOffLength()
	{
		this.smsOff=pre.getInt("sms_off",500);
		return this.smsOff;
	}
	
	public int getTime()
	{
		this.smsTimes=pre.getInt("sms_times",3);
		return this.smsTimes;
	}
	
	/**
	 * Each switch reads its drawable's current level rather than the boolean field, so the image
	 * is the source of truth for which way to flip.
	 */
	OnClickListener onClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btBack:
					if(nf!=null) nf.stop();
					finish();
				break;
					
				case R.id.ivCallOnOff:
					if(lldCallOnOff.getLevel() == 1)
					{
						ivCallOnOff.setImageLevel(0);
						setCall(false);
						// Stopping is unconditional, but startCallService only starts the service
						// while the "flash_alert" preference is true.
						stopCallService();
					}
					else if(lldCallOnOff.getLevel() == 0)
					{
						ivCallOnOff.setImageLevel(1);
						setCall(true);
						startCallService();
					}
				break;
				
				case R.id.ivSMSOnOff:
					if(lldSMSOnOff.getLevel() == 1)
					{
						ivSMSOnOff.setImageLevel(0);
						setSMS(false);
						stopSMSService();
					}
					else if(lldSMSOnOff.getLevel() == 0)
					{
						ivSMSOnOff.setImageLevel(1);
						setSMS(true);
						startSMSService();
					}
				break;
				
				case R.id.ivNormalMode:
					if(lldNormal.getLevel() == 1)
					{
						ivNormalMode.setImageLevel(0);
						setNormalMode(false);
					}
					else if(lldNormal.getLevel() == 0)
					{
						ivNormalMode.setImageLevel(1);
						setNormalMode(true);
					}
				break;
				
				case R.id.ivVibrateMode:
					if(lldVibrate.getLevel() == 1)
					{
						ivVibrateMode.setImageLevel(0);
						setVibrateMode(false);
					}
					else if(lldVibrate.getLevel() == 0)
					{
						ivVibrateMode.setImageLevel(1);
						setVibrateMode(true);
					}
				break;
				
				case R.id.ivSilentMode:
					if(lldSilent.getLevel() == 1)
					{
						ivSilentMode.setImageLevel(0);
						setSilentMode(false);
					}
					else if(lldSilent.getLevel() == 0)
					{
						ivSilentMode.setImageLevel(1);
						setSilentMode(true);
					}
				break;
				
				case R.id.tvBattery:
					showDialogPercent();
				break;
				
				// During a test the duration bars are disabled and the start button is greyed, so
				// only stop can be pressed.
				case R.id.tvTestOn:
					tvTestStop.setTextColor(getResources().getColor(R.color.white));
					tvTestStart.setTextColor(getResources().getColor(R.color.lollipop_dark_subtitle_text));
					tvTestStart.setEnabled(false);
					tvTestStop.setEnabled(true);
					sbOnLength.setEnabled(false);
					sbOffLength.setEnabled(false);
					startThread();
				break;
				
				case R.id.tvTestOff:
					tvTestStart.setTextColor(getResources().getColor(R.color.white));
					tvTestStop.setTextColor(getResources().getColor(R.color.lollipop_dark_subtitle_text));
					tvTestStart.setEnabled(true);
					tvTestStop.setEnabled(false);
					sbOnLength.setEnabled(true);
					sbOffLength.setEnabled(true);
					if(nf!=null)
					{
						// Dropping the reference after stop makes the next start build a new
						// runnable from the saved durations instead of restarting this one.
						nf.stop();
						nf = null;
					}
				break;
			}
		}
	};
	
	// Mỗi nấc của thanh trượt thời gian bật/tắt tương ứng 50 ms
	SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			switch(seekBar.getId())
			{
				case R.id.sbOnLength:
					// While a test object exists, the new length goes only to it, and neither the
					// label nor the stored value changes.
					if(nf!=null) nf.set_timeon((progress+1)*50);
					else
					{
						tvOnlength.setText((progress+1)*50+" ms");
						setOnLength((progress+1)*50);
					}
				break;
				
				case R.id.sbOffLength:
					if(nf!=null) nf.set_timeoff((progress+1)*50);
					else
					{
						tvOfflength.setText((progress+1)*50+" ms");
						setOffLength((progress+1)*50);
					}	
				break;
				
				case R.id.sbTime:
					// Progress p gives p+1 repetitions, so progress 2 stores 3 times.
					tvTime.setText((progress+1)+" time(s)");
					setTimes((progress+1));
				break;
			}
		}	
	};

	/**
	 * Must run after pre is set in onCreate, because every getter used here reads it.
	 */
	public void initView()
	{
		ivBack = (ImageView)findViewById(R.id.btBack);
		ivBack.setOnClickListener(onClick);
		ivCallOnOff = (ImageView)findViewById(R.id.ivCallOnOff);
		ivCallOnOff.setOnClickListener(onClick);
		ivSMSOnOff = (ImageView)findViewById(R.id.ivSMSOnOff);
		ivSMSOnOff.setOnClickListener(onClick);
		ivNormalMode = (ImageView)findViewById(R.id.ivNormalMode);
		ivNormalMode.setOnClickListener(onClick);
		ivVibrateMode = (ImageView)findViewById(R.id.ivVibrateMode);
		ivVibrateMode.setOnClickListener(onClick);
		ivSilentMode = (ImageView)findViewById(R.id.ivSilentMode);
		ivSilentMode.setOnClickListener(onClick);
		tvBattery = (TextView)findViewById(R.id.tvBattery);
		tvBattery.setOnClickListener(onClick);
		tvBatteryPercent = (TextView)findViewById(R.id.tvBatteryPercent);
		tvOnlength =(TextView)findViewById(R.id.tvOnLength);
		tvOfflength = (TextView)findViewById(R.id.tvOffLength);
		tvTime = (TextView)findViewById(R.id.tvTime);
		sbOnLength = (SeekBar)findViewById(R.id.sbOnLength);
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		sbOffLength = (SeekBar)findViewById(R.id.sbOffLength);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);
		sbTime = (SeekBar)findViewById(R.id.sbTime);
		sbTime.setOnSeekBarChangeListener(onSeekBar);
		tvTestStart = (TextView)findViewById(R.id.tvTestOn);
		tvTestStart.setOnClickListener(onClick);
		tvTestStop =(TextView)findViewById(R.id.tvTestOff);
		tvTestStop.setOnClickListener(onClick);
		
		
		getOnLength();
		tvOnlength.setText(smsOn + " ms");
		// This inverts the bar mapping: 500 ms gives progress 9. If the progress changes, the
		// listener fires with nf still null and writes (9+1)*50 = 500 back. A stored value that is
		// not a multiple of 50, such as 520, is written back as 500.
		sbOnLength.setProgress((smsOn/50)-1);

		getOffLength();
		tvOfflength.setText(smsOff + " ms");
		sbOffLength.setProgress((smsOff/50)-1);
		getTime();
		tvTime.setText(smsTimes + " time(s)");
		sbTime.setProgress(smsTimes-1);
		
		tvBatteryPercent.setText(getBattery()+"%");
		
		// These casts throw ClassCastException if the layout gives any of these images a drawable
		// that is not a level list.
		lldCallOnOff = (LevelListDrawable)ivCallOnOff.getDrawable();
		lldSMSOnOff = (LevelListDrawable)ivSMSOnOff.getDrawable();
		lldNormal = (LevelListDrawable)ivNormalMode.getDrawable();
		lldVibrate = (LevelListDrawable)ivVibrateMode.getDrawable();
		lldSilent = (LevelListDrawable)ivSilentMode.getDrawable();
		// Only the on state is applied here; a false flag leaves the image at whatever level the
		// layout supplied.
		if(isCall()) ivCallOnOff.setImageLevel(1);
		if(isSMS()) ivSMSOnOff.setImageLevel(1);
		if(isNormalMode()) ivNormalMode.setImageLevel(1);
		if(isVibrateMode()) ivVibrateMode.setImageLevel(1);
		if(isSilentMode()) ivSilentMode.setImageLevel(1);
    }
	
	@Override
	@SuppressLint("CommitPrefEdits")
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature has to be requested before setContentView, so this line comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		pre = this.getSharedPreferences("data1", Activity.MODE_PRIVATE);
		// A single editor is kept and reused by every setter; each setter commits synchronously on
		// the calling thread.
		editor = pre.edit();
		
		setContentView(R.layout.settings_main);
		initView();
		
		showBannerAds();
		
		
	}
	
	private void showBannerAds()
	{
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public void setOnLength(int on)
	{
		this.smsOn = on;
		editor.putInt("sms_on", on);
		editor.commit();
	}
	
	public void setOffLength(int off)
	{
		this.smsOff = off;
		editor.putInt("sms_off", off);
		editor.commit();
	}

	public void setTimes(int time)
	{
		this.smsTimes = time;
		editor.putInt("sms_times", time);
		editor.commit();
	}
	
	public void setBattery(int per)
	{
		this.battery = per;
		editor.putInt("battery", per);
		editor.commit();
	}
	
	public void showDialogPercent()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.time_setting_dialog);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // Hiện bàn phím
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		final EditText etPercent = (EditText)dialog.findViewById(R.id.etTime);
		TextView tvSave = (TextView)dialog.findViewById(R.id.btSave);
		TextView tvCancel = (TextView)dialog.findViewById(R.id.btCancel);
		
		tvSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// An empty or non-numeric entry throws, the catch swallows it, and the dialog
					// stays open. A negative sign is dropped, so "-20" stores 20. There is no
					// upper limit, so "150" is stored as 150.
					int per = Math.abs(Integer.parseInt(etPercent.getText().toString()));
					setBattery(per);
					tvBatteryPercent.setText(per+"%");
					dialog.dismiss();
				}
				catch(Exception ex){};	
			}
		});
		
		tvCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	
	public void startCallService()
	{
		if (isOnOff())
		{
			this.startService(new Intent(this, CallEvent.class));
		}
		
	}
	
	/**
	 * Master switch; when the key is absent it is treated as on.
	 */
	public boolean isOnOff()
	{
		return pre.getBoolean("flash_alert", true);
	}
	
	public void stopCallService()
	{
		this.stopService(new Intent(this, CallEvent.class));
	}
	
	public void startSMSService()
	{
		if (isOnOff())
		{
			this.startService(new Intent(this, SMSEvent.class));
		}
	}
	
	public void stopSMSService()
	{
		this.stopService(new Intent(this, SMSEvent.class));
	}
	
	public boolean isCall()
	{
		this.isCall = pre.getBoolean("call", true);
		return this.isCall;
	}
	
	public void setCall(boolean b)
	{
		this.isCall = b;
		editor.putBoolean("call", b);
		editor.commit();
	}
	
	public boolean isSMS()
	{
		this.isSMS = pre.getBoolean("sms", true);
		return this.isSMS;	
	}
	
	public void setSMS(boolean b)
	{
		this.isSMS = b;
		editor.putBoolean("sms", b);
		editor.commit();
	}
	
	public boolean isNormalMode()
	{
		// The key is spelled "nomal", and any code reading this setting must use the same
		// spelling.
		this.isNormalMode = pre.getBoolean("nomal", true);
		return this.isNormalMode;
	}
	
	public void setNormalMode(boolean b)
	{
		this.isNormalMode = b;
		editor.putBoolean("nomal", b);
		editor.commit();
	}
	
	public boolean isVibrateMode()
	{
		this.isVibrateMode = pre.getBoolean("vibrate", true);
		return this.isVibrateMode;
	}
	
	public void setVibrateMode(boolean v)
	{
		this.isVibrateMode = v;
		editor.putBoolean("vibrate", v);
		editor.commit();
	}
	
	public boolean isSilentMode()
	{
		this.isSilentMode = pre.getBoolean("silent", true);
		return this.isSilentMode;
	}
	
	public void setSilentMode(boolean b)
	{
		this.isSilentMode = b;
		editor.putBoolean("silent", b);
		editor.commit();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The event is consumed after stopping any test, so the default back handling never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(nf!=null) nf.stop();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops a running test so it does not outlive the screen that started it.
		if(nf!=null) nf.stop();
		super.onDestroy();
	}
}

package com.EvnoTix.flashalert;

import android.hardware.Camera;

// Blinks the camera torch: timeOn ms on, timeOff ms off, times blinks (0: until stopped).
public class Notify_FlashOn implements Runnable {
	private volatile int timeOn, timeOff;
	private int times;
	private volatile boolean stopped;
	private boolean restart;
	private Thread thread;

	public Notify_FlashOn(int timeOn, int timeOff, int times) {
		this.timeOn = timeOn;
		this.timeOff = timeOff;
		this.times = times;
	}

	@Override
	public void run() {
		synchronized (this) {
			// one run at a time: a thread of the caller's own claims the run unless stopped first
			if (thread == null && !stopped) {
				thread = Thread.currentThread();
			}
			if (thread != Thread.currentThread()) {
				return;
			}
		}
		Camera camera = null;
		try {
			camera = Camera.open();
			// With times 0 this blinks until stop(); stopped is checked before every blink.
			for (int i = 0; !stopped && (times == 0 || i < times); i++) {
				flash(camera, Camera.Parameters.FLASH_MODE_TORCH, timeOn);
				flash(camera, Camera.Parameters.FLASH_MODE_OFF, timeOff);
			}
		} catch (InterruptedException | RuntimeException e) {
			// a camera held by another app fails to open: no blink
		} finally {
			if (camera != null) {
				camera.release();
			}
			synchronized (this) {
				thread = null;
				// This comes after thread is cleared and the camera released, so the new run can
				// claim the run and open the camera.
				if (restart) {
					restart = false;
					start();
				}
			}
		}
	}

	/**
	 * Synchronized so that wait() gives up the lock, and stop()'s notifyAll() cuts the current
	 * phase short.
	 */
	private synchronized void flash(Camera camera, String mode, int length) throws InterruptedException {
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(mode);
		camera.setParameters(p);
		// A stopped run skips the wait, so it sets the mode and ends at once.
		if (!stopped) {
			wait(length);
		}
	}

	public synchronized void start() {
		if (thread == null) {
			stopped = false;
			thread = new Thread(this);
			thread.start();
		} else {
			// a stopped run still winding down: run again once it has released the camera
			restart = stopped;
		}
	}

	public synchronized boolean isRunning() {
		return thread != null && (!stopped || restart);
	}

	public synchronized void stop() {
		stopped = true;
		restart = false;
		notifyAll();
	}

	public void set_timeon(int timeOn) {
		this.timeOn = timeOn;
	}

	public void set_timeoff(int timeOff) {
		this.timeOff = timeOff;
	}
}

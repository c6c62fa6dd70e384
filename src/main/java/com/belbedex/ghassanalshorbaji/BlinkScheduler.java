/*
 * Runs a task on the main looper every 500 ms between start() and stop(). start() posts the
 * self-reposting tick once, so the first run comes half a second after starting. stop() clears the
 * flag and removes the pending tick, which is the only thing that ends the cycle.
 */
package com.belbedex.ghassanalshorbaji;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second while started; two runs make one blink.
 */
public class BlinkScheduler {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkScheduler(Runnable task) {
		this.task = task;
	}

	/** Starting a started scheduler changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

package com.ixlelix.lagusaleemiklimoffline;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the main thread once task is posted, until its
 * callbacks are removed from handler.
 */
public class BlinkController {

	final Handler handler = new Handler();
	final long interval = 500L;
	final Runnable task;
	boolean running;

	public BlinkController(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}

package com.ixlelix.lagusaleemiklimoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service: events are written to the log instead of being sent.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.d("Analytics", "event " + category + " / " + action + " / " + label);
	}

	public static void logAction(String category, String action, String label) {
		Log.d("Analytics", "action " + category + " / " + action + " / " + label);
	}
}

/*
 * Reads the player type from the default shared preferences, defaulting to STREAM.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException for a stored name that is not a PlayerType.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}

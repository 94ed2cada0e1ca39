package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so no ad is loaded and the ad
 * layout stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Context context, LinearLayout adLayout) {
	}

	public static void onActivityRestart() {
	}
}

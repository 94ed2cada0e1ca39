/*
 * Resolves theme attributes in two ways. resolveResourceId and resolveColor read through the
 * context's current theme, and obtainTheme builds a separate theme from a single style. The two
 * text-colour getters accept any theme and share one private lookup, which returns its TypedArray
 * to the pool before handing back the colour.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads resources and colours out of themes.
 */
public final class ThemeHelper {

	/**
	 * Only static helpers, so there is nothing to construct.
	 */
	private ThemeHelper() {
	}

	/**
	 * The resource an attribute of the context's theme points at, 0 when none.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to the end of the chain, so resourceId names the final
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The boolean result is ignored, so an attribute the theme lacks gives value.data of a
		// fresh TypedValue, which is 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * A theme made of the style resId alone.
	 */
	public static Resources.Theme obtainTheme(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		// On a theme that has just been created, force=true simply applies every value the style
		// sets.
		theme.applyStyle(resId, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		// The fallback 0 is transparent black in ARGB.
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		// After recycle the array must not be read, which is why the colour is copied out first.
		a.recycle();
		return color;
	}
}

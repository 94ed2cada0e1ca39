package com.ixlelix.lagusaleemiklimoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens named by R.array.activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The label of the screen at index, or the app's label when the index names none.
	 */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException ignore) {
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}

package com.ixlelix.lagusaleemiklimoffline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar with its title and up
 * button, and holds the options-menu, analytics and ad hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent to go up to: the manifest names one for it.
	 */
	static class ParentReachability {

		boolean isReachable(Context context, String style) {
			return context instanceof Activity && NavUtils.getParentActivityName((Activity) context) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The screen's views exist now, so it gets the toolbar's colour for its own controls.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its own items; show tells whether
	 * the menu is displayed.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);
		return show;
	}

	/**
	 * Called when an ad that was held back may be loaded now.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Colours taken from the toolbar: title and body text, -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int title, int body) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();
}

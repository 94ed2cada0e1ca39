/*
 * Starts the screen through AppHost and checks its launch state: the app title in the action bar,
 * a list of three tracks, and player controls showing no track and zero times.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void launcherOpensTheTrackListWithIdleControls() {
		Audio481635 screen = new AppHost().start();

		assertEquals("Lagu Saleem Iklim", screen.getSupportActionBar().getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		// Rows are read as TextViews straight from the RecyclerView, so each row's view must
		// itself be a TextView.
		assertEquals("Morning Tone", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Night Tone", ((TextView) list.getChildAt(2)).getText().toString());
		assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
	}
}

/*
 * Drives the track list's context menu under Robolectric to check that a chosen track becomes the
 * default ringtone, notification or alarm sound, and that each permission path leads there or to
 * nothing. Each test starts the screen through AppHost, picks a menu item by group and position,
 * settles, then reads the defaults back from RingtoneManager and the content resolver. Storage is
 * mounted before each test, and ShadowTrackArrays swaps in other track lists where a test needs
 * them.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class RingtoneJobsTest {

	/**
	 * The one permission that every grant, request result and rationale check here uses;
	 * grantResult passes it as the requested permissions.
	 */
	static final String[] STORAGE = { WRITE_EXTERNAL_STORAGE };

	final AppHost host = new AppHost();
	/**
	 * Set by start, and the helpers that act on the screen need it, so each test calls start
	 * before them.
	 */
	Audio481635 screen;

	/**
	 * External storage is set to mounted before each test so saving can proceed; the no-storage
	 * test unmounts it and then mounts it again.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	void start() {
		screen = host.start();
	}

	/**
	 * The item's group picks the sound type and its id is the track position, as the tests show:
	 * group 1 sets the ringtone, 2 the notification and 3 the alarm. The group also comes back as
	 * the storage request code.
	 */
	void pick(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle();
	}

	/**
	 * Sets the write-settings app op for this app's uid and package to allowed or errored, which
	 * decides whether a pick first shows a dialog leading to the system write-settings screen.
	 */
	void writeSettings(boolean allowed) {
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * The newest dialog must be a support AlertDialog; the click is followed by a settle so its
	 * outcome can be checked.
	 */
	void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle();
	}

	/**
	 * An empty results array stands for a request the user interrupted, as the platform delivers
	 * it.
	 */
	void grantResult(int requestCode, int... results) {
		screen.onRequestPermissionsResult(requestCode, STORAGE, results);
		host.settle();
	}

	/**
	 * Checks that the current default of this type points to a media row flagged for the type
	 * (flag column equal to 1) under the given folder, and that its bytes match the track; the try
	 * block closes the track stream.
	 */
	void assertDefault(int type, String flag, String folder, InputStream track) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		try (Cursor row = host.app.getContentResolver().query(uri, new String[] { flag, "relative_path" }, null, null, null)) {
			row.moveToFirst();
			assertEquals(1, row.getInt(0));
			assertEquals(folder, row.getString(1));
		}
		try (InputStream in = track; InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
		}
	}

	void assertNoDefaults() {
		for (int type : new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM }) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		}
	}

	@Test
	public void eachItemMakesTheTrackThatDefault() throws Exception {
		start();
		host.system.grantPermissions(STORAGE);
		// Position 0 of group 1, 1 of group 2 and 2 of group 3 map to the morning, evening and
		// night assets checked below.
		pick(1, 0);
		pick(2, 1);
		pick(3, 2);

		assertDefault(TYPE_RINGTONE, "is_ringtone", "Ringtones", host.app.getAssets().open("morning_tone.wav"));
		assertDefault(TYPE_NOTIFICATION, "is_notification", "Notifications", host.app.getAssets().open("evening_tone.wav"));
		assertDefault(TYPE_ALARM, "is_alarm", "Alarms", host.app.getAssets().open("night_tone.wav"));
	}

	@Test
	public void writeSettingsScreenThenStorageRequestSetTheSound() throws Exception {
		start();
		// With write settings refused, the pick shows a dialog first, and its positive button
		// opens the system screen for this package.
		writeSettings(false);
		pick(2, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.ixlelix.lagusaleemiklimoffline", settings.getDataString());

		// Write settings is allowed before the result returns, so the screen goes on to request
		// storage with the group as request code, 2 here.
		writeSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.system.grantPermissions(STORAGE);
		grantResult(2, PackageManager.PERMISSION_GRANTED);

		assertDefault(TYPE_NOTIFICATION, "is_notification", "Notifications", host.app.getAssets().open("evening_tone.wav"));
	}

	@Test
	public void refusedOrCancelledPermissionsSetNothing() {
		start();
		// Three ways to refuse: the negative button, cancelling the dialog, and agreeing but
		// coming back from the settings screen cancelled; the third consumes the started settings
		// intent itself.
		Runnable[] refusals = { () -> answer(AlertDialog.BUTTON_NEGATIVE), () -> ShadowDialog.getLatestDialog().cancel(), () -> {
			answer(AlertDialog.BUTTON_POSITIVE);
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		} };
		for (Runnable refusal : refusals) {
			writeSettings(false);
			pick(1, 0);
			refusal.run();
			host.settle();
			assertNull(shadowOf(screen).getNextStartedActivity());
			writeSettings(true);
			// A stray result under request code 50 arriving after write settings is allowed must
			// still request no storage, so a refused pick leaves nothing pending.
			screen.onActivityResult(50, Activity.RESULT_OK, null);
			assertNull(shadowOf(screen).getLastRequestedPermission());
		}

		// Write settings stays allowed from here on, so the dialog a pick shows is the storage
		// rationale.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		pick(3, 0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		pick(3, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// A denial, then an empty result, then a grant: the test expects every default to stay
		// unset even after the later grant.
		grantResult(3, PackageManager.PERMISSION_DENIED);
		grantResult(3);
		host.system.grantPermissions(STORAGE);
		grantResult(3, PackageManager.PERMISSION_GRANTED);

		assertNoDefaults();
	}

	@Test
	public void noStorageOrNoPhoneRefuseWithAMessage() throws Exception {
		start();
		host.system.grantPermissions(STORAGE);
		// With storage unmounted, an alarm pick is refused with a toast before anything is
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(3, 0);
		assertEquals("There is no storage to save the alarm sound on.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no phone type, only the ringtone is refused; the same track still becomes the
		// notification sound.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		assertNoDefaults();
		pick(2, 0);
		assertDefault(TYPE_NOTIFICATION, "is_notification", "Notifications", host.app.getAssets().open("morning_tone.wav"));
	}

	@Test
	public void streamsAreRefusedAndFilesAreCopied() throws Exception {
		File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
		// Swaps in a stream, an existing file given as a file URI and a path that does not exist;
		// the arrays must be set before start reads them.
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files,
				new String[] { "http://127.0.0.1/live", file.toURI().toString(), file.getPath() + ".gone" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_titles, new String[] { "Live", "File", "Gone" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_descriptions, new String[] { "", "", "" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_types, new String[] { "stream", "file", "file" });
		start();
		host.system.grantPermissions(STORAGE);
		// A one-element array lets the anonymous receiver store the message it gets.
		String[] error = new String[1];
		// Matches the service's error action with the default category, registered through
		// LocalBroadcastManager.
		IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				error[0] = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.ERROR_MESSAGE");
			}
		}, filter);

		// A stream is refused at once with a toast, while the missing file reaches the copy and
		// reports an error naming it, leaving every default unset.
		pick(3, 0);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		pick(3, 2);
		assertTrue(error[0].contains(file.getName() + ".gone"));
		assertNoDefaults();
		pick(3, 1);
		assertDefault(TYPE_ALARM, "is_alarm", "Alarms", Files.newInputStream(file.toPath()));
	}
}

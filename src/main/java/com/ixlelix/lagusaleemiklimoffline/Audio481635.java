/*
 * Runs an audio screen that lists a playlist's tracks and drives a separate playback service, a
 * cache service and a playlist manager service through intents and bindings. onStart binds both
 * services and registers local broadcast receivers; onStop saves an expandable playlist, cancels
 * the cache sync task, unbinds and unregisters. The playlist is either built from string-array
 * resources in onCreate or loaded and expanded by the manager. The manager's broadcasts replace
 * the playlist field and hand it to the playback service and the list adapter. Playback broadcasts
 * drive the seek bar, title and play/pause buttons, and the track context menu leads to track
 * info, ringtone setting, sharing and cache downloads.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity showing the track list and the music controls.
 */
public class Audio481635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
	/**
	 * Ids for the two managed dialogs. showDialog creates each once through onCreateDialog and
	 * refills it through onPrepareDialog; removeDialog discards the progress dialog, so the next
	 * request builds and prepares a fresh one.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	private static boolean enabledFlag = true;

	/**
	 * Shared by every instance of this screen; isParentReachable passes it this activity to decide
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachability parentLookup = new AndromoActivity.ParentReachability();

	/**
	 * Background colour for the music control bar, taken from the title colour of the toolbar
	 * swatch when one is delivered.
	 */
	private int toolbarColor;

	// Status text (track title or other info) to display.
	private String statusText;

	/**
	 * Set from the LocalBinder when the playback connection comes up and cleared in onDestroy. It
	 * is null until binding completes, so callers check it before sending commands.
	 */
	private AudioService audioService;
	/**
	 * Listener for playback broadcasts. It is registered in onStart only while null, and
	 * unregistered and nulled in onStop, which keeps it to one registration at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True between the cache connection's connect and disconnect callbacks; onStop also clears it
	 * after unbinding.
	 */
	private boolean cacheServiceBound;
	// Whether the cache service's bind is registered, connected or not.
	private boolean cacheServiceBinding;
	/**
	 * Cache service instance from the cache binder. Context menu actions call it directly when it
	 * is set and fall back to intents to the same service when it is not.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Receivers for ringtone results and playlist manager results; both follow the same
	 * register-in-onStart, unregister-in-onStop pairing as the playback receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager fetched in onCreate; registration and unregistration must go through
	 * this same instance.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started on each cache connection and cancelled in onStop, so its background loop stops
	 * checking tracks once the screen is no longer visible.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated when that dialog is created. onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Values shown in the track info dialog, plus its scroll offset. They are written to the saved
	 * state and read back in onCreate, so a recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable so a pending fetch survives
	 * recreation, and showTrackInfo clears it once results arrive.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelling the progress dialog or destroying the screen cancels it and
	 * drops the reference.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Uri of the last live stream whose info fetch returned no metadata. isNewTrackInfoHtml
	 * compares against it so that stream is not fetched again, and the value is kept across
	 * recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes from the playlist manager rather than being built from resources.
	 * It selects load versus build in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Plays the first track after the service connects.
	private boolean playFirstOnConnect;

	private boolean retainingInstance;

	/**
	 * Track list and its layout manager, created in onCreate; the saved list position is restored
	 * through the layout manager in refreshPlaylistView.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item; it is null until the options menu is built, or when refresh is not
	 * offered. While it is null, startRefreshProgress records a spinner request in
	 * refreshSpinning, and needsRefresh decides whether the item is kept in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needsRefresh;

	/**
	 * True while the track info dialog is on screen. Its button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean trackInfoShowing;

	/**
	 * Playlist this screen displays; it may be the very object the playback service holds when
	 * both refer to the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	/**
	 * Views looked up lazily by their setters; onStop and playTrack null some of them so the next
	 * use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Index of this activity in the parent's list of classes.
	int parentIndex = -1;

	/**
	 * Request held across permission dialogs, the system settings screen and the permission
	 * callback. The type is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as
	 * the permission request code; -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Icon tints for active and inactive controls. applyThemeColors replaces both from the toolbar
	 * theme or swatch, and the shuffle and repeat icons switch between them by mode.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	// Whether the play service is bound.
	private boolean serviceBound = false;

	// Whether the play service is in the process of binding.
	private boolean serviceBinding = false;

	/**
	 * Switches for the context menu entries and the share toolbar action; the menu builder and the
	 * item handler both check them.
	 */
	private boolean ringtoneContextEnabled = true;
	private boolean notificationContextEnabled = true;
	private boolean alarmContextEnabled = true;
	private boolean shareContextEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Next visibility the blink runnable applies to the current time view; it flips on each run.
	 */
	private boolean blinkOn = false;

	/**
	 * Created during construction, so it posts to the main thread; task callbacks go through it
	 * before touching dialogs.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	// Starts playing the track with this index after the service connects.
	private int autoPlayTrack = -1;

	/**
	 * Connection for the playback service. On connect it stores the service, refreshes the
	 * controls, reconciles the two playlists and starts any requested auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceReference.get() can yield null, which leaves audioService null and skips the
			// playlist work below.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this playlist restarts the time blink, which nothing else would
			// start after reconnecting.
			if (audioService != null && isServiceOnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, this screen adopts the
				// service's instance only when it is the same playlist, so both share the current
				// index and shuffle order; a different playlist is left untouched. A service with
				// no playlist or an empty one is given this screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playlistFlags = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playlistFlags = 0;
					audioService.setResumePending(false);
				}
				// A track named by the launch intent wins over playing the first track. Both flags
				// are cleared so a later reconnect does not start playback again. If the playlist
				// is not ready yet, refreshPlaylistView handles them once it loads.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Sync the UI with the state of the playback service.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag drops here. serviceBinding is not reset on connect, so onStop
			// still unbinds this connection after a disconnect.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. It makes audio_cache.dat the open cache file, asks for
	 * this screen's own cache file to be merged in, then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// When a cache map is loaded under another file name, that file is saved and closed
			// before switching. With no current name, the switch passes true instead of false;
			// what the flag does is decided inside setCurrentFile.
			if (audioCacheService.cacheMap != null)
			{
				if (!"audio_cache.dat".equals(audioCacheService.currentFile))
				{
					if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
					{
						audioCacheService.setCurrentFile("audio_cache.dat", true);
					}
					else
					{
						audioCacheService.saveFile(audioCacheService.currentFile);
						audioCacheService.closeCache(audioCacheService.currentFile);
						audioCacheService.setCurrentFile("audio_cache.dat", false);
					}
				}
			}
			else
			{
				audioCacheService.setCurrentFile("audio_cache.dat", false);
			}

			// Asks AudioCacheLoader to merge this activity's own cache file into the shared one
			// and delete it. This is skipped once that file is marked not found (after a merge or
			// a failed look), or when that file is the one currently open.
			if (!AudioCacheService.isNotFound(audioCacheService, "Audio481635_cache.dat")
					&& !"Audio481635_cache.dat".equals(audioCacheService.currentFile))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", "Audio481635_cache.dat");
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// A new task is made per connection. activity must be set before execute because
			// doInBackground reads the playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio481635.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	// Controls blinking of the current time view when paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the current time view between visible and invisible; resetBlink
			// removes the task and forces the view visible again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Seek bar updater that reposts itself every second while the service reports playing. Once
	 * playback pauses or stops the chain ends, until updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Updates seek bar position.
		 */
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; the time text then
					// shows 0:00 instead of a formatted -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for a track: the title with album, artist and year in parentheses, plus
	 * the uri for remote items, or just the uri when there is no title. For title Song, artist
	 * Band and year 1999 it gives Song (Band, 1999); with only a year it gives Song (1999). The
	 * result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumSet = album != null && album.length() > 0;
				boolean artistSet = artist != null && artist.length() > 0;
				boolean yearSet = year != null && year.length() > 0;

				if (albumSet || artistSet || yearSet)
				{
					String text = title + " (";
					if (albumSet)
					{
						text = text + album;
						if (artistSet) text = text + ", " + artist;
						if (yearSet) text = text + ", " + year;
					}
					else if (!artistSet)
					{
						if (yearSet) text = text + year;
					}
					else
					{
						text = text + artist;
						if (yearSet) text = text + ", " + year;
					}
					title = text + ")";
				}
				// Remote items get a space and their uri appended after the title text; local
				// items keep only the title text.
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0) description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks the storage write permission before setting a sound. With permission it starts the
	 * ringtone service at once. Without it, it shows a rationale dialog or requests the permission
	 * with the type as request code, and onRequestPermissionsResult finishes the job.
	 */
	private void setSoundWithPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType equals the type passed in, so this request
								// code matches the case labels in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio481635.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								return;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// Permission already granted, start action.
		switch (type)
		{
			// Types 1, 2 and 3 map to the RingtoneManager sound types; any other value does
			// nothing but still clears the pending request.
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.LOAD", null, this, Audio481635_PlaylistManager.class);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", "Audio481635_playlist.json");
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Fills the track info dialog fields from the track and its stream metadata.
	private void fillTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		String description;
		// The empty metadata instance is compared by identity and counts as no metadata. With a
		// song title, the dialog title becomes the track title, a blank line, then the song title.
		// The stream status, listener counts and bitrate go to the shoutcast field.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? track.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: track.title;
			description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			description = "";
		}
		trackInfoShoutcast = description;
		// Artist, album and year are always cleared, so their rows are hidden when the dialog is
		// prepared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Completes a fetch. It clears the pending task and item first, so cancelling the progress
	 * dialog no longer cancels anything. Then, on the main thread, it replaces the progress dialog
	 * with the filled info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					fillTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);
					// The logged label depends on whether the uri matches lastBadHtml. The live
					// stream listener sets that value before calling here whenever metadata was
					// empty.
					Analytics.logAction("Audio", "Show Track Info", isNewTrackInfoHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Tints the shuffle button by mode. Shuffle uses the active colour and keeps the current
	 * drawable; sequential and any other mode reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int viewColor;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					viewColor = inactiveIconColor;
					break;
				case SHUFFLE:
					viewColor = activeIconColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's. It stores the mode
	 * under PLAYLIST_MODE, where getShuffleMode reads it first, and shows the message as a toast
	 * when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Uses the same shuffle order as the list when both hold the same tracks.
				boolean sameTracks = false;
				// The service copies the list's shuffle order when it has no items, or as many
				// items as that order has, so list and service play in the same sequence;
				// otherwise it shuffles its own.
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					sameTracks = true;
				}
				if (!sameTracks) servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Saves the shuffle mode.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the change to storage before returning.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Chooses the repeat drawable and tint. One-track shows the repeat-one icon and all-tracks the
	 * plain icon, both tinted active; off and unknown modes get the plain icon with the inactive
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int viewColor;
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					viewColor = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					viewColor = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					viewColor = activeIconColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and this playlist, refreshes the icon, stores the mode
	 * under REPEAT_MODE and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Saves the repeat mode.
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons report to the same click listener, which tells them
	 * apart by which; back or a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button appears only when playing is true and the service is on this screen's
	 * playlist; playback of another playlist shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean serviceOnPlaylist = playing && isServiceOnPlaylist();

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (serviceOnPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (serviceOnPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reports whether a cached file is present. It needs the cache service to resolve the path,
	 * and it is false for a null or empty name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any uri except null and the last stream that gave no metadata; it decides whether a
	 * live stream's info is fetched again.
	 */
	private boolean isNewTrackInfoHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains the need for the write-settings permission, then opens the system screen for this
	 * package with request code 50. onActivityResult picks up the stored pending request when the
	 * user returns.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlelix.lagusaleemiklimoffline"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a loaded playlist to the playback service, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// The two playlists count as the same when they are one object, or when name, id,
				// owner, folder, modes, trigger, source, items and shuffle order are all equal.
				boolean same = true;
				if (playlist != servicePlaylist)
				{
					if (playlist != null)
					{
						if (!ObjectsCompat.equals(servicePlaylist.name, playlist.name)
								|| !ObjectsCompat.equals(servicePlaylist.id, playlist.id)
								|| !ObjectsCompat.equals(servicePlaylist.ownerClassName, playlist.ownerClassName)
								|| !ObjectsCompat.equals(servicePlaylist.folder, playlist.folder)
								|| !ObjectsCompat.equals(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !ObjectsCompat.equals(servicePlaylist.trigger, playlist.trigger)
								|| !ObjectsCompat.equals(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !ObjectsCompat.equals(servicePlaylist.source, playlist.source)
								|| !ObjectsCompat.equals(servicePlaylist.items, playlist.items)
								|| !ObjectsCompat.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				// When they differ, a new playlist for another list is not handed over at all.
				// Otherwise the current track is carried across: first the service's own index if
				// it still points at the playing item, then an equal item in the new list, then
				// one whose uri matches ignoring case.
				if (!same)
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++)
								{
									if (currentItem.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									for (int n = 0, size = newPlaylist.items.size(); n < size; n++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index that is not valid in the new list, such as -1 when nothing matched,
					// leaves the new list's current index as loaded.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist records the service's playback state before it replaces the
				// service's playlist; a service without a playlist receives the new one directly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistFlags = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Computes icon colours and tints the controls. A body of -1 means no swatch, so the active
	 * colour comes from the toolbar theme's primary text; otherwise body is used. The inactive
	 * colour is the theme's secondary text, falling back to the active colour. Shuffle and repeat
	 * start inactive until their update methods retint them.
	 */
	private void applyThemeColors(int body)
	{
		if (body == -1)
		{
			int themeResId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeIconColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainTheme(this, themeResId));
			}
		}
		else activeIconColor = body;
		inactiveIconColor = activeIconColor;
		int themeResId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveIconColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.obtainTheme(this, themeResId), activeIconColor);
		}

		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index names an
	 * item, the item is not a live stream and, for ringtones, that the device has telephony. Each
	 * failed check shows a toast; success hands the item, folder and type to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Makes trackIndex current, hands this playlist to the service and sends a play intent for
	 * that index. The item is read from the adapter's playlist only to confirm the index exists;
	 * without it, or without a service, nothing happens.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistFlags = 0;
			audioService.setResumePending(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// Dropping the title view makes updatePlaybackUi look it up again and refresh the
			// title from the service's now-playing text.
			trackTitleView = null;
			// Without a bound service, the same play intent is used to bind. The connection
			// callback then refreshes the controls, so the method returns early.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Maps a RingtoneManager type to its label. Callers pass only the three types handled; any
	 * other value throws.
	 */
	private String getSoundTypeLabel(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is kept alongside the view so the title survives recreation and can be compared
	 * with the no_track text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Asks the playlist manager to build the playlist from the four resource arrays and to save it
	 * afterwards. A template playlist passed through setCurrentPlaylist supplies name, trigger,
	 * modes and owner. PLAYLIST_EXPANDED arrives when done, and the refresh spinner runs
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481635_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio481635/" + "playlist_913150_636870_481635";
		builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();
		Audio481635_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481635_track_files);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481635_track_titles);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481635_track_descriptions);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481635_track_types);

		// The following defines the playlist save file name.
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", "Audio481635_playlist.json");
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Binds the playlist to the adapter, creating the adapter only once, scrolls to the position
	 * saved by savePlaybackState, then handles any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (trackList == null) return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; a playing service, or one paused on this playlist, is left alone.
				// autoPlayTrack is cleared in every case.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without either auto-play request the method returns here; a play-first request
				// is cleared after its check either way.
				if (!playFirstOnConnect) return;
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Named preferences for the repeat and shuffle modes, separate from the activity's own
	 * preferences that hold list position and player state.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.ixlelix.lagusaleemiklimoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Prefers the stored mode, defaulting to OFF; valueOf throws if a stored name is not a
	 * RepeatMode. Because a default is supplied, the playlist and service fallbacks run only when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else mode = null;
		if (mode == null)
		{
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else mode = null;
		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
	 * state and current index; refreshPlaylistView scrolls back to that row. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) firstIndex = 0;
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds the same playlist as this screen. Broadcast handling, seek
	 * drags, previous/next and the play/pause buttons depend on it.
	 */
	private boolean isServiceOnPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Determines if phone features can be used on the device.
	 * @return a value indicating whether the device has a phone radio
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
		// ringtone option.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu starts the spinner later; the flag is also saved with
	 * the instance state.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Looks up the seek bar if needed and puts the bar and the time text back to the start.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view if present and drops any deferred start request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * Syncs the controls with the service. On this playlist it enables the seek bar and, once the
	 * track is prepared, sets range, position, times and title. It also posts the updater while
	 * playing and attaches a listener that seeks on user drags. Otherwise it disables and zeroes
	 * everything, shows no_track, stops the blink and redraws the rows.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServiceOnPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when its view was dropped, or it shows nothing or
					// no_track, so an error message set earlier stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
					else setTotalTimeText("0:00");

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					resetSeekBar();
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// User drags always move the time text, but they seek only while the
							// service is on this playlist.
							if (isServiceOnPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	// Saves the current playlist.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.SAVE", null, this, Audio481635_PlaylistManager.class);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", "Audio481635_playlist.json");
		// The manager reads the playlist from setCurrentPlaylist, so it must be set before the
		// save intent is sent.
		Audio481635_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The running flag keeps a second call from posting the blink task twice.
	 */
	private void startBlink()
	{
		if (blinker != null)
		{
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Needs the time view; before it has been looked up, the blink task is left as is.
	 */
	private void resetBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads both modes from preferences, so the icons show the stored choices even before a
	 * playlist exists.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		Analytics.logEvent("Audio", "Play", "Audio481635");
	}

	/**
	 * Builds the per-track menu. Each entry's item id is the track position and its group id the
	 * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
	 * decodes. The ringtone entry also needs telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneContextEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationContextEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmContextEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio481635_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The same class list onCreate searches to find parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. With the grant, a pending request
	 * moves on to the storage permission step; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop are sent to the service as intents. Previous
	 * and next go to the service only when it is on this playlist, and otherwise just move the
	 * list's current track. Shuffle toggles, and repeat cycles.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistFlags = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the list's current index, or 0 when there is no playlist.
				startIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				Analytics.logEvent("Audio", "Play", "Audio481635");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isServiceOnPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			// Without service playback on this list, previous only moves the current-track marker
			// and redraws the rows; nothing plays.
			if (playlist != null)
			{
				playlist.movePrevious();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isServiceOnPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.moveNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the context menu item: the item id is the track position and the group id selects
	 * the action. An item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog; onPrepareDialog then starts
		// the fetch for pendingItem.
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem trackInfoItem = playlist.getItem(position);
				if (trackInfoItem != null)
				{
					pendingItem = trackInfoItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
				if (ringtoneContextEnabled)
				{
					// Without the write-settings permission the user is first sent to the system
					// screen; otherwise the storage permission step follows.
					if (canWriteSettings()) setSoundWithPermission(1, position);
					else requestWriteSettingsPermission(1, position);
				}
				return true;
			case 2:
				if (notificationContextEnabled)
				{
					if (canWriteSettings()) setSoundWithPermission(2, position);
					else requestWriteSettingsPermission(2, position);
				}
				return true;
			case 3:
				if (alarmContextEnabled)
				{
					if (canWriteSettings()) setSoundWithPermission(3, position);
					else requestWriteSettingsPermission(3, position);
				}
				return true;
			case 4:
				if (shareContextEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							// The share text falls back to listening_to with this screen's title
							// when the track description is empty.
							String description = describeTrack(shareItem);
							String text = description.length() == 0
									? getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex))
									: description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				return true;
			case 11:
				// Downloads the track and plays it when done.
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(position);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
					{
						// Fresh request codes keep these PendingIntents from matching ones made
						// earlier with equal intents, which flag 0 would return with their old
						// extras.
						int requestCode = RequestCodeGenerator.next();
						String title = playItem.title;
						Intent playIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio481635_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TITLE", title);
						}
						// The load intent for this screen's saved playlist file travels inside the
						// play intent as its own PendingIntent.
						Intent loadIntent = Audio481635_PlaylistManager.createLoadIntent(this, "Audio481635_playlist.json");
						playIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// carrying the same uri and autoplay intent starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.download(playItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						Analytics.logEvent("Audio", "Play", "Audio481635");
					}
				}
				return true;
			case 12:
				// Downloads the track.
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadItem.uri);
							return true;
						}
						Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", downloadItem.uri);
						intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			case 13:
				// Cancels a queued or running download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null)
					{
						String fromUri = cancelItem.uri;
						// Only queued or downloading items can be cancelled. The cancel goes to
						// FileDownloader with the uri, the current time and the open cache file
						// name.
						if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0)
						{
							CacheItem.CacheState state = audioCacheService.cacheMap.getState(fromUri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
							{
								Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", fromUri);
								intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(intent);
							}
						}
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				Analytics.logEvent("Audio", "Play", "Audio481635");
				return true;
			case 16:
				// Pause and stop act only when this row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playlistFlags = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playlistFlags = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:
				// Rewinds the track to its start.
				if (audioService != null && playlist != null)
				{
					// Rewinding the playing track seeks the service to 0 and resets its saved
					// progress. Any other track only has its saved progress reset, which needs the
					// cache service. Rows are redrawn when either happened.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playlistFlags = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			case 19:
				// Deletes the cached file.
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null)
					{
						// Deletion goes through the bound cache service when it is available,
						// otherwise through a DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.delete(deleteItem.uri);
							return true;
						}
						Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and the list and restores saved state. It then builds the playlist from
	 * resources or asks the playlist manager to load it, unless the manager is already loading or
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio481635_activity_title);

		// Inflates the control bar into the stub; NO_ID keeps the id that the layout gives its
		// root view.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Gets the index of this activity in its parent's list of classes.
		if (parentIndex == -1)
		{
			String[] classList = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			int index = -1;
			for (int i = 0, length = classList.length; i < length; i++)
			{
				if (currentClassName.equals(packageName + classList[i]))
				{
					index = i;
					break;
				}
			}
			parentIndex = index;
		}

		boolean showingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending fetch counts as a showing dialog when the load age is chosen below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The launcher can ask for a track to start; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstOnConnect = false;
		// When the manager is already busy, no new request is sent and the receiver gets its
		// result. On a fresh start the expandable and refresh flags are computed here; after
		// recreation they come from the saved state.
		if (!Audio481635_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// Without a track info dialog showing or pending, the playlist is loaded with a
				// maximum age of a day. Otherwise the maximum age is 0.
				loadPlaylist((!trackInfoShowing && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that is not expandable is built from the four resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio481635/" + "playlist_913150_636870_481635";
				builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(R.array.Audio481635_track_files),
						resources.getStringArray(R.array.Audio481635_track_titles),
						resources.getStringArray(R.array.Audio481635_track_descriptions),
						resources.getStringArray(R.array.Audio481635_track_types));
				builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needsRefresh = playlistExpandable;
			}
			if (Audio481635_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Gets the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Theme colours apply until onToolbarSwatchReady delivers a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Creates each managed dialog once. The info dialog keeps its view in trackInfoView, and its
	 * OK button and cancel clear trackInfoShowing. Cancelling the progress dialog cancels the
	 * running fetch and removes the dialog, so the next request rebuilds it.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				}).create();
			}
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Keeps share as an always-visible icon when enabled, and keeps refresh only when
	 * needsRefresh. Capturing refreshItem lets a deferred spinner request start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(R.id.share);
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its callback does not show dialogs after the screen is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu actions. Refresh saves the list position and expands the playlist again, and the repeat
	 * entries need a playlist. Shuffle entries apply the mode but report unhandled, so the
	 * superclass also receives them. Share builds its text from the playing track or the list's
	 * current track.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					if (layoutManager != null) layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio481635");
				Analytics.logAction("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				String description = "";
				// With a prepared service, the text is the now-playing text, plus the uri when the
				// current item is remote; otherwise it describes the list's current track.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (description.length() > 0) description = description + " ";
						description = description + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}
				String text = description.length() == 0
						? getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex))
						: description;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on pause keeps the list position for the next refreshPlaylistView.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog, or starts a fetch for the progress dialog. Each info row, with its
	 * heading and line, is shown only when its value is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG)
		{
			if (!trackInfoShowing || trackInfoView == null) return;
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// Posted so the scroll happens after the view is laid out with its new text.
					// trackInfoScrollY is 0 for a new fetch and the saved offset after recreation.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (dialogId == TRACK_INFO_PROGRESS_DIALOG)
		{
			// pendingItem names the track to fetch; when it is null, the dialog is dismissed with
			// a toast.
			final AudioItem item = pendingItem;
			if (item == null)
			{
				if (mainHandler != null) mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						Toast.makeText(Audio481635.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
				Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// Live streams fetch remote metadata unless this uri last returned none; in that case
			// the dialog shows at once with empty metadata.
			if (item.type.isLiveStream())
			{
				if (isNewTrackInfoHtml(item.uri))
				{
					pendingItem = item;
					TrackInfoTask.Listener remoteListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamMetadata metadata)
						{
							// Remembers stream pages that gave no metadata.
							if (metadata == null || metadata == StreamMetadata.empty()) lastBadHtml = item.uri;
							showTrackInfo(item, metadata);
						}
					};
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
					pendingTask = remoteInfoTask;
					remoteInfoTask.execute(item.uri);
					return;
				}
				showTrackInfo(item, StreamMetadata.empty());
				return;
			}
			pendingItem = item;
			TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(StreamMetadata metadata)
				{
					showTrackInfo(item, metadata);
				}
			};
			// Asset tracks are read from the assets folder. With folder music and uri a.mp3 the
			// path is music/a.mp3; with no folder it is just a.mp3. If the asset cannot be opened,
			// the dialog shows without metadata.
			if (item.isAsset())
			{
				AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
				pendingTask = assetInfoTask;
				try
				{
					String uri = item.uri;
					String folder = playlist.folder;
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetInfoTask.execute(getAssets().openFd(path));
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								fillTrackInfo(item, StreamMetadata.empty());
								trackInfoScrollY = 0;
								trackInfoShowing = true;
								showDialog(TRACK_INFO_DIALOG);
								Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
							}
						});
					}
					return;
				}
			}
			// Other tracks have their metadata read from the uri in a StreamInfoTask.
			StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
			pendingTask = streamInfoTask;
			streamInfoTask.execute(item.uri);
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: itemId = R.id.repeat_mode_off;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes, and an empty result means the
	 * request was cancelled. The pending request is cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the screen returns with an expandable playlist, an EXPANDED status triggers a fresh
	 * expansion and SAVED a reload; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio481635_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// A saved playlist is reloaded with a maximum age of a day. An expanded one is
				// expanded again.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is saved only while the info dialog is showing, so onCreate otherwise
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needsRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services unless already bound and registers each of the three
	 * receivers once. It then refreshes the controls from whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action only identifies this bind; bindService does not pass the intent to
			// onStartCommand.
			Intent startIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and stops
	 * the sync task. It unbinds while bound or still binding, unregisters the receivers and drops
	 * view references so later lookups find them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio481635_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that has not connected yet, or whose service disconnected, is still registered.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A title of -1 means no title colour, leaving the bar's background as is. body goes to
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int title, int body)
	{
		if (title != -1)
		{
			toolbarColor = title;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(body);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces this screen's
	 * playlist with the stored modes applied. A failed load leads to expansion from resources, and
	 * an error during expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when a service exists and holds
				// either no playlist or the same one as this screen. A service without a playlist
				// gives true; one on another playlist gives false.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio481635_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Stored modes override those in the loaded file; the playlist is then synced
					// to the service, shown and saved back.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistFlags = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isServiceOnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}
			if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a saved playlist, the playlist is built from resources.
				expandPlaylist();
				return;
			}
			if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Expansion already asked the manager to save afterwards, so no save is sent here.
				Playlist expanded = Audio481635_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistFlags = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only the ERROR action gets past this test; PLAYLIST_SAVED needs no handling.
			if (!"com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws when the status is not a PlaylistStatus name. Only an
					// expansion that failed or was cancelled stops the spinner.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts to the controls, ignoring all of them while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServiceOnPlaylist()) return;

			if ("com.ixlelix.lagusaleemiklimoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.STATE");
				// valueOf throws on a missing or unknown state name. Preparing resets the position
				// and shows pause, Stopped resets and shows play, Playing refreshes everything,
				// and Paused shows play and starts the blink. The rows are redrawn after any
				// state.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						// Stopping blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.ixlelix.lagusaleemiklimoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.ixlelix.lagusaleemiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, new text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR gets here, so TRACK_CHANGED is ignored; the error message replaces the
			// title.
			if (!"com.ixlelix.lagusaleemiklimoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlelix.lagusaleemiklimoffline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the playback service.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by the creator before execute; the background loop reads the playlist and both
		 * services through it.
		 */
		Audio481635 activity;

		/**
		 * Runs off the main thread and returns whether any cache entry changed. For each tracked
		 * item it checks saved files against storage and restarts queued downloads when allowed.
		 * It also marks the service's current track as streaming, playing or paused, and stops any
		 * other track marked as playing.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean allowCacheServiceDownloads = DownloadPolicy.canDownload();

				if (activity.audioService != null)
				{
					boolean serviceOnPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = serviceOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean playing;
						// An item matches the service's track when their normalized uris are equal
						// ignoring case; a null uri on either side means no match.
						if (serviceItem != null && item.uri != null && serviceItem.uri != null)
						{
							playing = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
						}
						else
						{
							playing = false;
						}

						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// When the cache says a file was saved, verify the file still exists.
							if (cacheItem.saved)
							{
								// A saved entry whose file is gone, or whose storage is not
								// available, is marked unsaved; storage mounted read-only still
								// counts as available.
								if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setSaved(uri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setSaved(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads restart only when DownloadPolicy allows it and the
							// item is a downloadable track that is not a live stream.
							if (allowCacheServiceDownloads && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Restarts a queued download.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!serviceOnPlaylist || !playing))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						if (serviceOnPlaylist && playing)
						{
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying())
							{
								playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								// A current track that is neither playing nor paused keeps its
								// state.
								if (!activity.audioService.isPaused()) continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri, playState);
							dataChanged = true;
						}
					}
				}
				else
				{
					// Without a playback service, only the saved-file checks run, with the same
					// outcomes as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.saved)
							{
								if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) continue;
								activity.audioCacheService.setSaved(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setSaved(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}

			return dataChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows on the main thread only when the task was not cancelled, something
		 * changed and the list exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean) result;
			if (!isCancelled() && dataChanged && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}

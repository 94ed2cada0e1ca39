package com.ixlelix.lagusaleemiklimoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A started and bound service that plays the playlist handed to it with a MediaPlayer. It answers
 * the PLAY, PAUSE, STOP, PREVIOUS, NEXT and START actions and reports its state, the now-playing
 * text, seeks, track changes and errors as local broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	// The running instance, reached by the playlist manager's callbacks.
	private static AudioService instance;

	/**
	 * 1 when the playlist came from the playlist manager for a pending play; the screen sets 0 when
	 * it hands over its own list.
	 */
	public int playlistFlags;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;

	// A play that waits for the manager to load the playlist with this id.
	private boolean resumePending;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private PendingIntent loadIntent;

	/**
	 * Called on the manager's worker thread; a play waiting for this playlist starts on the main
	 * thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.isWaitingFor(loaded)) {
					service.resumePending = false;
					service.loadIntent = null;
					service.setPlaylist(loaded);
					service.playlistFlags = 1;
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called on the manager's worker thread after it rebuilt a playlist, which it saves next. A play
	 * waiting for that playlist asks once more for it to be loaded.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.isWaitingFor(expanded)) {
					PendingIntent request = service.loadIntent;
					service.loadIntent = null;
					service.requestPlaylist(request);
				}
			}
		});
	}

	private boolean isWaitingFor(Playlist list) {
		return resumePending && pendingPlaylistId != null && pendingPlaylistId.equals(list.id);
	}

	private void requestPlaylist(PendingIntent request) {
		if (request == null) {
			return;
		}
		try {
			request.send();
		} catch (PendingIntent.CanceledException e) {
			resumePending = false;
		}
	}

	public String getPlayAction() {
		return "com.ixlelix.lagusaleemiklimoffline.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.ixlelix.lagusaleemiklimoffline.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.ixlelix.lagusaleemiklimoffline.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.ixlelix.lagusaleemiklimoffline.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.ixlelix.lagusaleemiklimoffline.audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, empty when no track was loaded.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// True when the current track plays from the network.
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.broadcast.POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// A pause while preparing leaves the track paused at its start.
				if (state == PlaybackState.Preparing) {
					player.start();
					setState(PlaybackState.Playing);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// moveNext follows the repeat mode and the shuffle order.
				if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
					load(playlist.getCurrentItem());
				} else {
					stop();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail();
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		instance = null;
		player.release();
		if (playlist != null) {
			playlist.playerState = PlaybackState.Stopped;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("com.ixlelix.lagusaleemiklimoffline.audio.action.PLAY".equals(action)) {
			int index = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: the track plays once the manager has loaded it.
				resumePending = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				loadIntent = intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.extra.PLAYLIST_LOAD_INTENT");
				requestPlaylist(loadIntent);
			} else {
				play(index);
			}
		} else if ("com.ixlelix.lagusaleemiklimoffline.audio.action.PAUSE".equals(action)) {
			if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
				if (state == PlaybackState.Playing) {
					player.pause();
				}
				setState(PlaybackState.Paused);
			}
		} else if ("com.ixlelix.lagusaleemiklimoffline.audio.action.STOP".equals(action)) {
			stop();
		} else if ("com.ixlelix.lagusaleemiklimoffline.audio.action.PREVIOUS".equals(action)) {
			if (playlist != null && playlist.movePrevious()) {
				load(playlist.getCurrentItem());
			}
		} else if ("com.ixlelix.lagusaleemiklimoffline.audio.action.NEXT".equals(action)) {
			if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
				load(playlist.getCurrentItem());
			}
		}
		// START only starts the service.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Plays the track at index, or the current (else the first) track when index is not valid. The
	 * track already loaded resumes instead of starting over.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.moveNext(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		load(item);
	}

	private void load(AudioItem item) {
		player.reset();
		prepared = false;
		currentItem = item;
		Intent trackIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.broadcast.TRACK_CHANGED");
		trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(trackIntent);
		Intent textIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.addCategory(Intent.CATEGORY_DEFAULT);
		textIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	private void stop() {
		player.reset();
		prepared = false;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void fail() {
		stop();
		Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}
}

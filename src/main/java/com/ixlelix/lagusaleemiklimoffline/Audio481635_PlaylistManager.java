/*
 * Loads, expands and saves a playlist on an IntentService worker thread. It keeps one static
 * current playlist and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). onHandleIntent dispatches on the action. LOAD reads a private file and
 * accepts it only if it is young enough. EXPAND builds a new playlist from four string-array
 * resources and may chain into a save. SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can
 * query progress from any Context. CANCEL acts in onStartCommand on the main thread, setting flags
 * that the worker checks after loading or building.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481635_PlaylistManager
  extends IntentService
{
  /**
   * The file being read or written. It is volatile because onStartCommand and onDestroy mark it
   * cancelled on the main thread while the worker uses it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * The builder for the expansion in progress, cancelled from the same main-thread paths.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by CANCEL and never cleared. Once it is set, any later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * The last status. broadcastError and the NOT_LOADED broadcast put its name into their extras.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives a service instance between intents. LOAD and EXPAND replace it, SAVE
   * writes it, and setCurrentPlaylist lets other code set it.
   */
  private static Playlist currentPlaylist;
  
  public Audio481635_PlaylistManager()
  {
    super("Audio481635_PlaylistManager");
  }
  
  public static String getActionPrefix()
  {
    return "com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.";
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.LOAD", null, context, Audio481635_PlaylistManager.class);
    
    intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", filename);
    // Zero accepts a playlist of any age; an intent without this extra gets a day in
    // onHandleIntent.
    intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, cancelled, failed or too old. For the
   * cancelled and FAILED-state cases the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS)
  {
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (playlistFile != null) {
      try
      {
        // The time is taken before the read, so the age is measured from when the request started.
        long nowMS = System.currentTimeMillis();
        
        playlistFile.read(this, filename);
        if ((!playlistFile.isCancelled()) && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
          // Example: with a one-day limit (86,400,000 ms), a file written two hours ago has an
          // ageMS of 7,200,000 and is accepted. A negative age, from a timestamp in the future, is
          // rejected unless maxAgeMS is non-positive.
          long ageMS = nowMS - playlistFile.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMS <= 0L) || ((ageMS >= 0L) && (ageMS <= maxAgeMS)))
          {
            playlist = new Playlist(playlistFile, this, (byte) 0);
            
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for cancellation or
            // sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // On success the status ends as SAVED and a PLAYLIST_SAVED broadcast is sent. Any IOException
    // ends as ERROR_SAVING plus an ERROR broadcast.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
      DataOutputStream dos = null;
      try {
        // MODE_PRIVATE without MODE_APPEND replaces any existing file with this name.
        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
        
        playlistFile.write(dos);
        playlistFile.state = Playlist.PlaylistFile.State.DONE;
      } catch (IOException e) {
        // After marking the file FAILED, the exception is rethrown so the outer catch reports the
        // error; the finally still closes the stream.
        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
        throw e;
      } finally {
        if (dos != null) {
          // The nested finally closes the stream even if flush throws. An exception from flush or
          // close reaches the outer catch, so a completed write can still end as ERROR_SAVING.
          try {
            dos.flush();
          } finally {
            dos.close();
          }
        }
      }
      
      setStatus(PlaylistStatus.SAVED);
      
      Intent intent = new Intent();
      intent.setAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name lets receivers tell which step failed. The filename and playlist id extras
    // are added only when they are non-null.
    intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) {
      intent.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    

    SharedPreferences sp = getSharedPreferences("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("STATUS", status.name());
        // commit() writes synchronously, so a getStatus call made right after sees the new value.
        spe.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager", Context.MODE_PRIVATE);
    if ((sp != null) && (sp.contains("STATUS"))) {
      // The stored name may come from an earlier run, since preferences persist across service
      // instances.
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    boolean isExpanding = false;
    PlaylistStatus status = getStatus(context);
    if ((status != null) && (status == PlaylistStatus.EXPANDING)) {
      isExpanding = true;
    }
    return isExpanding;
  }
  
  /**
   * These helpers read the persisted status, not the field. They therefore report the last
   * recorded step even when no service instance is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean isLoadingOrExpanding = false;
    PlaylistStatus status = getStatus(context);
    if ((status != null) && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))) {
      isLoadingOrExpanding = true;
    }
    return isLoadingOrExpanding;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean isSavingOrExpanding = false;
    PlaylistStatus status = getStatus(context);
    if ((status != null) && ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))) {
      isSavingOrExpanding = true;
    }
    return isSavingOrExpanding;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Created before any intent is handled, because every broadcast path uses it.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled; only file work that is pending or running
    // outside SAVING status is.
    if ((status != PlaylistStatus.SAVING) && 
      (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.State.PENDING) || (playlistFile.state == Playlist.PlaylistFile.State.RUNNING)))
    {

      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    

    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistBuilder.PlaylistSource.PENDING) || (playlistExpander.state == Playlist.PlaylistBuilder.PlaylistSource.RUNNING)))
    {

      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.LOAD".equals(action))
      {
        Playlist playlist = null;
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME");
        long maxAgeMS = intent.getLongExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMS);
        
        // Cancellation is checked only after loading finishes. A cancelled load reports
        // CANCELLED_LOADING even if the file was read and AudioService was already notified.
        if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && 
          (playlistExpander.isCancelled())))
        {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null)
        {
          Intent result = new Intent();
          result.setAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          result.addCategory("android.intent.category.DEFAULT");
          result.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.STATUS", status.name());
          result.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(result);
          return;
        }
        
        if (playlist != null)
        {
          Intent result = new Intent();
          result.setAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_LOADED");
          result.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast, so receivers can fetch it through
          // getCurrentPlaylist.
          currentPlaylist = playlist;
          
          result.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME", filename);
          result.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(result);
        } }
      else if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist expandTo = null;
        
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          
          int filesResourceId = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResourceId = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResourceId = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResourceId = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME");
          
          // Saving needs the flag and a non-empty filename. A null filename passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // A fresh builder takes the current id and name. In this method only title, author,
              // description and version are copied from the current playlist, and the tracks come
              // from the four parallel resource arrays.
              playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (playlistExpander != null) {
                String[] myFiles = res.getStringArray(filesResourceId);
                String[] myTitles = res.getStringArray(titlesResourceId);
                String[] myDescriptions = res.getStringArray(descriptionsResourceId);
                String[] myTypes = res.getStringArray(typesResourceId);
                playlistExpander.title = playlist.title;
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.version = playlist.version;
                expandTo = playlistExpander.addTracks(myFiles, myTitles, myDescriptions, myTypes).build();
              }
            }
          }
          
          // Checked after build, so a CANCEL that arrives during the build wins over the result.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          // Order matters: the status is set, AudioService is notified, then the current playlist
          // is replaced and broadcast. Only after that does the optional save run, so it writes
          // the expanded playlist.
          if (expandTo != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandTo);
            
            if (expandTo != null)
            {
              Intent result = new Intent();
              result.setAction("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              result.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandTo;
              result.putExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.PLAYLIST_ID", expandTo.id);
              broadcaster.sendBroadcast(result);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandTo, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.PlaylistManager.extra.FILENAME");
        
        // Saves whatever is current when the intent is handled, not when it was queued.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  


  /**
   * Runs on the main thread as soon as the service is started, while onHandleIntent handles queued
   * intents one at a time on the worker. So CANCEL takes effect during an earlier intent. The
   * intent is still passed to super, where its action is ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

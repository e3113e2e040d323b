package com.music.BollywoodSongs2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a single worker
 * thread. Results go out as local broadcasts, and the status is kept in private shared preferences
 * so the static isLoading, isSaving and isExpanding checks work without a service instance.
 */
public class Audio622327_PlaylistManager extends IntentService
{
  // Action prefix.
  private static final String ACTION_PREFIX = "com.music.BollywoodSongs2019.Audio622327." + "PlaylistManager.";

  // Intent extra prefix.
  private static final String EXTRA_PREFIX = "com.music.BollywoodSongs2019.PlaylistManager.extra.";

  // Shared preferences file name.
  private static final String SHARED_PREFS = "com.music.BollywoodSongs2019.Audio622327.PlaylistManager";

  // Actions.
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Intent extras.
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // Broadcast actions and extras.
  private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  // Default maximum age, in milliseconds.
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read these while the
   * worker thread replaces them.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;

  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;

  /**
   * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must be called
   * before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Loads a playlist from a file.
  //
  // @param fileName Name of the playlist file.
  // @param maxAgeMillisecs Maximum age of file in milliseconds. If it is 0, no check on the file's age
  //                        will be performed.
  private Playlist loadPlaylist (String fileName, long maxAgeMillisecs)
  {
    // Create a playlist file manager.
    Playlist p = null;

    fileLoader = new Playlist.PlaylistFile ();

    if (fileLoader != null) {

      boolean isCancelled = false;

      try {

        // Load file.
        long time = System.currentTimeMillis ();

        // The time is taken before loading, so the load's own duration does not count toward the
        // file's age.
        fileLoader.load(this, fileName);

        // onStartCommand or onDestroy may set the loader's state from the main thread during load,
        // so both the flag and the state are checked.
        isCancelled = fileLoader.isCancelled() || (fileLoader.state == Playlist.PlaylistFile.LoadState.CANCELLED);

        if (!isCancelled) {

          // If maximum age is 0, do not check the file's age.
          long diff = time - fileLoader.timestamp;

          // A timestamp in the future (diff < 0) also counts as stale. With the one-day default of
          // 86,400,000 ms, a file 25 hours old is STALE, while a maxAgeMillisecs of 0 skips the
          // check.
          if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {

            setStatus (PlaylistStatus.STALE);

          } else {
            p = new Playlist (fileLoader,this);
            setStatus (PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded (p);

          }

        }

      } catch (FileNotFoundException e) {
        setStatus (PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }

    }

    return (p);

  }

  public Audio622327_PlaylistManager ()
  {
    super ("Audio622327_PlaylistManager");

  }

  public static String getActionPrefix ()
  {
    return (ACTION_PREFIX);
  }


  static void setCurrentPlaylist (Playlist p)
  {
    currentPlaylist = p;
  }


  // This method is invoked on the background thread.
  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        setStatus (PlaylistStatus.LOADING);

        // Get file name extra.
        String fileName = intent.getStringExtra (EXTRA_FILENAME);

        // Get maximum age extra.
        long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        Playlist p = null;

        if ((fileName != null) && !("".equals(fileName))) {

          // Load the playlist.
          p = loadPlaylist (fileName, maxAgeMillisecs);

          // If the playlist was loaded, broadcast a PLAYLIST_LOADED broadcast so that UI tabs or receivers can
          // fetch the playlist from the service.
          boolean isCancelled = cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled());

          // Cancellation wins even if a playlist was loaded, and it is reported as an error with
          // CANCELLED_LOADING.
          if (isCancelled) {
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError (fileName, null);

          } else if (p != null) {

            if (p != null) {

              Intent i = new Intent();
              i.setAction (ACTION_BROADCAST_PLAYLIST_LOADED);
              i.addCategory (Intent.CATEGORY_DEFAULT);

              // Set before sending so that receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = p;

              // Add file name as extra.
              i.putExtra (EXTRA_FILENAME, fileName);

              // Add playlist id as extra.
              i.putExtra (Audio622327_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);

              broadcastManager.sendBroadcast(i);

            }

          } else {

            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            Intent i = new Intent();
            i.setAction (ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory (Intent.CATEGORY_DEFAULT);

            // Add status and file name as extras.
            i.putExtra (EXTRA_STATUS, status.name());
            i.putExtra (EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(i);
          }

        } else {
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (fileName, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus (PlaylistStatus.EXPANDING);

        // Get the current playlist.
        final Playlist playlist = currentPlaylist;
        String playlistId;

        if (playlist != null) {

          playlistId = playlist.id;

          // Get the files, titles, descriptions and track_types array resource ids.
          final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

          final String fileName = intent.getStringExtra (EXTRA_FILENAME);

          // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist p = null;

          // A cancel that came before the expansion is reported once below, as one during it is.
          if (cancelled) {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);

          } else {

            if (playlist != null) {

              Resources r = getResources ();

              if (r != null) {

                expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);

                if (expander != null) {

                  // Get the arrays corresponding to the resource ids.
                  String [] files = r.getStringArray (filesResId);
                  String [] titles = r.getStringArray (titlesResId);
                  String [] descriptions = r.getStringArray (descriptionsResId);
                  String [] trackTypes = r.getStringArray (trackTypesResId);

                  // Copy the playlist's settings to the expander.
                  expander.sections = playlist.sections;
                  expander.defaultDuration = playlist.defaultDuration;
                  expander.media =playlist.media;
                  expander.properties = playlist.properties;

                  p = expander.expand(files, titles, descriptions, trackTypes).getPlaylist ();
                }
              }
            }
          }

          boolean isCancelled = cancelled || (expander != null && expander.isCancelled());

          if (isCancelled) {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, playlistId);

          } else if (p != null) {

            setStatus (PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded (p);

            if (p != null) {

              Intent i = new Intent();
              i.setAction (ACTION_BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory (Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the current one before the broadcast, and it is the
              // one saved below.
              currentPlaylist = p;

              // Add extras.
              i.putExtra (EXTRA_PLAYLIST_ID, p.id);

              broadcastManager.sendBroadcast(i);
            }

            if (saveAfterExpanding) {
              savePlaylist (p, fileName);
            }

          } else {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, playlistId);
          }

        } else {
              setStatus (PlaylistStatus.ERROR_EXPANDING);
              broadcastError (null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {

        setStatus (PlaylistStatus.SAVING);

        // savePlaylist reports ERROR_SAVING when there is no current playlist or the file name is
        // null or empty.
        savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));


      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }

    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {

      if (ACTION_CANCEL.equals(intent.getAction())) {

        // Cancel is handled here on the main thread because the worker only reaches a queued
        // CANCEL after the current load or expansion has finished.
        cancelled = true;

        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLING;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf ();
      }
    }

    // This still queues the intent for onHandleIntent, where CANCEL does nothing.
    return (super.onStartCommand (intent, flags, startId));
  }

  // Creates and returns a start intent.
  static Intent createLoadIntent (Context context, String fileName)
  {
    Intent intent;
    intent = new Intent(ACTION_LOAD, null, context, Audio622327_PlaylistManager.class);
    intent.putExtra (EXTRA_FILENAME, fileName);
    // 0 disables the age check, and without this extra the one-day default would apply.
    intent.putExtra (EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return (intent);
  }

  // Broadcasts a playlist error. The receiver can get the status by the EXTRA_STATUS extra.
  // @param fileName File name. Can be null.
  private void broadcastError (String fileName, String playlistId)
  {
    Intent i = new Intent();
    i.setAction (ACTION_BROADCAST_ERROR);
    i.addCategory (Intent.CATEGORY_DEFAULT);

    // Add status as extra.
    i.putExtra (EXTRA_STATUS, status.name());

    // Add file name as extra.
    if (fileName != null) {
      i.putExtra (EXTRA_FILENAME, fileName);
    }

    if (playlistId != null) {
      i.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(i);
  }



  // Returns if the playlist expander is running.
  static boolean isExpanding (ContextWrapper context)
  {
    return (readStatus (context) == PlaylistStatus.EXPANDING);
  }

  // Returns if the playlist loader or expander is running.
  static boolean isLoading (ContextWrapper context)
  {
    PlaylistStatus ps = readStatus (context);
    // Expansion counts as loading and as saving, since it can save right after expanding.
    return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
  }

  // Returns if the playlist saver or expander is running.
  static boolean isSaving (ContextWrapper context)
  {
    PlaylistStatus ps = readStatus (context);
    return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
  }

  static Playlist getCurrentPlaylist() {    return currentPlaylist;  }


  @Override
  public void onCreate ()
  {
    super.onCreate ();
    // Must be set before any intent is handled, and onCreate runs before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy ()
  {
    // If the service is being stopped while a playlist file is being loaded, try to interrupt
    // the file loading before stopping the service, unless the playlist is being saved. If the
    // playlist is being expanded, cancel the expansion too.
    if ((status != PlaylistStatus.SAVING)) {

      if (fileLoader != null) {
        if ((fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING) || (fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING))
          fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLING;
      }
    }

    if (expander != null) {
      if ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state== Playlist.PlaylistExpander.ExpandState.RUNNING))
        expander.cancel();
    }

    super.onDestroy ();

  }

  // Saves a playlist to a file.
  private void savePlaylist (Playlist playlist, final String fileName)
  {
    if ((playlist != null) && (fileName != null) && !("".equals (fileName))) {

      setStatus (PlaylistStatus.SAVING);

      fileLoader = new Playlist.PlaylistFile (playlist);

      if (fileLoader != null) {
        try {

          fileLoader.save(this, fileName);

          setStatus (PlaylistStatus.SAVED);
          broadcastPlaylistSaved (fileName);

          // Skips the error path below, so every failure, including a null or empty argument,
          // falls through to ERROR_SAVING.
          return;

        } catch (IOException e) {
          e.printStackTrace ();
        }
      }
    }

    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (fileName, null);
  }


  // Sets the current status.
  private void setStatus (PlaylistStatus status)
  {
    // The in-memory copy serves this instance, and the persisted copy serves readStatus from other
    // components.
    this.status =  status;

    // Save to private preferences.
    saveStatus ("STATUS", status);
  }

  private static PlaylistStatus readStatus (ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = context.getSharedPreferences (SHARED_PREFS, MODE_PRIVATE);

    if (sp != null) {

      final String statusName = "STATUS";

      if (sp.contains(statusName)) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant, for example after a constant is renamed.
        status = PlaylistStatus.valueOf (sp.getString(statusName, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return (status);
  }

  // Stores a preference.
  private void saveStatus (String id, PlaylistStatus status)
  {
    SharedPreferences sp = getSharedPreferences (SHARED_PREFS, MODE_PRIVATE);

    if (sp != null) {

      SharedPreferences.Editor e = sp.edit();

      if (e != null) {
        e.putString(id, status.name());

        // commit() writes synchronously, which suits the worker thread and makes the status
        // readable as soon as this returns.
        e.commit();
      }
    }
  }

  // Broadcasts that a playlist has been saved.
  // @param fileName File name.
  private void broadcastPlaylistSaved (String fileName)
  {
    Intent i = new Intent();
    i.setAction (ACTION_BROADCAST_PLAYLIST_SAVED);
    i.addCategory (Intent.CATEGORY_DEFAULT);

    // Add file name as extra.
    i.putExtra (EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(i);
  }

}

/*
 * Keeps one in-memory audio cache map as the current cache and drives downloads, saves and loads
 * for it by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, then reacting to their local broadcasts through four inner receivers that report
 * outcomes as AudioCache.broadcast.* broadcasts. Clients reach it by binding or through start
 * intents dispatched in onStartCommand. The pending-id set and the active-download count decide
 * when the foreground notification ends, the saving and loading names block duplicate work, and
 * the update and save timestamps decide whether a save is needed. onCreate must run first, since
 * it creates the broadcast manager.
 */
package com.music.BollywoodSongs2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing AudioCacheController lets bound clients use the public download, delete, lookup and
 * setter methods, each of which acts on whichever map cacheMap holds at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Actions matched in onStartCommand: START only returns, while SAVE_CACHE, LOAD_CACHE,
     * DOWNLOAD and DELETE lead to saveCache, startLoader, startDownload and deleteCached; SET_ITEM
     * is matched but runs nothing.
     */
    private static final String ACTION_START_SERVICE = "com.music.BollywoodSongs2019.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.music.BollywoodSongs2019.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.music.BollywoodSongs2019.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.music.BollywoodSongs2019.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.music.BollywoodSongs2019.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.music.BollywoodSongs2019.AudioCache.action.DELETE";

    /**
     * Keys for the autoplay PendingIntent and flag; the same keys are written into downloader
     * intents and read back from downloader and updater broadcasts, so both sides must keep using
     * these exact strings.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.music.BollywoodSongs2019.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.music.BollywoodSongs2019.extra.AUTOPLAY";

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates modify the same
     * builder that produced the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file that cacheMap belongs to; downloads carry it as AUDIO_CACHE_FILENAME
     * so FileDownloaderReceiver can tell whether a result belongs to the current map, and save or
     * load requests without a name fall back to it.
     */
    String currentCacheName = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name
     * until a saver broadcast for it clears this.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; startLoader skips a new request for the same name, and
     * the loader receiver clears it when a matching load reports back.
     */
    private String loadingFilename;
    /**
     * Count of foreground starts made for downloads that have not yet reported a finish; when a
     * finish brings it to zero or below, the receivers reset it to zero, save if needed and leave
     * the foreground state.
     */
    private int activeDownloads;
    /**
     * Ids handed to the downloader or reported as downloading; kept null rather than empty,
     * because each removal sets it back to null once the last id is gone.
     */
    private Set<String> pendingUrls;
    /**
     * Status changes and loads set lastUpdateTime, and a confirmed save sets lastSaveTime to the
     * time that save started (saveStartTime). Example: an update at 1000 and a save started at 1500
     * means nothing is unsaved; a later update at 1600, even while that save runs, makes the cache
     * unsaved again.
     */
    private long lastUpdateTime, lastSaveTime, saveStartTime;
    /**
     * A cache name to load once the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when that name gets loaded directly.
     */
    private String queuedFilename = "";

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Static registry of cache maps by file name, shared by all instances of the service;
     * startSaver registers the map it asks AudioCacheSaver to write so that it can be fetched with
     * getCache. It is created on first registration, so readers must allow for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores cacheMap under filename, or removes the entry when cacheMap is null, which also keeps
     * null values out of the ConcurrentHashMap; a null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cacheMap != null)
                    cacheRegistry.put(filename, cacheMap);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns the map registered under filename, or null when the name is null, empty or unknown,
     * or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            cacheMap = cacheRegistry.get(filename);
        return cacheMap;
    }

    /**
     * Returns the notfound_ flag stored for filename in the private AudioCacheService preferences,
     * false when it is unset or filename is empty; markNotFound sets it. filename must not be
     * null, since its length is read before any check.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean found = false;
        int len = filename.length();
        if (len > 0)
        {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null)
                found = sharedPref.getBoolean("notfound_" + filename, false);
        }
        return found;
    }

    /**
     * Records in the same preferences that the cache file filename is missing; apply writes in the
     * background, so the call returns before the value reaches disk, though later reads in this
     * process already see it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the current map under currentCacheName only when a status change or load
     * happened after the last confirmed save; used when active downloads reach zero and from
     * onDestroy.
     */
    private void saveCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            long now = System.currentTimeMillis();
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Tells listeners that id needed no download because its file already exists at filePath.
     */
    private void broadcastAlreadyInCache(String id, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", id);
        intent.putExtra("com.music.BollywoodSongs2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when the latest status change or load is newer than the start time of the last
     * confirmed save; equal times count as saved, and both start at zero, so a fresh service has
     * nothing to save.
     */
    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is null or empty or that same name is
     * already loading; the result comes back as a loader broadcast handled by
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
                // Set before the loader starts, so a second request for this name during the load
                // is skipped.
                loadingFilename = filename;
                startService(loadIntent);
                // stop tracking if this was queued to load after a save
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * Saves the current map under filename, which may differ from currentCacheName when a
     * SAVE_CACHE intent names another file.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers whichCache under filename and starts AudioCacheSaver; nothing happens when the
     * name is null or empty, the map is null, or a save of that same name is still running.
     */
    private void startSaver(String filename, AudioCacheMap whichCache)
    {
        // start saver service with the cache
        if (filename != null && filename.length() > 0 && whichCache != null)
        {
            if (!filename.equals(savingFilename))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // register the cache so the saver can look it up by filename
                registerCache(filename, whichCache);
                saveIntent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken just before the saver starts; SAVED copies it into lastSaveTime, so a
                // status change stamped at or after this moment still leaves the cache unsaved.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android 8 and later and plain
                // startService before that, so on newer systems the saver has to enter the
                // foreground soon after it starts.
                android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Makes filename the current cache. With no map registered for it, a fresh empty map replaces
     * the current one, is registered, and a load starts, so its entries appear only after LOADED.
     * With a registered map, that map takes this service's listeners and, if copyCacheFirst is
     * set, absorbs the current map's entries. currentCacheName changes at once in both cases.
     */
    final void switchCache(String filename, boolean copyCacheFirst)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            // no cache registered under this name yet, so create and load it
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = changeListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // this cache is already in use, so don't need to load it, just set the current cache to this one
            newCache.deleteListener = deleteListener;
            newCache.statusListener = changeListener;
            // The identity check keeps a map from being merged into itself when the requested
            // cache is already current.
            if (copyCacheFirst && cacheMap != null && newCache != cacheMap)
            {
                // merge the old cache into this one so changes made while it was in use are kept
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentCacheName = filename;
    }

    /**
     * Builds the notification once on channel audio_cache, which onCreate creates on Android 8 and
     * later; ongoing and alert-once, so repeated progress updates neither sound again nor can be
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download and shows notification as the foreground notification; every
     * call uses the same id, so the notification is replaced rather than stacked.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds id to the pending set, creating the set on first use; adding an id already present
     * changes nothing.
     */
    private void addPending(String id)
    {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(id);
    }

    // returns the part of the path after the last '/' or '\'
    static String getFileNameFromPath(String path)
    {
        // A null path gives an empty string rather than an exception.
        if (path == null)
            return "";
        // Backslashes are looked for only when the path has no slash at all, so "a/b\c.mp3" gives
        // "b\c.mp3" while "C:\m\song.mp3" gives "song.mp3"; a path with neither separator comes
        // back whole.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0)
            lastIndexOf = path.lastIndexOf('\\');
        if (lastIndexOf >= 0)
            path = path.substring(lastIndexOf + 1);
        return path;
    }

    /**
     * True only for a non-null id currently in the pending set, and false whenever the set is
     * null.
     */
    final boolean isPending(String id)
    {
        return pendingUrls != null && id != null && pendingUrls.contains(id);
    }

    /**
     * Shorthand for a download that keeps an existing file and has no autoplay.
     */
    public final boolean download(String id)
    {
        return startDownload(id, false, false, null);
    }

    /**
     * Returns true when id is already pending, is already on disk, or was handed to
     * FileDownloader; false when there is no current map, id is null or empty, or storage is
     * unavailable. State changes made here go through the map, so they can reach changeListener
     * and mark the cache unsaved.
     */
    public final boolean startDownload(final String id, boolean overwrite, boolean playWhenDownloaded, PendingIntent playIntent)
    {
        boolean success = false;
        // A repeat request for a pending id starts nothing and leaves activeDownloads unchanged.
        if (isPending(id))
        {
            // id is already in pending list, don't start download again
            success = true;
        }
        else
        {
            if (cacheMap != null && id != null && id.length() > 0)
            {
                boolean alreadyInCache = false;
                String filePath = "";
                // With overwrite the cached check is skipped entirely, so an existing file is
                // fetched again.
                if (!overwrite)
                {
                    alreadyInCache = cacheMap.isCached(id);
                    if (alreadyInCache)
                    {
                        filePath = cacheMap.getFilePath(id);
                        // The cached flag alone is not trusted: if the file has been removed from
                        // disk, the item is downloaded again.
                        alreadyInCache = new File(filePath).exists();
                    }
                }
                if (alreadyInCache)
                {
                    // file is already downloaded, so let listeners know immediately
                    cacheMap.setState(id, CacheItem.State.READY);
                    success = true;
                    broadcastAlreadyInCache(id, filePath);
                }
                else if (StorageHelper.isStorageAvailable())
                {
                    // QUEUED is set first; the directory is created and a file name assigned
                    // before TO_PATH is read, so the target path points inside the cache
                    // directory.
                    cacheMap.setState(id, CacheItem.State.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    String filename = cacheMap.createFileName(id);
                    cacheMap.setFileName(id, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", id);
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.TO_PATH", cacheMap.getFilePath(id));
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, playWhenDownloaded);
                    // Carrying the cache name lets FileDownloaderReceiver decide later whether the
                    // result belongs to the current map or has to go through AudioCacheUpdater.
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null)
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                    downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.music.BollywoodSongs2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a download handed to the downloader counts one foreground start.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The foreground count is raised before the downloader starts, so any result
                    // it reports finds the count already including this download.
                    startService(downloadIntent);
                    // Marked pending only after the start, so a later request for the same id
                    // returns early through isPending.
                    addPending(id);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Returns true once a cached item is found, before any deletion finishes, and also when its
     * path is empty, in which case nothing changes; the outcome arrives later as DELETED or as an
     * ERROR with a message. False when there is no map, id is empty, storage is unavailable or the
     * item is not cached.
     */
    public final boolean deleteCached(final String id)
    {
        boolean success = false;
        if (cacheMap != null && id != null && id.length() > 0 && StorageHelper.isStorageAvailable() && cacheMap.isCached(id))
        {
            final String path = cacheMap.getFilePath(id);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    DeleteFileTask deleter =
                            new DeleteFileTask(new DeleteFileTask.Callback()
                            {
                                @Override
                                public void onComplete(boolean deleteSuccessful)
                                {
                                    // Only a successful delete clears the cached flag, resets the
                                    // state to READY and broadcasts DELETED; a failure leaves the
                                    // item cached and broadcasts an error naming the path.
                                    if (deleteSuccessful)
                                    {
                                        cacheMap.setCached(id, false);
                                        cacheMap.setState(id, CacheItem.State.READY);
                                        broadcastDeleted(id, path);

                                    }
                                    else
                                        broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                    deleter.execute(path);
                }
                else
                {
                    // The file is already gone, so the flags are cleared directly; no DELETED
                    // broadcast is sent on this path.
                    cacheMap.setCached(id, false);
                    cacheMap.setState(id, CacheItem.State.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Given to every map this service creates or adopts; the map calls it with whether the file at
     * path was marked deleted, and it turns that into a DELETED or an error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(final String id, String path, boolean fileMarkedDeleted)
        {
            if (fileMarkedDeleted)
            {
                broadcastDeleted(id, path);
            }
            else
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run top to bottom, so deleteListener above is already set here;
     * changeListener is declared further down, so this first map receives its status listener only
     * in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * This lookup and those below return empty defaults once onDestroy has set cacheMap to null.
     */
    public final CacheItem getItem(String id)
    {
        return (cacheMap != null) ? cacheMap.getItem(id) : CacheItem.empty();
    }

    public final boolean isItemKnown(String id)
    {
        return (cacheMap != null) ? cacheMap.hasItem(id) : false;
    }

    public final boolean isCached(String id)
    {
        return (cacheMap != null) ? cacheMap.isCached(id) : false;
    }

    public final String getFilePath(String id)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(id) : "";
    }

    public final String getFileName(String id)
    {
        return (cacheMap != null) ? cacheMap.getFileName(id) : "";
    }

    public final String getCacheDirectory()
    {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Status listener attached to the current map: each change stamps lastUpdateTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE.
     */
    private AudioCacheController.StatusListener changeListener = new AudioCacheController.StatusListener()
    {
        @Override
        public void onStatusChanged(String id, CacheItem.State status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChanged(id, status);
        }
    };

    /**
     * Optional extra listener; broadcastStatusChanged forwards to it after the local broadcast
     * when it is set.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Sends STATUS_CHANGE with the state's enum name under STATUS and the id under FILE, then
     * notifies statusListener.
     */
    void broadcastStatusChanged(String id, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.STATUS", status.name());
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILE", id);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(id, status);
    }

    /**
     * Reports a confirmed save of filename; sent only after a SAVED that matched savingFilename.
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that filename was loaded, or for a merge load, that its entries were folded into the
     * current cache.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the FILENAME extra tells which file it was.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads of the current map, and again when AudioCacheUpdater confirms a
     * download written into another cache.
     */
    final void broadcastDownloaded(String id, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", id);
        intent.putExtra("com.music.BollywoodSongs2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message; used for failed saves and loads and for
     * download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the item or file and a readable message, used for delete failures.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that id has started downloading to filePath.
     */
    void broadcastDownloading(String id, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", id);
        intent.putExtra("com.music.BollywoodSongs2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the file at filePath for id has been removed.
     */
    final void broadcastDeleted(String id, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", id);
        intent.putExtra("com.music.BollywoodSongs2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four
     * receivers; the broadcast manager is created first because every registration below uses it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; on earlier versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance with no lights, vibration, badge or lock-screen content keeps
            // download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so the service does not
        // start out writing into AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cacheMap.statusListener = changeListener;

        IntentFilter intentFilter;
        if (downloaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.music.BollywoodSongs2019.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.music.BollywoodSongs2019.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.music.BollywoodSongs2019.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.music.BollywoodSongs2019.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.BollywoodSongs2019.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            intentFilter = new IntentFilter("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Initialised to empty here so startSaver compares against an empty name rather
                // than null.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Initialised to empty for the same reason, before any load request arrives.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            intentFilter = new IntentFilter("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers, saves if needed and detaches the current map; the map may stay
     * reachable through the registry, so its listeners are cleared to stop it calling into a
     * destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentIfChanged below, so the final save cannot be skipped as a
            // duplicate of a save already running.
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this final save's SAVED broadcast is no longer
        // received by this instance.
        saveCurrentIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; every path returns START_NOT_STICKY, so the system does not
     * recreate the service with these intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START_SERVICE))
            return START_NOT_STICKY;
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name; when both are
            // empty, saveCache starts nothing.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // without it the save runs regardless.
            boolean changedOnly = intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
            // Same fallback as for saving; startLoader then ignores an empty name or one already
            // loading.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The values go straight to startDownload, which rejects a null or empty id.
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(id, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
            // The boolean result is discarded here; callers learn the outcome from the DELETED or
            // ERROR broadcast.
            deleteCached(id);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // true means rebind will be called next time
        return true;
    }

    /**
     * This setter and the ones below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemFlag(String id, boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setCached(id, flag);
    }

    public final void setItemState(String id, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setState(id, state);
    }

    public final void setItemSize(String id, int size)
    {
        if (cacheMap != null)
            cacheMap.setSize(id, size);
    }

    public final void setItemStateWithSize(String id, int size, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setStateAndSize(id, size, state);
    }

    public final void setSavedPosition(String id, int position)
    {
        if (cacheMap != null)
            cacheMap.setSavedPosition(id, position);
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when its FILENAME matches
     * savingFilename, so results for other names are ignored. All three outcomes clear
     * savingFilename and start a queued load if there is one; only SAVED moves lastSaveTime, so
     * after a cancel or error the cache stays unsaved and the next saveCurrentIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFilename = "";
                        // Loading waits until the save has ended, so a queued name is started here
                        // rather than at request time.
                        if (queuedFilename != null && queuedFilename.length() > 0)
                        {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0)
                        {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0)
                        {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED carrying MERGE_AND_DELETE folds another cache
     * file into the current cache and deletes that file; a plain LOADED counts only for the
     * current cache name. CANCELLED and plain failures count only for the name in loadingFilename,
     * and failures of merge loads are not reported as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", false))
                    {
                        // merge this cache into the current one, and then delete the cache file
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0)
                        {
                            // A merge request naming the current cache itself is ignored.
                            if (!filename.equals(currentCacheName))
                            {
                                AudioCacheMap toMerge = getCache(filename);
                                // The loaded map is looked up by the merged file's name; if none
                                // is registered under it, nothing is merged or deleted and no
                                // LOADED is sent.
                                if (toMerge != null)
                                {
                                    // take over the loaded cache as the current one
                                    if (toMerge != null)
                                    {
                                        toMerge.deleteListener = deleteListener;
                                        toMerge.statusListener = changeListener;
                                        // merge the current cache into the cache that was just loaded
                                        if (toMerge != cacheMap && cacheMap != null)
                                            toMerge.merge(cacheMap);
                                        // The loaded map, now holding both sets of entries,
                                        // becomes cacheMap and is registered under the unchanged
                                        // current name, replacing the map that was there.
                                        cacheMap = toMerge;
                                        registerCache(currentCacheName, cacheMap);
                                    }
                                    // delete the merged cache file
                                    final File saveFile = getFileStreamPath(filename);
                                    final String saveFilePath = saveFile.getAbsolutePath();
                                    if (saveFile.exists())
                                    {
                                        DeleteFileTask deleter =
                                                new DeleteFileTask(new DeleteFileTask.Callback()
                                                {
                                                    @Override
                                                    public void onComplete(boolean deleteSuccessful)
                                                    {
                                                    }
                                                });
                                        deleter.execute(saveFilePath);
                                    }
                                    // and mark it as not found until it gets re-created
                                    markNotFound(AudioCacheService.this, filename);
                                    // forget the merged cache map
                                    if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                        cacheRegistry.remove(filename);
                                    deleted = true;
                                }
                            }
                        }
                        // Only a completed merge stamps lastUpdateTime, so the merged entries get
                        // written under the current name at the next saveCurrentIfChanged; LOADED
                        // carries the merged file's name.
                        if (deleted)
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentCacheName))
                    {
                        // switchCache finds the map registered under this name; if it is not the
                        // current map, the current entries are merged into it before it takes
                        // over, keeping changes made while the load ran.
                        switchCache(filename, true);
                        // stop tracking if this was queued to load after a save
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // A load counts as an update, so the next saveCurrentIfChanged writes the
                        // combined result back.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                // For a merge load a missing file is only recorded as not found, which
                // isMarkedNotFound then reports; no error is broadcast.
                if (intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
                if (!intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads written into a cache other than the current
     * one. An outcome whose key is pending drops it from the pending set and lowers
     * activeDownloads, and the one that reaches zero saves if needed and leaves the foreground
     * state. SAVED also fires autoplay and broadcasts DOWNLOADED whether or not the key was
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.music.BollywoodSongs2019.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.music.BollywoodSongs2019.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null)
                        {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // done.
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at zero because ids can enter the pending set through a
                        // DOWNLOADING broadcast, which does not raise activeDownloads, so finishes
                        // can outnumber foreground starts.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            // Passing true removes the notification as well as leaving the
                            // foreground state.
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.music.BollywoodSongs2019.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.music.BollywoodSongs2019.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when its cache
     * name matches currentCacheName or the map already knows the id; a DOWNLOADED for another
     * cache's name is additionally forwarded to AudioCacheUpdater so that cache's file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the cache currently in use
            boolean correctService = (filename != null && filename.equals(currentCacheName));
            if ("com.music.BollywoodSongs2019.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
                if (id != null && id.length() > 0)
                {
                    if (correctService || cacheMap.hasItem(id))
                    {
                        String filePath = intent.getStringExtra("com.music.BollywoodSongs2019.extra.TO_PATH");
                        cacheMap.setState(id, CacheItem.State.DOWNLOADING);
                        // A download first reported here joins the pending set so later finishes
                        // release it, but activeDownloads is not raised for it.
                        addPending(id);
                        broadcastDownloading(id, filePath);
                    }
                }
            }
            // These ifs are separate, yet each action string matches at most one branch, so only
            // one runs per broadcast.
            if ("com.music.BollywoodSongs2019.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
                if (id != null && id.length() > 0)
                {
                    if (correctService || cacheMap.hasItem(id))
                    {
                        String filePath = intent.getStringExtra("com.music.BollywoodSongs2019.extra.TO_PATH");
                        cacheMap.setCached(id, true);
                        cacheMap.setState(id, CacheItem.State.DOWNLOADED);
                        boolean preSaved = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay fires here, on the current map's side, as soon as the file is
                        // in place.
                        if (preSaved)
                        {
                            PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Computed before the id is removed below, since isPending would be false
                        // afterwards; a result for this cache or for a pending id releases one
                        // foreground count.
                        boolean deactivate = correctService || isPending(id);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(id, filePath);
                        if (deactivate)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also knew the id, so both the current map and
                    // the owning cache's file record the download.
                    if (!correctService)
                    {
                        // hand the finished download to the updater for the cache it belongs to
                        String filePath = intent.getStringExtra("com.music.BollywoodSongs2019.extra.TO_PATH");
                        // Forwarding needs the owning cache's name, the id and the saved path; if
                        // any is missing nothing is forwarded.
                        if (filename != null && !filename.isEmpty() && id != null && !id.isEmpty() && filePath != null && !filePath.isEmpty())
                        {
                            // The updater answers with AudioCacheUpdater broadcasts; when the
                            // current map knew the id it was already removed from pending above,
                            // so that later SAVED only repeats the DOWNLOADED broadcast.
                            Intent updaterIntent = new Intent("com.music.BollywoodSongs2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied, so the autoplay flag and intent
                            // reach AudioCacheUpdater and come back in its SAVED broadcast, unless
                            // the current map has already played it above. KEY and PATH are added
                            // because AudioCacheUpdaterReceiver reads those names.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            if (cacheMap.hasItem(id))
                                updaterIntent.putExtra(EXTRA_AUTOPLAY, false);
                            updaterIntent.putExtra("com.music.BollywoodSongs2019.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.music.BollywoodSongs2019.extra.KEY", id);
                            updaterIntent.putExtra("com.music.BollywoodSongs2019.extra.PATH", filePath);
                            // Started through ContextCompat like the saver, so on Android 8 and
                            // later the updater must enter the foreground soon after it starts.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
                if (id != null && id.length() > 0)
                {
                    if (correctService || cacheMap.hasItem(id))
                    {
                        long progressBytes = intent.getLongExtra("com.music.BollywoodSongs2019.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.music.BollywoodSongs2019.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.music.BollywoodSongs2019.extra.TO_PATH");
                        // Only the last path segment is shown; a TO_PATH of "/data/music/song.mp3"
                        // displays "song.mp3".
                        final String displayName = (filePath != null) ? getFileNameFromPath(filePath) : "";
                        // Byte counts are narrowed to int for setProgress, and missing extras give
                        // 0 for both values.
                        android.app.Notification notify = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
                if (id != null && id.length() > 0)
                {
                    if (correctService || cacheMap.hasItem(id))
                    {
                        // CANCELLED is recorded for any known id, but the foreground count is
                        // released only for this cache's downloads or for pending ids.
                        cacheMap.setState(id, CacheItem.State.CANCELLED);
                        if (correctService || isPending(id))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(id);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.music.BollywoodSongs2019.FileDownloader.broadcast.ERROR".equals(action))
            {
                String id = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FROM_URI");
                if (id != null && id.length() > 0)
                {
                    if (correctService || cacheMap.hasItem(id))
                    {
                        cacheMap.setState(id, CacheItem.State.ERROR);
                        // A message from the downloader is passed on with the id as FILE; without
                        // one, the generic error with an empty FILE is sent.
                        String error = intent.getStringExtra("com.music.BollywoodSongs2019.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.BollywoodSongs2019.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.BollywoodSongs2019.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.music.BollywoodSongs2019.extra.FILE", id);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // Same release rule as for cancellation: the count drops only for this
                        // cache's downloads or pending ids, and the last one saves and ends the
                        // foreground state.
                        if (correctService || isPending(id))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(id);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

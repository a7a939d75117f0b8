package com.dranelix.LaguSelenaGomezMP3Offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service owns the current AudioCacheMap, starts the loader, saver, updater and downloader
 * services, and relays their results as AudioCache local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    final static String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * This registry is static and lives as long as the process, so maps outlive any single service
     * instance. It is created lazily and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * lastChangeTime and lastSaveTime are both wall-clock milliseconds and are compared by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * These are URLs whose download this service started or saw starting. The set is null whenever
     * it is empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Notification manager
     */
    private NotificationManager notificationManager;

    /**
     * Notification builder
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of active downloads
     */
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one active download. The receivers decrement the count and remove the
     * foreground notification when it reaches zero, so every increment needs a matching
     * completion, cancel or error event. Reusing the same notification ID replaces the
     * notification instead of adding one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification , notification);
    }

    /**
     * Store an AudioCacheMap for a given filename
     * @param filename
     * @param map
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry instead of storing it.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Check if a cache file was marked as not found
     *
     * @param context
     * @param filename
     * @return
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        // filename must not be null. An empty name returns false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                // This uses the same preferences file and "notfound_" key prefix that markNotFound
                // writes; an unmarked name reads as false.
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }


    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Broadcast receiver that listens for events from the AudioCacheSaver
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * This is the cache file a save is running for, or "" for none. Results from the saver are
     * acted on only when their file name matches it.
     */
    private String savingFile;
    /** When the save of savingFile was started; it becomes lastSaveTime once the save succeeds. */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * This is the cache file a load is running for, or "" for none. startLoader will not start a
     * second load of the same name while it is set.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Process incoming broadcast messages from the file downloader service
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Current cache filename
     */
    String currentFile = "";

    /**
     * Filename of a pending cache file to load
     */
    private String pendingFile = "";

    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String url, String path, boolean deleted) {
            if (deleted) {
                // Successful deletions reported by the map are broadcast as DELETED, and failures
                // as an error naming the path.
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Cache map of the current file; cleared when the service is destroyed.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Invoked when the state of a cache item changes.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Every state change moves lastChangeTime forward, so the next saveIfChanged call
            // writes the map.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast event
            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.STATUS", status.name());
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILE", filename);

            // Broadcast message
            broadcastManager.sendBroadcast(intent);

            // Notify callback
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Save the cache map to an external file
     * NOTE: filename will be passed unchanged so normally it should reference the current file
     * @param filename
     */
    final void saveCache(String filename) {

        // Save the cache
        startSaver(filename, cacheMap);
    }

    /**
     * Save cache only if changes have been made since the last save
     */
    private void saveIfChanged() {
        // This saves only the current file, and does nothing when nothing changed since the last
        // acknowledged save.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        // Only a strictly later change counts. Example: a change at 1000 and a save started at
        // 1500 give false; a later change at 2000 gives true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Switch the cache to the map registered for a filename, or create a new map and load it
     * from the file if none is registered
     * @param cacheFile
     * @param load whether to merge the current map into the registered map
     */
    final void switchCache(String cacheFile, boolean load) {

        // Get the cached slot map for this file
        AudioCacheMap map = getMap(cacheFile);
        // With no registered map, a fresh one is created and registered at once, so later switches
        // to the same name reuse it instead of loading again.
        if (map == null) {

            // Create a new cache map and load the data from the cache file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;

            // Register map
            registerMap(cacheFile, cacheMap);

            // Load the cache map from file
            startLoader(cacheFile);
        } else {

            // Update callbacks
            map.deleteCallback = deleteCallback;
            // Rebinding the callbacks matters because onDestroy clears them on the current map
            // while it stays in the registry.
            map.statusCallback = statusCallback;

            // Merge the previous map into the registered map
            if (load && cacheMap != null && map != cacheMap) {
                // The previous map's entries are merged into the registered map; this is skipped
                // when both are the same object.
                map.mergeFrom(cacheMap);
            }

            // Use the map for the new filename
            cacheMap = map;
        }

        // Set the new filename
        currentFile = cacheFile;
    }

    /**
     * Create the notification channel and start listening for broadcasts
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager for displaying downloads
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Use a low priority channel for Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Hide notifications on the lock screen
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel is needed only on Android O and later. Creating it again with the same
            // ID does not add a duplicate channel.
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // No badge, lights or vibration for this channel
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure there is always an audio map available
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            // The field initializer normally provides the map; this only replaces a null or
            // EMPTY_MAP.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // The status callback is attached in every case, so state changes are broadcast and marked
        // for saving.
        cacheMap.statusCallback = statusCallback;

        // Listen for broadcast messages from the downloader
        if (downloaderReceiver == null) {
            // Intents that carry CATEGORY_DEFAULT match only if the filter also lists that
            // category. Registration through LocalBroadcastManager limits delivery to broadcasts
            // sent inside this process.
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcast messages from the downloader
            // NOTE: To receive broadcasts, must use LocalBroadcastManager.registerReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listen for broadcast messages from the cache saver
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcast messages from the saver
            // NOTE: To receive broadcasts, must use LocalBroadcastManager.registerReceiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The instance starts with no save in progress.
                savingFile = "";
            }
        }

        // Listen for broadcast messages from the cache loader
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcast messages from the loader
            // NOTE: To receive broadcasts, must use LocalBroadcastManager.registerReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The instance starts with no load in progress.
                loadingFile = "";
            }
        }

        // Listen for broadcast messages from the updater
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcast messages from the updater
            // NOTE: To receive broadcasts, must use LocalBroadcastManager.registerReceiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle commands sent to the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Parse intent
        final String action = intent.getAction();
        String filename;
        boolean onlyIfChanged;
        if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.START")) {
            // Nothing to do
        }
        // Save cache map to file
        else if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
            // A missing or empty file name falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when something changed after the
            // last acknowledged save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        // Load cache map from file
        else if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
            // A missing or empty file name falls back to the current file. If both are empty,
            // startLoader ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        }
        // Nothing to do when setting an item
        else if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.SET_ITEM")) {

        }
        // Download URL to cache file
        else if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY_INTENT"));
        }
        // Delete a cached item
        else if (action.equals("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stop listening for broadcasts and save pending changes
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below. A result from that save is
        // not delivered to this instance, and savingFile is reset, so the save is not blocked by
        // an earlier one of the same file.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it has pending changes
        saveIfChanged();

        // Unregister callbacks. There may be subprocesses with pending actions.
        if (cacheMap != null) {
            // The map can remain in the static registry and still be used by helper services, so
            // its callbacks are cleared to stop it calling into this destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Return a binder giving access to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Load cache map
     */
    final void startLoader(String filename) {
        // This skips null or empty names and a file that is already loading. loadingFile is
        // cleared again by the loader receiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {

            // Start the loader passing the name of the cache file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // Clear pending file
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Start the cache map saver
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A save is skipped if the same file is already being saved or if there is no map to save.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the save name before the saver starts, so getMap returns
            // it for that name.
            registerMap(filename, map);

            // Starts the saver passing the name of the cache file
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);
            savingFile = filename;
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Get cache map stored for a given filename
     * @param filename
     * @return
     */
    public static AudioCacheMap getMap(String filename) {
        // This returns null for a null or empty name, before anything has been registered, or when
        // no map is stored for the name.
        return ((filename != null && filename.length() > 0 && cacheRegistry != null ) ? cacheRegistry.get(filename) : null);
    }

    /**
     * Mark a cache file as "not found" in preferences
     * @param context
     * @param filename
     */
    private static void markNotFound(Context context, String filename) {
        // Mark the file in preferences
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // apply writes asynchronously, but wasNotFound sees the value at once through
                    // the same preferences object.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Broadcast that a slot has been downloaded
     * @param fromUri
     * @param toPath
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH", toPath);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a slot has been deleted
     * @param fromUri
     * @param toPath
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH", toPath);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the cache has been loaded
     */
    final void broadcastLoaded(String filename) {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that loading or saving of the cache has been cancelled
     * @param filename
     */
    final void broadcastCancelled(String filename) {
        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra.
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILE", "");

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILE", file);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a download is already in the cache
     * @param fromUri
     * @param toPath
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH", toPath);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Set the size of a slot
     * @param fromUri
     * @param size
     */
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    /**
     * Set the state and size of a slot
     * @param fromUri
     * @param size
     * @param state
     */
    public final void setItemStateAndSize(String fromUri, int size, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStateAndSize(fromUri, size, state);
        }
    }

    /**
     * Set the state of a slot
     *
     * @param fromUri
     * @param status
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromUri, status);
        }
    }

    /**
     * Set the pinned state of a slot
     *
     * @param fromUri
     * @param pinned
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(fromUri, pinned);
        }
    }


    /**
     * Get cache item of a slot
     *
     * @param fromUri
     * @return
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // With no map, for example after onDestroy, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Return true if the map has an entry for a URL
     * @param fromUri
     * @return
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Determine if an item has been saved to a cache file
     *
     * @param fromUri
     * @return true if the item has been saved, false otherwise
     */
    public final boolean isItemSaved(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isItemSaved(fromUri);
        }
        return false;
    }

    /**
     * Get full path where an item should be stored in the cache
     * @param fromUri
     * @return
     */
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        // An empty string means there is no map to ask.
        return "";
    }

    /**
     * Get filename portion (without the path) where an item should be stored in the cache
     * @param fromUri
     * @return
     */
    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(fromUri);
        }
        return "";
    }

    /**
     * Get path to the current cache directory
     * @return
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Download if not in cache with default options
     * @param fromUri
     * @return
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    final boolean isPending(String fromUri) {
        // This is false for a null URL and whenever no downloads are pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the memory cost low for the few URLs usually pending.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused for every update. setOnlyAlertOnce keeps
            // progress updates from alerting again, and setOngoing keeps the notification from
            // being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Download a URL to the cache directory
     *
     * @param fromUri URL to download
     * @param overwrite whether to download even if already in the cache
     * @param autoplay Whether to start playback when the download is complete, or at once when
     *                 the item is already cached
     * @param autoplayIntent Intent to send to start playback
     * @return true if download is pending or the item is already cached
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Return true if already pending
        if (isPending(fromUri)) {
            // Returning before showForeground keeps a repeated request for the same URL from
            // counting a second active download.
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Check if the URL is already in the cache, unless overwriting
            if (!overwrite && cacheMap.isItemSaved(fromUri)) {
                String filePath = cacheMap.getItemPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);

                    // Broadcast intent with URL and download path
                    broadcastAlreadyInCache(fromUri, filePath);

                    // The cached file can be played at once
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                    return true;
                }
            }

            // Check for an online connection
            if (NetworkUtil.isConnected()) {

                // Set the state
                cacheMap.setItemState(fromUri, CacheItem.CacheState.QUEUED);

                // Get target file from cached slot
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                dir.mkdirs();
                // A new path is created and stored on the item before the downloader starts, so
                // TO_PATH below reads that path back.
                String downloadingFilePath = cacheMap.createItemPath(fromUri);
                cacheMap.setItemPath(fromUri, downloadingFilePath);

                // Start downloader
                Intent intent = new Intent(this, FileDownloader.class);

                // Pass URL as path arguments
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH", cacheMap.getItemPath(fromUri));

                // Accept audio only
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ACCEPT_HEADER", "audio/*");

                // Start playback when complete
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download so the receiver can tell
                // whether the result belongs to the current map.
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME", currentFile);

                // Timestamp of the request
                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TIMESTAMP",
                        System.currentTimeMillis());

                // Autoplay intent is passed to the downloader
                if (autoplayIntent != null) {
                    intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                // Display sticky foreground notification. It is shown only for a download that
                // starts, as only such a download ends with the event that removes it.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Start downloader service
                startService(intent);

                // Add to pending downloads
                addPendingDownload(fromUri);

                // Download pending
                return true;
            }
        }

        // No connection, or error starting download
        return false;
    }

    /**
     * Delete an item from the cache
     * @param fromUri
     * @return
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap != null) {
            // Nothing is deleted and false is returned when offline, for an empty URL, or when the
            // item was never saved.
            if (fromUri != null && fromUri.length() > 0 && NetworkUtil.isConnected()) {
                boolean found = cacheMap.isItemSaved(fromUri);
                if (found) {
                    String filePath = cacheMap.getItemPath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The delete runs asynchronously, so a true return only means the
                            // deletion was started; the outcome arrives later through this
                            // listener.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public final void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setItemPinned(fromUri, false);
                                        cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                        } else {
                            // If the file is already missing, the item is unpinned and reset to
                            // READY without any broadcast.
                            cacheMap.setItemPinned(fromUri, false);
                            cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    // true is returned for any saved item, even when its stored path is empty and
                    // nothing was done.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Listens for broadcasts from FileDownloader, updates the cache map and the download
     * notification, and forwards the events as audio cache broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Determine whether the download is for the current cache file
            final String action = intent.getAction();
            final String downloadingFile = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME");
            // The comparison uses currentFile as it is when the broadcast arrives, so a download
            // started before a cache switch counts as belonging to another cache file.
            final boolean isCurrentDownload = (downloadingFile != null && downloadingFile.equals(currentFile));

            // Download started
            if ("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                // Events are handled for the current cache file or for URLs the current map
                // already knows; anything else is ignored here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cacheMap.hasItem(fromUri))) {
                    final String downloadingFilePath = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH");

                    // Update download status
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Add to pending downloads
                    addPendingDownload(fromUri);

                    // Broadcast intent
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH", downloadingFilePath);

                    // Broadcast message
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Downloaded successfully; pin the item and set its state to DOWNLOADED
            if ("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cacheMap.hasItem(fromUri))) {
                    final String filePath = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH");

                    // Pin the slot when downloaded
                    cacheMap.setItemPinned(fromUri, true);
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Start playback immediately when the download is complete
                    if (intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Decrement the download counter if this is the current file or the download
                    // was enqueued by this service
                    final boolean pending = (isCurrentDownload || isPending(fromUri));
                    // pending was computed on the line above, before the URL is removed here,
                    // because isPending returns false once the URL has left the set; reordering
                    // these steps would stop the counter from being decremented.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);

                    if (pending) {
                        activeDownloads--;
                        // The count is clamped at zero. When the last tracked download ends,
                        // changes are saved and stopForeground(true) also removes the download
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file; let the updater update that cache
                if (!isCurrentDownload) {

                    // This runs whenever the download's cache file is not the current one, even if
                    // the block above already updated the current map because it holds the URL.
                    // The updater is asked to record the download in the named cache file.
                    final String downloadCache = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME");
                    final String downloadUrl = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                    final String downloadPath = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH");

                    // Request an asynchronous update to the cache map
                    if (downloadCache != null && !downloadCache.isEmpty()
                            && downloadUrl != null && !downloadUrl.isEmpty()
                            && downloadPath != null && !downloadPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, autoplay ones included, are copied first,
                            // then the three keys the updater reads are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME", downloadCache);
                        updaterIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.KEY", downloadUrl);
                        updaterIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PATH", downloadPath);

                        // startForegroundService is used on Android O and later and plain
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Download progress; update the notification
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cacheMap.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TOTAL_BYTES", 0);

                    // Display only the file name portion of the target path
                    String displayFilename = "";
                    String filePath = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH");
                    if (filePath != null) {
                        // Both separator styles are accepted. Example: "/sdcard/Music/song.mp3"
                        // shows "song.mp3"; a path with no separator is shown whole.
                        int startIndex = filePath.lastIndexOf('/');
                        if (startIndex < 0) {
                            startIndex = filePath.lastIndexOf('\\');
                        }
                        if (startIndex >= 0) {
                            displayFilename = filePath.substring(startIndex + 1);
                        }
                        else {
                            displayFilename = filePath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same ID as the foreground notification is used, so progress updates
                    // replace it instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Download was cancelled
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                    // Decrement number of pending downloads
                    final boolean pending = (isCurrentDownload || isPending(fromUri));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error occurred
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast intent
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The download error message is placed in the FILE extra of the relayed
                        // error broadcast.
                        errorIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILE", errorMessage);

                        // Broadcast message
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Decrement number of pending downloads
                    final boolean pending = (isCurrentDownload || isPending(fromUri));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle intent
            // Set slot downloaded
            final String action = intent.getAction();
            if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Just pass URL and path to the broadcast intent
                    final String path = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PATH");

                    // Send the autoplay intent if requested
                    if (intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decrement number of pending downloads
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download event
                        broadcastDownloaded(key, path);

                        // Decrement download counter
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not enqueued by this service; only broadcast the download event
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Update was cancelled
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.KEY");
                // Cancelled updates change nothing unless this service enqueued the URL.
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Decrement number of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Error occurred
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.KEY");
                // Errors from the updater only adjust the count for URLs this service enqueued; no
                // error broadcast is sent.
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Decrement number of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheSaver (SAVED, CANCELLED, and ERROR)
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle intent
            final String action = intent.getAction();
            if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFile)) {

                    // The save time is when the save was started, not when the saver reports
                    // success, so a change made while the saver ran still counts as unsaved.
                    lastSaveTime = savingStartTime;

                    // Broadcast that the cache map has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);

                    // Broadcast message
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // Load pending filename
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // Saving was cancelled
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Load pending filename
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // Error occurred
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Load pending filename
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Merge the loaded cache into the current cache, then delete the file
                    final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDeleteFile) {
                        boolean merged = false;

                        // A merge load is only applied for a file other than the current one.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

                            // Get the cached slot map for this file
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {

                                // Update callbacks
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;

                                // Merge map with current data
                                if (map != cacheMap && cacheMap != null) {
                                    // The current data is merged into the loaded map. That map
                                    // then becomes the current map and is registered under the
                                    // current file name.
                                    map.mergeFrom(cacheMap);
                                }

                                // Save the merged map as the current map
                                cacheMap = map;
                                registerMap(currentFile, cacheMap);

                                // Delete the loaded file
                                File file = getFileStreamPath(filename);
                                final String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(fullPath);
                                }

                                // Mark the file as not found
                                markNotFound(AudioCacheService.this, filename);

                                // Merged
                                merged = true;

                                // Remove the merged map from the registry
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    // The merged map stays reachable under the current file name;
                                    // only its old name is dropped.
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }

                        // If the file has been merged with the current cache then broadcast it
                        if (merged) {

                            // Update the last change time
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that the cache map has been loaded
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // With load set, the current map is merged into the registered map for
                            // this name if they differ.
                            switchCache(filename, true);

                            // Clear pending file
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // Updated the last change time
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that the cache map has been loaded
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Loading was cancelled
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancel is reported only for the file currently loading.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // Cache file not found
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");

                final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE", false);
                // For merge loads a missing file is only marked not found; no error is broadcast
                // and loadingFile is left unchanged.
                if (mergeAndDeleteFile) {
                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {

                    // File was not found; broadcast an error
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Error occurred
            else if ("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");

                final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not broadcast.
                if (!mergeAndDeleteFile) {

                    // Loading failed; broadcast an error
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}

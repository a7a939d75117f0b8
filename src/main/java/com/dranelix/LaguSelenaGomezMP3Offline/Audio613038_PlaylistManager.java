/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read progress from any component. A successful load or expand stores its result in
 * the static currentPlaylist, which later EXPAND and SAVE requests read, so those requests need a
 * loaded playlist first. A cancel request arrives on the main thread through onStartCommand and
 * flags the active loader or expander, and the worker checks those flags when a load or expand
 * returns.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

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
 * Queued requests are handled in arrival order, so a SAVE sent after a LOAD sees the playlist that
 * the LOAD stored.
 */
public class Audio613038_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = ".Audio613038.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = ".Audio613038.PlaylistManager.broadcast.";

    // Actions
    static final String ACTION_LOAD = "com.dranelix.LaguSelenaGomezMP3Offline" + ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = "com.dranelix.LaguSelenaGomezMP3Offline" + ACTION_PREFIX + "EXPAND" ;
    static final String ACTION_SAVE = "com.dranelix.LaguSelenaGomezMP3Offline" + ACTION_PREFIX + "SAVE" ;
    static final String ACTION_CANCEL = "com.dranelix.LaguSelenaGomezMP3Offline" + ACTION_PREFIX + "CANCEL" ;

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dranelix.LaguSelenaGomezMP3Offline" + BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranelix.LaguSelenaGomezMP3Offline" + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranelix.LaguSelenaGomezMP3Offline" + BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dranelix.LaguSelenaGomezMP3Offline" + BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    public static final String BROADCAST_ERROR = "com.dranelix.LaguSelenaGomezMP3Offline" + BROADCAST_PREFIX + "ERROR" ;

    // Parameters
    static final String EXTRA_PREFIX = "com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;

    /**
     * The status, loader, cancelled and expander fields are volatile because the main thread
     * writes them in onStartCommand and onDestroy while the worker thread reads them in
     * onHandleIntent. This field mirrors the persisted STATUS preference, and the broadcasts read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The field is static, so the playlist stays available to a later service instance in the same
     * process once the current instance stops. It is replaced only by a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts reach only receivers registered in this app process.
     */
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted preference rather than the instance field, so callers
     * without a reference to the running service can use them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so a caller sees isLoading stay true until expansion
     * finishes.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.SAVED;
    }

    /**
     * The busy states are SAVING and EXPANDING, not LOADING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service with no data URI. An age of 0 turns off the
     * staleness check in loadPlaylist, which otherwise uses the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio613038_PlaylistManager.ACTION_LOAD, null, context, Audio613038_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        setStatusPref("STATUS", playlistStatus);
    }

    /**
     * The returned string is a leading prefix of every ACTION_ and BROADCAST_ constant, but not of
     * the EXTRA_ keys, whose prefix lacks the Audio613038 segment.
     */
    public static String getActionPrefix() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.";
    }

    private static final String PREFS_PLAYLIST_MANAGER = "com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored name that doesn't match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        String statusName = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    public Audio613038_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio613038_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is spared while saving, because during SAVING it holds the playlist being
        // written (set in savePlaylist), and the save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier request is still running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age is 24 * 3600 * 1000 = 86,400,000 ms. An intent from
                // createLoadIntent carries 0, which skips the age check.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L); // 1 day
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Getting here with the cancel flag set, or with a loader or expander that
                    // still reports busy, is treated as an interrupted load. The playlist is then
                    // dropped even if one was built.
                    if (this.cancelled || (loader != null && loader.isBusy()) || (expander != null && expander.isBusy())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio613038_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so receivers
                        // can fetch it through getCurrentPlaylist. The status stays FRESH, as set
                        // by loadPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio613038_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    // This branch handles a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads a snapshot of the shared playlist so that a concurrent setCurrentPlaylist
                // can't change it partway through.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = expandingPlaylist.id;
                    // An extra that is missing yields 0. Resource id 0 is never valid, so
                    // getStringArray throws Resources.NotFoundException, and all four ids must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a null name with the flag set
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    } else if (expandingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new expander takes over the location fields of the loaded
                                // playlist, so the built playlist keeps the same root path, source
                                // directory and folder.
                                expander.rootPath = expandingPlaylist.rootPath;
                                expander.sourceDir = expandingPlaylist.sourceDir;
                                expander.folder = expandingPlaylist.folder;
                                expander.title = expandingPlaylist.title;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander still busy after expand returned, for example one cancelled from
                    // onStartCommand, is reported as a cancelled expansion, and no playlist is
                    // published.
                    if (expander != null && expander.isBusy()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, the one read
                        // before expansion, not the newly built one that replaces currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio613038_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // The save runs only after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // An EXPAND sent before any successful load ends here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age below is measured from the start of
                // the request.
                final long timestamp = System.currentTimeMillis();
                loader.load(Audio613038_PlaylistManager.this, filename);
                if (loader.isBusy() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // A loader that failed without throwing (a file without tracks) is a load
                    // error too, so the status does not stay LOADING.
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // Example: with now = 100,000,000, savedAt = 20,000,000 and the one-day
                    // maximum, age = 80,000,000, which is within 86,400,000, so the load counts as
                    // fresh. A savedAt later than now gives a negative age, which is treated as
                    // STALE.
                    final long age = timestamp - loader.savedAt;
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) { // check timestamp validity
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // The FileNotFoundException catch must come before the IOException catch, its
                // supertype, or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename up front, setting ERROR_SAVING and
        // broadcasting an error that carries the filename when one was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved, and onDestroy checks the SAVING
        // status to avoid cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio613038_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status name comes from the instance field, so callers set the status before calling
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio613038_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio613038_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns reads the new value.
                editor.commit();
            }
        }
    }
}

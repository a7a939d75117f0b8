/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps downloaded copies of the tracks. The list is either built in onCreate()
 * from resource string arrays or, when it is expandable, loaded, expanded and saved as a JSON file
 * by Audio613038_PlaylistManager, which reports back through local broadcasts. onStart() binds
 * both services and registers the receivers, and onStop() unbinds and unregisters them. The
 * service-connection callbacks adopt the service's playlist when it matches this one, then start
 * any requested track. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both this screen's playlist and the service's playlist. A per-track context menu offers sounds,
 * sharing, transport control, caching and a track-info dialog filled by background tasks.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport and indicator buttons, and as both the item-click
 * and the context-menu listener of PlaylistAdapter. refreshPlaylistView() passes this activity to
 * the adapter in all three roles.
 */
public class Audio613038 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    /** Index of activity in the activity class list. */
    int activityIndex = -1;

    /**
     * Set to true by showTrackInfoDialog() and back to false by dialog 2's OK button or by
     * cancelling it. It is saved across recreation, and when true onCreate() loads an expandable
     * playlist with a zero max age instead of one day.
     */
    boolean showingTrackInfo;           // for track info dialog
    /**
     * Read from the dialog's scroll view in onSaveInstanceState() and applied again by a posted
     * scrollTo() in onPrepareDialog(). showTrackInfoDialog() resets it to 0 each time it fills in
     * new info.
     */
    int trackInfoScrollY;               // position manually remembered for restore
    String trackInfoTitle;              // for track info dialog
    String trackInfoAlbum;              // for track info dialog
    String trackInfoArtist;             // for track info dialog
    String trackInfoYear;               // for track info dialog
    String trackInfoShoutcast;          // for track info dialog
    String trackInfoDescription;        // for track info dialog

    /** Receiver for messages from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If this playlist isn't currently playing, ignore the broadcasts.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant. A missing extra
                // or an unknown name makes valueOf() throw here, inside the receiver.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Passing true shows the pause button and hides play while the track prepares.
                    // The seek bar and current time restart at zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The blinker is started only when it is not already running, so repeated
                    // Paused broadcasts do not post its runnable a second time.
                    // onServiceConnected() and the PLAYLIST_LOADED handler repeat the same start
                    // sequence.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (!titleBlinker.running) {
                                titleBlinker.handler.postDelayed(titleBlinker.runnable,
                                    titleBlinker.delayMillis);
                                titleBlinker.running = true;
                            }
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi() reads the duration and position again and restarts the
                        // once-a-second progress updater, so these must be current before the
                        // buttons are switched to the playing state.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Stopped:
                        // onStop() clears seekBar, so it is looked up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // When the title already shows the no-track text it is left as is. Any
                        // real track title is blanked.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Re-bind the recycler view so that the info on the currently-selected
                // track reflects the current playing/paused/stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change rebinds the list, because the adapter draws the selected row
                // according to the playing, paused or stopped state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlayerUi() takes from getDuration(). TimeFormatter turns it into the
                    // current-time text.
                    int seekPosition = intent.getIntExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track text. While the service is
                // stopped, a real title is blanked unless the no-track text is showing: with
                // statusText equal to the no-track text and title "Song", "Song" is shown; with
                // statusText "Old", an empty title is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** ServiceConnection that handles binding and unbinding to service. */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get service instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Refresh the UI, including the state of the pause/play buttons,
            // and the total and current time texts.
            refreshPlayerUi();

            // When the service was already paused on this playlist before the bind, the
            // current-time blinker is started here, because no Paused broadcast will arrive for
            // that state.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null && !titleBlinker.running) {
                    titleBlinker.handler.postDelayed(titleBlinker.runnable,
                        titleBlinker.delayMillis);
                    titleBlinker.running = true;
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, it receives this one with auto-start off, so
                // binding never starts playback by itself. If the service has a playlist that
                // matches, this screen adopts the service's instance, so both share one current
                // index and state. A service playing some other playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have its own playlist, so set it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Service has its own playlist, so use that instead
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Tell the adapter about the changed playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start the track after the service has a playlist.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode() and getRepeatMode() can
            // fall back to the service's modes once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService and serviceBindRequested keep their values.
            serviceBound = false;
        }
    };

    /** Receiver for messages from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart() and unregistered in onStop(). The two actions it matches
            // cause no change on this screen.
            String action = intent.getAction();
            if ("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.ERROR".equals(action)) {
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

    /** ServiceConnection that handles binding and unbinding to the cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get service instance.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                // When a cache map is active under another file name, there are two paths. If the
                // current name is empty, switchCache() is called with true. Otherwise the old map
                // is registered and saved under its own name before switchCache() loads
                // "audio_cache.dat" with false. When no map is active at all, the file is loaded
                // with false.
                if (audioCacheService.cacheMap != null) {
                    if (!fileName.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCache(fileName, true);
                        } else {
                            // Switched from another cache file: register and save the
                            // active cache, then load the new one.
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            // Saving must happen before the switch, because switchCache() replaces
                            // currentFile and the old name would be lost.
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(fileName, false);
                        }
                    }
                } else {
                    // No active cache.
                    // Just load the new cache.
                    audioCacheService.switchCache(fileName, false);
                }
            }

            fileName = "Audio613038_cache.dat";
            // A per-screen cache file is handed to AudioCacheLoader with the merge-and-delete
            // flag. This is skipped when the service has recorded that file as not found, or when
            // it is already the service's current file.
            if (fileName.length() > 0 &&
                !AudioCacheService.wasNotFound(audioCacheService, fileName) &&
                !fileName.equals(audioCacheService.currentFile)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", fileName);
                loadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // Reconcile the playlist's cache states now that the cache service is there.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio613038.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped together with the binding.
            cacheSession = null;
        }
    };

    /** Receiver for messages from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Whether the service should take the new playlist is decided before the playlist
                // field is replaced. The test matches the service's playlist against the old
                // playlist, so it holds when the service had no playlist or was playing this one.
                boolean playlistUpdatedOnService = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null ||
                        currentServicePlaylist.matches(playlist)) {
                        playlistUpdatedOnService = true;
                    }
                }

                // The modes are read before the playlist is replaced, because getShuffleMode() and
                // getRepeatMode() can fall back to the current playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist just loaded by the playlist manager is the most current version.
                Playlist newPlaylist = Audio613038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlayerStateAndCurrentIndex() copies the service's state and current
                    // track into the new playlist. It also hands that playlist to the service
                    // itself, unless the service holds some other playlist.
                    mergePlayerStateAndCurrentIndex(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back through the playlist manager. The expanded
                    // case below does not save here, because expandPlaylist() already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (playlistUpdatedOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null && !titleBlinker.running) {
                            titleBlinker.handler.postDelayed(titleBlinker.runnable,
                                titleBlinker.delayMillis);
                            titleBlinker.running = true;
                        }
                    }
                }
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Playlist needs to be expanded, so kick off the expansion process.
                expandPlaylist();
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean playlistUpdatedOnService = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null ||
                        currentServicePlaylist.matches(playlist)) {
                        playlistUpdatedOnService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio613038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlayerStateAndCurrentIndex(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistUpdatedOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh action stops on every expanded broadcast, even when the manager
                // returned no playlist.
                hideRefreshAction();
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusName = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings the cache entry of every playlist track into line
     * with storage and with the player. It returns true when any entry changed, so onPostExecute()
     * redraws the list. The activity field must be set before execute(), as the cache connection
     * does.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio613038 activity;

        @Override
        protected Boolean doInBackground(Object... dummy)
        {
            Playlist playlist = activity.playlist;
            boolean update = false;
            if (playlist != null && activity.audioCacheService != null) {

                String storageState = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, unlike isStorageMounted().
                boolean storageMounted =
                    Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean onWifi = NetworkUtil.isWifiConnected();

                if (activity.audioService != null) {
                    // activeItem is the service's current item only while the service plays this
                    // playlist. Otherwise it is the empty item, so no track counts as active.
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() :
                        AudioItem.emptyItem();
                    int len = activity.playlist.size();

                    for (int index = 0; index < len && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveTrack = false;
                            // Both uris are normalized and then compared ignoring case, so two
                            // spellings of the same address still mark the active track.
                            if (activeItem != null && item.uri != null && activeItem.uri != null)
                            {
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String activeUri = AudioItem.normalizeUri(activeItem.uri);
                                isActiveTrack = itemUri.equalsIgnoreCase(activeUri);
                            }

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while storage is mounted and
                                // its file exists under the cache path. Otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean keepPinned = storageMounted &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!keepPinned) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        update = true;
                                    }
                                } else {
                                    // An unpinned entry in DOWNLOADED state is pinned when its
                                    // file exists on mounted storage, and reset to NONE otherwise.
                                    // For example, a DOWNLOADED entry with file name "abc" whose
                                    // file exists becomes pinned and sets update to true.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPinnable =
                                            storageMounted &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (isPinnable) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }

                                // On Wi-Fi, start downloading queued items.
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi a QUEUED entry starts its default download, but only
                                // for downloadable tracks that are not live streams.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isLive()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track the service is not
                                    // playing from this playlist is set to STOPPED, so old play
                                    // marks do not stay in the list.
                                    if (!playlistIsActive ||
                                        !isActiveTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // Only the service's current track of this playlist goes on. Its
                            // status is written whether or not the cache already held an entry for
                            // its url.
                            if (!playlistIsActive || !isActiveTrack) {
                                // Not active or this isn't the active track in the activity.
                                continue;
                            }

                            // Reflect the playing or paused state in the CacheItem.
                            CacheItem.CacheState newState;
                            // Playing maps to STREAMING or PLAYING, depending on whether the
                            // service streams, and paused maps to PAUSED. In any other state the
                            // entry is left as it is.
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, newState);
                            update = true;
                        }
                    }
                } else {
                    // With no audio service bound, only the pinning rules above are applied.
                    // update becomes true for every cached entry that was unpinned, pinned or
                    // reset to NONE.
                    int len = activity.playlist.size();
                    for (int index = 0; index < len && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean keepPinned = storageMounted &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (keepPinned) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isPinnable =
                                        storageMounted &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isPinnable) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updateAdapter)
        {
            // onStop() cancels the task, so a cancelled run never touches the list. Without a
            // change nothing is redrawn.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Name of the analytics event for this activity type.
    private static String getEventName()
    {
        // Lowercases "Audio", giving the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When true, the first track is played once the service and playlist are both ready.
     * onServiceConnected() and refreshPlaylistView() clear it after they act on it.
     */
    private boolean autoPlayFirst;
    private static boolean firstRun = true;
    /**
     * Shared by all instances. isParentReachable() asks it whether the "material" theme is
     * supported.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission flow is pending, and
     * -1 otherwise.
     */
    private int permissionRequestCode = -1;
    /**
     * The track index that the pending permission flow will set as a sound, or -1 when none is
     * pending.
     */
    private int pendingTrackIndex = -1;
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the helper reports "material" support for this
        // activity.
        return helper.isSupported(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Get the activity title from the resources and use that.
        return getString(R.string.Audio613038_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int overrideRgb)
    {
        // -1 means no swatch was found. In that case the controls bar keeps its colour and only
        // the theme colours are applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout musicControlsLayout =
                findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // overrideRgb of -1 makes applyThemeColors() take its colour from the toolbar theme.
        applyThemeColors(overrideRgb);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad view is attached again after the base class has handled the delayed load.
        AdHelper.attach(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPlaylistItemClick(int position)
    {
        // A negative position, such as the -1 a recycler view reports for a row no longer bound,
        // is ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of every entry is the track position, and the group id selects the action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 14 play, 16 pause,
     * 17 stop, 11 cache then play, 12 cache, 13 stop loading, 18 reset, 19 delete the cached file.
     * Each is offered only where its handler acts. onContextItemSelected() decodes the same pair,
     * so the two must change together.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An index outside the playlist gives no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        int order = Menu.NONE;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id of every entry carries the position, so onContextItemSelected() knows
            // which track was chosen.
            menu.add(6, position, order, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone is offered only on devices with a phone radio, which setAsSound() checks
        // again.
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(1, position, order, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, order, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, order, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, order, R.string.audio_context_menu_share);
        }

        menu.add(14, position, order, R.string.audio_context_menu_play);

        // Pause and stop act only on this playlist's current track in the service.
        if (isPlayingThisPlaylist() && playlist.isTrackAt(position)) {
            menu.add(16, position, order, R.string.audio_context_menu_pause);
            menu.add(17, position, order, R.string.audio_context_menu_stop);
        }

        // Caching entries appear only for tracks that can be downloaded and are not live streams,
        // the same test that cases 11 and 12 apply.
        if (item != null && item.isDownloadable() && !item.playerType.isLive()) {
            menu.add(11, position, order, R.string.audio_context_menu_cache_and_play);
            menu.add(12, position, order, R.string.audio_context_menu_cache);
        }

        // The stop-loading entry appears only while the cache reports the track as QUEUED or
        // DOWNLOADING. Reset is offered only with the audio service bound, because case 18 needs
        // it.
        if (item != null && audioCacheService != null && audioCacheService.cacheMap != null) {
            CacheItem.CacheState state = audioCacheService.cacheMap.getItemState(item.uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, order, R.string.audio_context_menu_stop_loading);
            }
            if (audioCacheService.isItemSaved(item.uri)) {
                if (audioService != null) {
                    menu.add(18, position, order, R.string.audio_context_menu_reset);
                }
                menu.add(19, position, order, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * themeColor of -1 means the colour comes from the primary colour of the toolbar_theme
     * attribute. If that attribute does not resolve, activeColor keeps its earlier value.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int attr = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtil.getPrimaryColor(ThemeUtil.getTheme(this, attr));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // accentColor starts as activeColor and is replaced by the theme's secondary colour when a
        // toolbar theme resolves. getSecondaryColor() receives activeColor as well.
        accentColor = activeColor;
        int theme = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtil.getSecondaryColor(ThemeUtil.getTheme(this, theme), activeColor);
        }

        // Transport buttons, title and time texts get activeColor. The shuffle and repeat
        // indicators get accentColor, and the update methods switch an indicator to activeColor
        // when its mode is on.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * The view fields below are found lazily and cached. onStop() clears trackTitleView and
     * seekBar so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last title passed to setTrackTitle(). It is saved in the instance state and
     * compared with the no-track text to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Set when dialog 2 is created. onSaveInstanceState() and onPrepareDialog() read its scroll
     * view and text fields.
     */
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Replaced in onStart() with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast() and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Taken from the "AutoPlayTrack" extra in onCreate(). -1 means no track was requested, and it
     * is reset to -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Both colours start at a fixed default until applyThemeColors() sets them.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    AudioItem pendingTrackInfoItem;  // item whose track info is being fetched
    private CacheSession cacheSession;

    /** Blinks the current time text while paused. */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Preferences file for the two persisted modes. PLAYLIST_MODE holds the shuffle mode's name
     * and REPEAT_MODE the repeat mode's name.
     */
    private static final String SHARED_PREFS = "com.dranelix.LaguSelenaGomezMP3Offline.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * serviceBindRequested is set when bindService() is called and serviceBound once the
     * connection arrives. onStop() unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Recorded from the default display in onCreate().
     */
    private int displayRotation = -1;    // current screen display rotation

    /**
     * These flags decide which context-menu entries appear, and the handlers check them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareMenuItem = true;
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    AssetsTrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html". isDifferentFromLast() compares it with a live track's uri to
     * decide whether to fetch metadata again.
     */
    volatile String lastHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance() until the next onPause().
     */
    private boolean retainingInstance;
    private boolean refreshSpinning;   // indicates if refreshing is in progress
    private boolean needRefresh;       // indicates if the refresh action is shown
    /**
     * Non-null only when the options menu was built with needRefresh. Without it
     * showRefreshAction() only records refreshSpinning.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Finds the seek bar again on each call and does nothing if it is missing. When the service
     * plays this playlist it shows the service's position, duration and play state; otherwise it
     * resets the whole player area to the stopped, no-track state.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title is shown only when no title view has been found yet or the
                // screen shows nothing or the no-track text. This keeps an error message or other
                // status text on screen.
                if (trackTitleView == null || (statusText == null ||
                    statusText.equals(getString(R.string.no_track)))) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }

                String text;
                int pos = audioService.getPosition();
                // A position of -1 means the service has none. The bar then shows 0 and the text
                // "0:00", and the same rule applies to the duration.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTimeText(text);

                int dur = audioService.getDuration();
                text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater, which keeps posting itself while the
                    // service reports that it is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only drags by the user are acted on; changes
            // made in code through setProgress() are ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        // Seek only if this playlist is currently active.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            // The list is rebound so no row stays drawn as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String text;
                    // A position of -1 is passed to setProgress() as well, and the bar clamps it
                    // to its minimum, while the text shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // The loop stops by itself once the service no longer reports playing.
                    // refreshPlayerUi() starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist()
    {
        // Both objects must exist. Which playlists count as the same is decided by
        // Playlist.matches().
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M no special permission was needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadSavedShuffleMode() substitutes SEQUENTIAL for an unset key, so the fallbacks below
        // apply only when no preferences object is returned. The order is playlist, then service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The same precedence as for shuffle applies, with OFF as the last fallback.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause() clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list's scroll position and the player state before the screen leaves the
        // foreground.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending track-info fetch is stored as a parcelable and read back in onCreate().
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is open and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // State for track info dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // State for the refresh menu item
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // State for title text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onStart() needs the broadcast manager, so it must exist before the receivers are
        // registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio613038_activity_title);

        // With an inflated id of View.NO_ID, the inflated root keeps the id given in its own
        // layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached for updatePlayPauseButtons(), which also finds them lazily if
        // they are still null here.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the recycler that adapter changes do not resize the view itself, so it
        // can skip a layout pass on each notifyDataSetChanged().
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Names in the array are relative to the package. For example "Audio613038" becomes
        // "com.dranelix.LaguSelenaGomezMP3Offline.Audio613038". The index stays -1 when this class
        // is not listed.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int index = -1;
            String className = this.getClass().getName();
            String basePackageName = this.getPackageName() + ".";
            int len = activityClasses.length;
            for (int classIndex = 0; classIndex < len; ++classIndex) {
                String fullClassName = basePackageName + activityClasses[classIndex];
                if (className.equals(fullClassName)) {
                    index = classIndex;
                    break;
                }
            }
            activityIndex = index;
        }

        // showingInfo is true when either the info dialog was open or a fetch was pending at save
        // time. Either case makes the playlist load use a zero max age.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Dialog for track info
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is pushed into the title view at once, before any service
                // state arrives.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is started automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // While the manager is still loading from an earlier start, no new load is started. The
        // playlist stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
        if (!Audio613038_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefresh = true;

                // Use a one-day max age unless track info is being restored.
                long maxAgeMillis = showingTrackInfo || showingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays. It
                // uses the same key and owner class as the one expandPlaylist() builds.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio613038/playlist_0";
                builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio613038_track_files),
                    res.getStringArray(R.array.Audio613038_track_titles),
                    res.getStringArray(R.array.Audio613038_track_descriptions),
                    res.getStringArray(R.array.Audio613038_track_types));

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                // refreshPlaylistView() creates the adapter and, once the service is bound, starts
                // any requested track.
                refreshPlaylistView();
            }
        } else {
            // A fresh start works out needRefresh again. After recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }

            // If expansion is already running, the refresh action is shown in progress, or noted
            // until the menu exists.
            if (Audio613038_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the button colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as unmounted here, whereas CacheRefreshTask accepts it.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Couldn't get the TelephonyManager, so assume that there is
            // a cellular phone in place.
            return true;
        }
        // Devices without a voice radio report PHONE_TYPE_NONE.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding once is guarded by both flags, so a start that comes before the connection
        // arrives does not bind a second time. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is started as well as bound, so the downloads it runs outlive
            // this screen's binding.
            startService(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.START",
                null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null. onStop() unregisters it and sets
        // it back to null, so every start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // At this point the service connection has usually not arrived yet. onServiceConnected()
        // calls this again once the service is bound.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded. An EXPANDED status triggers another expansion,
        // and SAVED reloads the file with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio613038_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent serviceIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.action.LOAD",
            null, this, Audio613038_PlaylistManager.class);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.FILENAME",
            "Audio613038_playlist.json");
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(serviceIntent);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as context and both listeners.
        // Later calls only hand the existing adapter the new playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // Reuse the existing adapter with the new playlist.
            PlaylistAdapter typedAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (typedAdapter != null) {
                typedAdapter.setPlaylist(playlist);
            }
        }

        // now that the adapter is ready, re-initialize the list's scroll position
        restoreListScroll();

        // Start a requested track if the service is stopped or paused on another playlist.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean sameServicePlaylist = playlist.matches(audioService.getPlaylist());
            // The track starts only when the service is stopped, or is paused on another playlist.
            // The index is cleared either way, so a track requested while the service plays
            // elsewhere is dropped. For example, index 3 with the service playing another list is
            // not played and becomes -1.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameServicePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayFirst) {
            boolean sameServicePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameServicePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayFirst = false;
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The index is set first, so the adapter and the service see the new current track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs a row at that index in the adapter and a service instance.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Cleared so that setTrackTitle() finds the title view again.
            trackTitleView = null;
            // When no binding is active, the play intent itself is used to bind. The UI is
            // refreshed later, in onServiceConnected().
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /** Carries the service's player state and current track over to a newly loaded playlist. */
    private void mergePlayerStateAndCurrentIndex(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            Playlist current = playlist;
            // The playlists count as the same when they are the same object or when all ten listed
            // fields are equal. In that case only the playback state is copied.
            boolean same = true;
            if (current != servicePlaylist) {
                // instanceof is false only for a null current playlist, which therefore never
                // counts as the same.
                if (current instanceof Playlist) {
                    if (!ObjectUtil.equal(servicePlaylist.key, current.key)
                        || !ObjectUtil.equal(servicePlaylist.id, current.id)
                        || !ObjectUtil.equal(servicePlaylist.ownerClass, current.ownerClass)
                        || !ObjectUtil.equal(servicePlaylist.folder, current.folder)
                        || !ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                        || !ObjectUtil.equal(servicePlaylist.expandMode, current.expandMode)
                        || !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                        || !ObjectUtil.equal(servicePlaylist.sourceKind, current.sourceKind)
                        || !ObjectUtil.equal(servicePlaylist.items, current.items)
                        || !ObjectUtil.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }

            if (!same) {
                // A service playing some unrelated playlist is left alone: nothing is copied and
                // the service keeps its playlist.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                // The service's current index is kept when it points at the item the service is
                // playing. Otherwise the item is searched in the new list, first by equality and
                // then by uri ignoring case. For example, a playing "a.mp3" at index 2 that
                // appears at index 4 in the new list gives index 4.
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        // Look for the playing item first, then for its uri.
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = currentItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index of -1, or one past the new list's end, leaves the new playlist's
                // current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * These keys live in the activity's own preferences file from getPreferences(), which is
     * separate from SHARED_PREFS.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // load the item index
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            // set the scroll position of the list to the loaded item
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll()
    {
        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for instance when a single row is taller than the
            // screen. In that case 0 is stored.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }

        // save the index
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                // save the player state if playlist has been set
                if (playlist != null) {
                    // The playlist's playback state and current index are stored next to the
                    // scroll position.
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit() writes synchronously, so the value is on disk before the activity
                // stops.
                editor.commit();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist that the manager has not saved yet is saved before the screen
            // stops.
            if (!Audio613038_PlaylistManager.isSaved(this)) {
                // Playlist was created from expanding one
                // and has not been saved, so save it now.
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // The running cache task is cancelled, so its onPostExecute() never touches this
            // stopped screen.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone too, so it is not leaked and the
        // next onStart() binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The unbind below leaves cacheBound false, so every onStart() binds the cache service:
        // it is unbound here even before its connection arrives.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Each receiver is unregistered and set back to null, so onStart() registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped, and refreshPlayerUi() and setTrackTitle() look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Leaves refreshSpinning false, so a recreated menu does not show a stale refresh in
        // progress.
        hideRefreshAction();
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.action.SAVE",
            null, this, Audio613038_PlaylistManager.class);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.FILENAME",
            "Audio613038_playlist.json");
        // The intent carries only the file name. The playlist is handed over through the manager's
        // static setCurrentPlaylist() before the service starts.
        Audio613038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is shown, the share item is placed on the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set. A refresh requested before the
        // menu existed, recorded in refreshSpinning, is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int id = R.id.shuffle_mode;
        MenuItem shuffleItem = menu.findItem(id);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        id = R.id.repeat_mode;
        MenuItem repeatItem = menu.findItem(id);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, checks the "off" entry.
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = repeatSubMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The service's current track when it plays this playlist, else this playlist's.
                Playlist current = isPlayingThisPlaylist() ? audioService.getPlaylist() : playlist;
                if (current != null && current.isValidIndex(current.getCurrentIndex())) {
                    layoutManager.scrollToPosition(current.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // consumed stays false for the shuffle items, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes are ignored while there is no playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";

                // The share text is built from the service's track title, plus the item's uri when
                // it is shareable, whichever playlist the service plays. For example, title "Song"
                // and a shareable item give the listening-to text for Song, then a space and the
                // uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        ActivityTitles.get(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play hands this playlist to the service and starts at the playlist's current index,
            // passed as it is, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent =
                    new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent =
                    new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent =
                    new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, prev and next are sent to the service.
            // Otherwise only this playlist's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent startIntent =
                    new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent =
                    new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // describing the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void showToast(String message)
    {
        if (message == null || message.length() <= 0) {
            return;
        }

        // One toast is created on first use and reused, so each message replaces the previous text
        // instead of creating another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling this playlist first means its shuffled order is available to copy to the
            // service below.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffled order when it fits the service playlist.
                boolean restored = false;
                // The service copies this order when the sizes agree or when the service playlist
                // is empty, so both lists play in the same order. For example, 10 shuffled items
                // and a 10-item service list are copied, while a 12-item service list is shuffled
                // on its own.
                if (playlist != null &&
                    playlist.shuffledItems != null &&
                    (servicePlaylist.items == null ||
                    servicePlaylist.items.size() == 0 ||
                    playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    restored = true;
                }

                if (!restored) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator for the new mode.
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode's name is stored under PLAYLIST_MODE, which loadSavedShuffleMode()
                // reads back with valueOf().
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null) {
            // The service gets the mode through its setter, while this playlist's field is set
            // directly. Both are changed so that neither keeps the old repeat mode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The name stored here must stay a valid RepeatMode constant for
                // loadSavedRepeatMode().
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleImageView =
            findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            Resources resources = getResources();
            switch (mode) {
                // SEQUENTIAL, and any other unknown mode, resets the icon with the accent tint.
                // SHUFFLE only changes the tint to activeColor and keeps the current drawable.
                case SEQUENTIAL: {
                    shuffleImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            Resources resources = getResources();

            switch (mode) {
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter() replaces the first, so activeColor is the tint
                    // left on the repeat-all icon.
                    repeatImageView.setColorFilter(
                        ThemeUtil.getColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImageView.setImageDrawable(
                        resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // An unset key returns SEQUENTIAL's name. A stored name that matches no constant makes
        // valueOf() throw.
        return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // An unset key returns OFF's name. As with shuffle, an unknown stored name makes valueOf()
        // throw.
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private void resetTitleBlink()
    {
        // Does nothing until the current-time view has been looked up, because the blinker's
        // runnable also needs that view.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service plays this playlist. With the service
        // playing another list, play stays visible.
        boolean thisPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(thisPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView =
                findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView =
                findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE : {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                resId = R.string.notification_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Sets the track as a sound once the storage permission is granted.
     * requestCode is 1 for ringtone, 2 for notification sound and 3 for alarm sound.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        // The code and index are stored first, so the rationale dialog and
        // onRequestPermissionsResult() can still use them.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the request is made only after OK. Cancel and dismissal
            // clear the pending code and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio613038.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Canceled.
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Canceled.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // Result arrives in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With storage permission already granted, the sound is set right away and the pending
        // state is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int soundType)
    {
        // The checks run in order: mounted storage, then a playlist, then a valid item, then a
        // track that is not live. A ringtone additionally needs a phone radio. Each failure shows
        // its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.playerType.isLive()) {
                        String msg =
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(Audio613038.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type.
                            setSoundIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.AUDIO_ITEM", item);
                            setSoundIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSoundIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setSoundIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex)
    {
        // The pending code and index outlive the trip to the system settings screen and are read
        // again in onActivityResult().
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen that lets this package write settings. Its
                        // result returns with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranelix.LaguSelenaGomezMP3Offline"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Canceled.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Canceled.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showRationaleDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private boolean isDifferentFromLast(String html)
    {
        // Returns true only for a non-null value that differs from lastHtml. For example, with
        // lastHtml null, "x" gives true, and null always gives false.
        if ((html != null) && !html.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // A request that was interrupted gives an empty grantResults array, which is
                // treated like a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared whatever the result, so a later permission flow starts
        // fresh.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The permission is read again on return, because resultCode from the settings screen
            // is not used. Granted, the flow continues into the storage-permission step with the
            // stored code and index.
            if (canWriteSettings()) {
                // Retry now that the app may set the sound.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example, title T, album A
     * and year Y give "T (A, Y)", and artist R with year Y gives "T (R, Y)". A shareable item adds
     * its uri.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            text = item.title;

            if (hasAlbum || hasArtist || hasYear) {
                text += " (";

                if (hasAlbum) {
                    text += album;

                    if (hasArtist) {
                        text += ", " + artist;
                    }

                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;

                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            if (item.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * clickListener is handed to the builder twice. cancelListener runs when the dialog is
     * cancelled.
     */
    private void showRationaleDialog(String rationale,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Create dialog with the listeners attached and show it.
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Shows the track info dialog for the given item and stream metadata. */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing the task and the pending item first means that cancelling dialog 3 no longer
        // acts on this fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The UI work is posted through handler, created with the activity on its main thread,
            // so the dialog calls run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata is compared by reference with the shared empty instance. Only real
                    // metadata adds the subtitle after a blank line and fills the listener and
                    // bitrate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSubtitle().length() > 0 ?
                            item.title + eol + eol +
                            metadata.getSubtitle() : item.title;
                        String onlineStatus = getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + eol +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty from this path, so onPrepareDialog()
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 shows the fields set above, which its onPrepareDialog() reads.
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position. -1 marks a menu item that does not come from
        // this context menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Showing dialog 3 starts the fetch in onPrepareDialog(), which reads
                    // pendingTrackInfoItem.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId) {
            // Set as ringtone.
            case 1 : {
                if (ringtoneAllowed) {
                    // Without permission to write system settings, the user is sent to the system
                    // settings screen first. With it, the flow goes straight to the
                    // storage-permission step.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            }

            case 2 : {
                // Set as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            }

            case 3 : {
                // Set as alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // Share this track.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            String message = nowPlayingText.length() == 0 ?
                                getString(R.string.listening_to,
                                    ActivityTitles.get(this, activityIndex)) :
                                nowPlayingText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio613038.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio613038.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11 : {
                // Cache this track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLive()) {
                        // Play is delayed until the file has been cached.
                        int requestId = IdUtil.next();

                        String title = audioItem.title;
                        // The play intent carries everything the service needs to start this track
                        // after the download finishes: track index, playlist id, manager prefix,
                        // optional title, and a pending intent that reloads the playlist file.
                        Intent playIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio613038_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio613038_PlaylistManager.createLoadIntent(this,
                            "Audio613038_playlist.json");
                        playIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdUtil.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestId,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // The download goes through the bound cache service when possible.
                            // Otherwise a DOWNLOAD intent starts the service with the auto-play
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12 : {
                // Cache this track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            // Same as the unbound path above, but with auto-play off, so the track
                            // is only cached.
                            Intent downloadIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13 : {
                // Stop loading this track.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cacheMap.getItemState(uri);
                            // Cancelling is sent only for an entry that is still QUEUED or
                            // DOWNLOADING. The FileDownloader intent carries the uri, the current
                            // time and the active cache file name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14 :
            case 15 : {
                // Play this track.
                playTrack(trackIndex);
                trackEvent = true;
                break;
            }
            case 16 : {
                // Pause this track.
                if (audioService != null && playlist != null) {
                    // The menu was built earlier, so the check is repeated: pause and stop act
                    // only while the service still plays this playlist at this track.
                    boolean isThisPlayListTrack =
                        playlist.matches(audioService.getPlaylist()) &&
                            playlist.isTrackAt(trackIndex);
                    if (isThisPlayListTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent =
                            new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case 17 : {
                // Stop this track.
                if (audioService != null && playlist != null) {
                    boolean isThisPlayListTrack =
                        playlist.matches(audioService.getPlaylist()) &&
                            playlist.isTrackAt(trackIndex);
                    if (isThisPlayListTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent =
                            new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case 18 : {
                // Reset this track.
                if (audioService != null && playlist != null) {
                    // For the service's current track the service seeks back to 0 as well. The
                    // cached item's size is set to 0 in both cases, and the list is redrawn.
                    boolean thisTrackAlreadyPlaying = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isTrackAt(trackIndex);

                    boolean update = false;
                    if (thisTrackAlreadyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                            update = true;
                        }
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19 : {
                // Delete cached file for this track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The bound cache service deletes the item directly. Without it, a
                            // DELETE intent starts the service to do the same.
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default : {
                return super.onContextItemSelected(item);
            }
        }

        // Only the play and cache-then-play groups set trackEvent.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled, so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The service reference is cleared only here; onStop() keeps it.
        audioService = null;
        super.onDestroy();
    }

    /** Dialog 2 shows track info; dialog 3 shows progress while the info is fetched. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2 : {
                // For managed dialogs onCreateDialog() runs once per id, and onPrepareDialog()
                // fills in the content on each show. trackInfoView keeps the inflated layout for
                // that purpose.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3 : {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3. The next showDialog(3)
                // therefore creates it again, and its prepare step starts a new fetch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default : {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                // Each section below shows its heading, divider and text only when its string is
                // non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text has been laid
                            // out and the scroll view knows its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // For a live track, metadata is fetched unless its uri equals lastHtml. In that
                // case the dialog opens at once with empty metadata.
                if (pendingItem.playerType.isLive()) {
                    if (isDifferentFromLast(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        MetadataCallback callback =
                            new MetadataCallback(this, pendingItem);
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfoDialog(pendingItem, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = pendingItem;
                TrackInfoCallback callback =
                    new TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetTrackInfoTask loadTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = loadTask;
                    try {
                        String uri = pendingItem.uri;
                        String folder = playlist.folder;
                        // The asset path is the folder and uri joined by "/". For example, folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and an empty folder gives
                        // "a.mp3".
                        String fileName = folder != null && !"".equals(folder) ?
                            folder + "/" + uri : uri;
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // progress dialog is removed through a posted call.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any item that is neither live nor an asset has its track info read from its uri
                // by RemoteTrackInfoTask.
                RemoteTrackInfoTask loadTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = loadTask;
                loadTask.execute(new String[]{pendingItem.uri});
                return;
            }

            // With nothing pending, the progress dialog is removed in a posted call, after the
            // current showDialog() has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio613038_PlaylistManager.class);
        // The manager receives a playlist shell with the same key, modes and owner class as
        // onCreate() uses. It fills the tracks from the resource array ids passed below and
        // answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio613038/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio613038_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio613038_track_files);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio613038_track_titles);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio613038_track_descriptions);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio613038_track_types);
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.FILENAME",
            "Audio613038_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist().
        serviceIntent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Show the refresh action as in progress, or remember to once the menu exists.
        showRefreshAction();
    }

    private void hideRefreshAction()
    {
        // Collapsing the item's action view ends the refresh display. refreshSpinning is cleared
        // even when there is no menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void showRefreshAction()
    {
        // With the menu item present its action view is expanded at once. Otherwise
        // refreshSpinning records the request for onCreateOptionsMenu().
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The request code that startActivityForResult() uses for the write-settings screen, kept
     * apart from codes 1 to 3 used by the storage permission requests.
     */
    final static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
}

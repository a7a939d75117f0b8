/*
 * Plays one playlist at a time. onStartCommand() turns each action into play(), a pause, a resume
 * or stop(). play() picks the source, a cached copy first, then an asset, else a stream, and
 * prepares a fresh MediaPlayer whose prepared, completion and error callbacks carry playback on.
 * Every state change goes through setState(), which mirrors it on the playlist and holds the
 * foreground notification while playing. The static instance lets the playlist manager hand in
 * playlists, posted to the main thread.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset from the playlist's folder, the
 * cached copy of a track, or an http address, streamed. Clients bind to it and send it the
 * actions START, PLAY, PAUSE, STOP, PREV and NEXT; every change of state is broadcast locally.
 * At the end of a track it moves on by the playlist's shuffle and repeat modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** The created instance, for the playlist manager's static calls; null when there is none. */
    private static AudioService instance;

    /** The track played by START when auto start is on. */
    int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while the current track comes from its http address, not from the cache or the
     * assets.
     */
    private boolean streaming;
    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track index. */
    private String pendingPlaylistId;
    /**
     * -1 when no PLAY waits; only pendingPlaylistId marks a PLAY as waiting.
     */
    private int pendingIndex = -1;

    /**
     * Called on the manager's worker thread with a playlist it loaded from its file. The running
     * service takes it when it has no playlist, holds a matching one, or waits for it to play a
     * track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, so the service's fields are only touched on the thread its
        // other callbacks use.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null) {
                    return;
                }
                // A waiting PLAY comes first. The loaded list replaces any playlist held, and
                // play() skips an index the list does not have.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.adopt(loaded);
                    service.play(service.pendingIndex);
                } else if (service.playlist == null || loaded.matches(service.playlist)) {
                    service.adopt(loaded);
                }
            }
        });
    }

    /**
     * Called on the manager's worker thread with the playlist that expansion replaces. A stopped
     * service lets a matching one go, so it is not played in its old form; the screen hands over
     * the expanded playlist.
     */
    static void onPlaylistExpanded(final Playlist replaced) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A service that is preparing, playing or paused keeps its playlist.
                if (service != null && service.isStopped() && replaced.matches(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    /** The current track keeps its place in the new list, so next and previous go on from it. */
    private void adopt(Playlist loaded) {
        // The search runs only when there is a current track. If that track is not in the new
        // list, the list keeps its own index and state.
        for (int i = 0; currentItem != null && i < loaded.size(); i++) {
            if (AudioItem.isSame(loaded.getItem(i), currentItem)) {
                loaded.setCurrentIndex(i);
                loaded.playbackState = state;
                break;
            }
        }
        playlist = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only this instance clears the field, so a newer instance created in the meantime stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through every branch to the return.
        String action = intent != null ? intent.getAction() : null;
        if ("com.dranelix.LaguSelenaGomezMP3Offline.audio.action.START".equals(action)) {
            if (autoStart) {
                play(startIndex);
            }
        } else if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_ID");
            PendingIntent loadIntent =
                intent.getParcelableExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_LOAD_INTENT");
            // Example: the service holds playlist "a", and PLAY asks for track 2 of "b" with a
            // load intent. The request is parked and the load started, rather than playing track 2
            // of "a".
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold: it is loaded, and
                // onPlaylistLoaded() plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load will not run, so nothing is left waiting and this PLAY is dropped.
                    pendingPlaylistId = null;
                }
            } else if (isPaused() && playlist != null &&
                (index < 0 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
                // The paused track itself resumes. Its index is checked by item, as the screen
                // moves the playlist's cursor to the tapped track before it sends PLAY.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Example: paused on track 3, PLAY with index 5 starts track 5 from the beginning.
                // While stopped, PLAY with index -1 plays startIndex.
                play(index >= 0 ? index : startIndex);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a track still preparing ignores PAUSE.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Only when the playlist reports a move is its new current index played; otherwise
            // nothing changes.
            if (playlist != null && playlist.playPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // A service killed by the system is not recreated by it, and playback starts again only on
        // a new command.
        return START_NOT_STICKY;
    }

    /**
     * Opens the track at index and prepares it; it starts once prepared. A track that cannot be
     * opened leaves the service stopped and broadcasts ERROR.
     */
    private void play(int index) {
        // An invalid index, or no playlist at all, leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time, so the old one is released before a new one is
        // made.
        releasePlayer();
        // The cursor and currentItem are set before the broadcasts, so listeners that read the
        // service or the playlist see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String uri = currentItem.uri;
        // The map AudioCacheService holds under this file name. It is null while none is
        // registered, and then no cached copy is used.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        streaming = false;
        try {
            // The file itself is checked too, since a file deleted from external storage would
            // leave its entry still marked as saved.
            if (cache != null && cache.isItemSaved(uri) && new File(cache.getItemPath(uri)).exists()) {
                player.setDataSource(cache.getItemPath(uri));
            } else if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder; for example, folder "songs"
                // and uri "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, whether or not setDataSource succeeded.
                    fd.close();
                }
            } else {
                player.setDataSource(uri);
                streaming = true;
            }
            // Set before prepareAsync(), whose onPrepared() comes later on the main thread and
            // moves the state to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Failures of openFd and setDataSource end here, and stop() releases the half-set
            // player.
            fail();
        }
    }

    /** Stops and tells the listeners that the current track cannot be played. */
    private void fail() {
        // Stops first, so listeners get the Stopped state before the ERROR that follows.
        stop();
        broadcast(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.ERROR")
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ERROR_MESSAGE",
                getString(R.string.error_cannot_play, getTrackTitle())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; while clients stay bound, it keeps running.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With COMPLETED, the playlist's repeat and shuffle modes decide whether another track
        // follows.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion() is not called as well.
        return true;
    }

    /**
     * Records the state on the playlist, for its rows, broadcasts it, and keeps the ongoing
     * notification from the start of playing until stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.STATE_CHANGED")
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.STATE", newState.name())
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYER_TYPE",
                currentItem != null ? currentItem.playerType.ordinal() : 0));
        // Each Playing state calls startForeground() again, which refreshes the notification with
        // the current title. Paused and Preparing leave the notification as it is, and Stopped
        // removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Low importance keeps the notification silent, and tapping it opens Audio613038.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(getTrackTitle())
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Audio613038.class), 0))
            .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With auto start on, START plays the track at startIndex. */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    String getPlayAction() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PREV";
    }

    String getNextAction() {
        return "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.NEXT";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's length in milliseconds, or -1 while none is prepared (MediaPlayer itself gives
     * -1 for a live stream).
     */
    int getDuration() {
        // The player is non-null in the Playing and Paused states, which guards the call;
        // Preparing still gives -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    PlaybackState getState() {
        return state;
    }

    /** The title of the current track, or its uri when it has none. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title also falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // False once stopped, even though the flag keeps the last track's value.
        return streaming && !isStopped();
    }

    /** Moves the playing or paused track to position and broadcasts POSITION_CHANGED. */
    void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent("com.dranelix.LaguSelenaGomezMP3Offline.broadcast.POSITION_CHANGED")
                .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.SEEK_POSITION", position));
        }
    }
}

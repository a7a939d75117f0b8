package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: compiles only; issue 3 writes the player. */
public class AudioService extends Service {
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    int startIndex;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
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
        return null;
    }

    int getDuration() {
        return -1;
    }

    int getPosition() {
        return -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    PlaybackState getState() {
        return state;
    }

    String getTrackTitle() {
        return "";
    }

    boolean hasTrack() {
        return false;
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
        return false;
    }

    void seekTo(int position) {
    }
}

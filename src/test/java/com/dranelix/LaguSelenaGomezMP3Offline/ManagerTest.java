/*
 * Drives the playlist manager with start intents and checks what it broadcasts and what it leaves
 * as the current playlist. Every start goes through host.run(), so the manager's work and
 * broadcasts are finished before the assertions. The receiver turns each broadcast into a short
 * "ACTION STATUS" string, so a whole sequence is compared in one assertion. The tests cover
 * expanding the track resources and saving, loading back, and the ways a load, expand or save
 * fails.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * Shared start of the manager's action and broadcast names; send() appends "action." and the
     * receiver strips "broadcast.".
     */
    private static final String PREFIX = "com.dranelix.LaguSelenaGomezMP3Offline.Audio613038.PlaylistManager.";
    /**
     * File in the app's private storage, written both by the manager's save and by write().
     */
    private static final String FILE = "Audio613038_playlist.json";

    private Host host;
    /** Each broadcast as "ACTION STATUS", the status being the STATUS extra or empty. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // A new Host per test gives a new broadcast manager, so this receiver hears only this
        // test's broadcasts.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter matches only intents whose categories it all holds, so this lets broadcasts
        // carrying the default category through; ones with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio613038_PlaylistManager.EXTRA_STATUS);
                // Example: PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED STALE"; no status leaves a trailing space, as
                // in "PLAYLIST_SAVED ".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + " " + (status != null ? status : ""));
            }
        }, filter);
    }

    private void send(String action, Intent intent) {
        intent.setAction(PREFIX + "action." + action);
        // An explicit class gives the intent the component Host uses to find the service.
        intent.setClass(host.app, Audio613038_PlaylistManager.class);
        host.app.startService(intent);
        host.run();
    }

    private void load(long maxAge) {
        // The max age is in milliseconds; the tests use 86400000, one day, or 0.
        send("LOAD", new Intent().putExtra(Audio613038_PlaylistManager.EXTRA_FILENAME, FILE)
            .putExtra(Audio613038_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    private void expandAndSave() {
        Playlist.Builder skeleton = new Playlist.Builder(host.app);
        // Only the key is set; the expand fills the items from the four resource arrays named in
        // the start.
        skeleton.key = "Audio613038/playlist_0";
        // The expand works on the manager's current playlist, so it has to be set before the
        // start.
        Audio613038_PlaylistManager.setCurrentPlaylist(skeleton.build());
        send("EXPAND", new Intent()
            .putExtra(Audio613038_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio613038_track_files)
            .putExtra(Audio613038_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio613038_track_titles)
            .putExtra(Audio613038_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio613038_track_descriptions)
            .putExtra(Audio613038_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio613038_track_types)
            .putExtra(Audio613038_PlaylistManager.EXTRA_FILENAME, FILE)
            .putExtra(Audio613038_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void write(String text) throws Exception {
        // Replaces whatever the file held with text, in the same private file the manager loads.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandsTheM3uSavesAndLoadsTheSavedPlaylistBack() {
        expandAndSave();
        // Both broadcasts come from the single EXPAND start, because it asks to save after
        // expanding.
        assertEquals("[PLAYLIST_EXPANDED , PLAYLIST_SAVED ]", broadcasts.toString());
        Playlist expanded = Audio613038_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // The .m3u's entries stand in its place, titled by their #EXTINF lines.
        assertEquals("tone_c.wav", expanded.getUriAt(2));
        assertEquals("Tone D", expanded.getItem(3).title);
        assertEquals("Audio613038", expanded.folder);

        // Clearing the current playlist means the one checked next can only have come from the
        // file.
        Audio613038_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        // Index 2, since the first two broadcasts came from the expand and save.
        assertEquals("PLAYLIST_LOADED ", broadcasts.get(2));
        Playlist loaded = Audio613038_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio613038_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aMissingStaleUnreadableOrEmptyFileIsNotLoaded() throws Exception {
        // No file exists yet, giving NOT_FOUND.
        load(86400000L);
        // Saved two days ago, past the one-day max age, giving STALE.
        write("{\"savedAt\": " + (System.currentTimeMillis() - 2 * 86400000L)
            + ", \"key\": \"Audio613038/playlist_0\", \"items\": [{\"uri\": \"tone_a.wav\"}]}");
        load(86400000L);
        // A max age of 0 turns the age check off.
        load(0L);
        // JSON cut off inside the items array, giving ERROR_LOADING.
        write("{\"savedAt\": 1, \"items\": [");
        load(0L);
        // A file without tracks fails without an exception, and the manager is done loading.
        write("{\"savedAt\": 1, \"items\": []}");
        load(0L);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED , "
            + "PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString());
        // After the failed loads the manager reports it is no longer loading.
        assertFalse(Audio613038_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandingWithoutAPlaylistAndSavingWithoutANameAreErrors() {
        Audio613038_PlaylistManager.setCurrentPlaylist(null);
        // No current playlist to expand gives ERROR_EXPANDING.
        send("EXPAND", new Intent());
        // A save without a filename gives ERROR_SAVING.
        send("SAVE", new Intent());
        assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]", broadcasts.toString());
    }
}

/*
 * Robolectric tests of track caching through the Audio613038 screen. The screen uses
 * AudioCacheService, FileDownloader and AudioCacheSaver, and LoopbackServer serves a.mp3, while
 * b.mp3 is not served and answers 404. setUp clears static map registrations, mounts external
 * storage and writes a two-track playlist file before any screen starts. Each test starts the
 * screen, picks row-menu entries with select or Host.choose, and waits with await. It then checks
 * both the in-memory cache and the maps saved on disk.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 40960 bytes, filled with 7 in setUp; the cached file is compared with them byte for byte,
     * and their length is the expected progress maximum.
     */
    private static final byte[] BODY = new byte[40 * 1024];
    private Host host;
    private LoopbackServer server;
    private String trackA;
    private String trackB;
    private ActivityController<Audio613038> controller;
    private Audio613038 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Registers null under every map file name the tests use, so a map held statically by
        // AudioCacheService from an earlier test is not picked up.
        for (String name : new String[] {"audio_cache.dat", "Audio613038_cache.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Storage starts mounted, so the cache directory is usable; the refresh test later removes
        // and remounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(BODY, (byte)7);
        server = new LoopbackServer();
        server.serve("/a.mp3", 200, "audio/mpeg", BODY);
        trackA = server.url("/a.mp3");
        trackB = server.url("/b.mp3");
        host = new Host();
        cache = host.service(AudioCacheService.class, null);
        // Track A is row 0 and track B is row 1, which are the indices that select and the play
        // intent's TRACK_INDEX refer to.
        String playlist = "{\"savedAt\":" + System.currentTimeMillis() + ",\"key\":\"Audio613038/playlist_0\","
            + "\"ownerClass\":\"com.dranelix.LaguSelenaGomezMP3Offline.Audio613038\",\"folder\":\"Audio613038\","
            + "\"items\":[{\"uri\":\"" + trackA + "\",\"title\":\"A\",\"playerType\":0},"
            + "{\"uri\":\"" + trackB + "\",\"title\":\"B\",\"playerType\":0}]}";
        // Written to the app's files directory before any test calls start(), so the screen finds
        // the playlist as it loads.
        Files.write(host.app.getFileStreamPath("Audio613038_playlist.json").toPath(), playlist.getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * setup() takes the activity through create, start and resume, and host.run then processes
     * what those steps queued.
     */
    private void start() {
        controller = Robolectric.buildActivity(Audio613038.class).setup();
        activity = controller.get();
        host.run();
    }

    /** Chooses the entry labelled label in the track's row menu, which must offer it. */
    private void select(int label, int track) {
        assertTrue(Host.choose(activity, track, label));
    }

    /** Idles the main looper, with short sleeps for other threads, until the condition holds (at most 10 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked before each idle, so a condition that never holds fails with
        // "timed out" rather than looping forever.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idleMain();
        }
    }

    /** Hands the recorded download to the downloader without waiting for it, so the test can act while it runs. */
    private void startDownloadInBackground() {
        // Robolectric only records started services, so the test takes the recorded intent, checks
        // that it targets FileDownloader, and starts the download itself.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        host.service(FileDownloader.class, download).onStartCommand(download, 0, 100);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Loads the map from its file on disk rather than the one in memory, so asserts see what was
     * actually saved.
     */
    private CacheItem saved(String filename, String uri) throws Exception {
        return AudioCacheMap.load(host.app.getFileStreamPath(filename)).getItem(uri);
    }

    /**
     * Saves a one-entry map whose track is pinned and DOWNLOADED, standing for a cache left by an
     * earlier run.
     */
    private static void write(File file, String uri, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(uri, fileName);
        map.setItemPinned(uri, true);
        map.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        map.save(file);
    }

    @Test
    public void startSwitchesToAudioCacheAndMergesThenDeletesTheScreensOwnFile() throws Exception {
        // audio_cache.dat holds A and the screen's own file holds B; after start, the screen's
        // file is merged in and then deleted.
        write(host.app.getFileStreamPath("audio_cache.dat"), trackA, "a.mp3");
        final File own = host.app.getFileStreamPath("Audio613038_cache.dat");
        write(own, trackB, "b.mp3");
        // The refresh task may see the loaded map; the pinned file is there, so it stays pinned.
        new File(cache.getCacheDirectory()).mkdirs();
        Files.write(new File(cache.getCacheDirectory(), "a.mp3").toPath(), BODY);
        start();
        await(() -> !own.exists());
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.getItem(trackA).pinned);
        assertEquals("b.mp3", cache.getItemFileName(trackB));
        // Once the screen's own file is gone, the service reports it as not found.
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio613038_cache.dat"));
    }

    @Test
    public void cacheATrackPinsItAndSavesTheMapWhenTheLastDownloadEnds() throws Exception {
        start();
        select(R.string.audio_context_menu_cache, 0);
        // host.run inside the condition keeps the started services running until the download
        // ends; the extra run afterwards lets the map save complete.
        await(() -> { host.run(); return cache.getItem(trackA).state == CacheItem.CacheState.DOWNLOADED; });
        host.run();
        assertTrue(cache.getItem(trackA).pinned);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getItemPath(trackA)).toPath()));
        // No notification is left once the last download has ended.
        assertNull(downloadNotification());
        CacheItem saved = saved("audio_cache.dat", trackA);
        assertTrue(saved.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
    }

    @Test
    public void cacheThenPlaySendsThePlayIntentWhenTheDownloadEndsOrTheTrackIsCached() throws Exception {
        start();
        select(R.string.audio_context_menu_cache_and_play, 0);
        // The download runs in the background, and the play intent is the next service started
        // after it ends.
        startDownloadInBackground();
        await(() -> shadowOf(host.app).peekNextStartedService() != null);
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", -1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(trackA).state);
        host.run();
        // A cached track downloads nothing and plays at once.
        select(R.string.audio_context_menu_cache_and_play, 0);
        play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dranelix.LaguSelenaGomezMP3Offline.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", -1));
    }

    @Test
    public void stopLoadingCancelsADownloadUnderWayAfterItsProgressShowed() throws Exception {
        // Served slowly, so the download is still under way when Stop loading is chosen.
        server.serveSlowly("/a.mp3", 200, "audio/mpeg", BODY, 50);
        start();
        select(R.string.audio_context_menu_cache, 0);
        startDownloadInBackground();
        // Waiting for progress above 0 makes the cancel land mid-download, not before the transfer
        // begins.
        await(() -> downloadNotification() != null
            && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(BODY.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        select(R.string.audio_context_menu_stop_loading, 0);
        host.run();
        await(() -> cache.getItem(trackA).state == CacheItem.CacheState.CANCELLED);
        // A cancelled track no longer offers Stop loading.
        assertFalse(Host.rowMenu(activity, 0).contains("Stop loading"));
        String path = cache.getItemPath(trackA);
        assertFalse(new File(path).exists());
        // Neither the finished path nor its ".part" file is left after cancelling.
        assertFalse(new File(path + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void resetZeroesTheSizeAndDeleteRemovesTheFileThenDestroySavesTheMap() throws Exception {
        start();
        // Reset and delete are offered only for a track the cache holds.
        assertFalse(Host.choose(activity, 0, R.string.audio_context_menu_reset));
        assertFalse(Host.choose(activity, 0, R.string.audio_context_menu_delete_cached));
        select(R.string.audio_context_menu_cache, 0);
        host.run();
        final File file = new File(cache.getItemPath(trackA));
        assertTrue(file.exists());
        // A size of 5000 makes the reset visible as a size of 0.
        cache.setItemSize(trackA, 5000);
        select(R.string.audio_context_menu_reset, 0);
        assertEquals(0, cache.getItem(trackA).size);
        select(R.string.audio_context_menu_delete_cached, 0);
        await(() -> cache.getItem(trackA).state == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(trackA).pinned);
        assertFalse(Host.rowMenu(activity, 0).contains("Delete cached file"));
        // onDestroy is called directly, and host.run lets the save it starts finish before the
        // file is read.
        cache.onDestroy();
        host.run();
        CacheItem saved = saved("audio_cache.dat", trackA);
        assertFalse(saved.pinned);
        assertEquals(CacheItem.CacheState.READY, saved.state);
    }

    @Test
    public void aDeleteThatEndsWhileTheMapIsSavingIsSavedOnDestroy() throws Exception {
        start();
        select(R.string.audio_context_menu_cache, 0);
        startDownloadInBackground();
        // The download's end starts a save of the map; the saver has not run yet.
        await(() -> cache.getItem(trackA).state == CacheItem.CacheState.DOWNLOADED);
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        final File file = new File(cache.getItemPath(trackA));
        select(R.string.audio_context_menu_delete_cached, 0);
        // Waits for the file to vanish without idling the main looper, so the main thread has not
        // yet processed the delete when the saver runs.
        for (long end = System.currentTimeMillis() + 10000; file.exists(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The saver writes the map before the main thread hears of the delete, then reports SAVED.
        saver.onHandleIntent(save);
        Host.idleMain();
        // The disk still says DOWNLOADED while memory says READY; only the save on destroy brings
        // the file in line.
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved("audio_cache.dat", trackA).state);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(trackA).state);
        cache.onDestroy();
        host.run();
        CacheItem saved = saved("audio_cache.dat", trackA);
        assertFalse(saved.pinned);
        assertEquals(CacheItem.CacheState.READY, saved.state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        // The download is queued for other.dat before the screen starts; the screen then switches
        // the current cache to audio_cache.dat.
        cache.switchCache("other.dat", false);
        NetworkUtil.appContext = host.app;
        assertTrue(cache.downloadDefault(trackA));
        start();
        assertEquals("audio_cache.dat", cache.currentFile);
        // The finished download is still recorded in other.dat's map and file, and the current
        // cache gets no entry for it.
        await(() -> { host.run(); return host.app.getFileStreamPath("other.dat").exists()
            && saved("other.dat", trackA).pinned; });
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getMap("other.dat").getItemState(trackA));
        assertTrue(new File(AudioCacheService.getMap("other.dat").getItemPath(trackA)).exists());
        assertFalse(cache.hasItem(trackA));
        assertNull(downloadNotification());
    }

    @Test
    public void refreshTaskPinsDownloadedFilesThatExistAndUnpinsMissingOnes() throws Exception {
        start();
        select(R.string.audio_context_menu_cache, 0);
        host.run();
        File file = new File(cache.getItemPath(trackA));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        restart();
        await(() -> !cache.getItem(trackA).pinned);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restart();
        await(() -> cache.getItem(trackA).pinned);
        assertTrue(file.delete());
        restart();
        await(() -> !cache.getItem(trackA).pinned);
        restart();
        await(() -> cache.getItem(trackA).state == CacheItem.CacheState.NONE);
    }

    private void restart() {
        // Drives the activity through pause, stop, restart and resume, then lets host.run process
        // the queued work.
        controller.pause().stop().restart().resume();
        host.run();
    }

    @Test
    public void anErrorReplyAnHtmlReplyAndNoNetworkCacheNothing() throws Exception {
        // A 200 reply with an html content type is rejected just like B's 404, because only audio
        // is cached.
        server.serve("/a.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        start();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dranelix.LaguSelenaGomezMP3Offline.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILE"));
            }
        }, filter);
        // B is chosen first, so its 404 message is the first error in the list.
        select(R.string.audio_context_menu_cache, 1);
        host.run();
        select(R.string.audio_context_menu_cache, 0);
        host.run();
        await(() -> errors.size() >= 2);
        host.run();
        assertEquals(Arrays.asList("The server answered 404", "Not an audio file: text/html"), errors);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(trackA).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(trackB).state);
        // Neither failure leaves a file in the cache directory, not even a partial one.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertNull(downloadNotification());

        ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, choosing Cache starts no service, A keeps its ERROR state and no
        // notification appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(R.string.audio_context_menu_cache, 0);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(trackA).state);
        assertNull(downloadNotification());
    }
}

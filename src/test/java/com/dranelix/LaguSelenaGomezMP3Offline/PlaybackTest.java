/*
 * Exercises the player screen end to end. Each test opens Audio613038 through start() and taps
 * rows, buttons and menus as a user would. After every action Host delivers the service starts,
 * and the test checks the screen's views against the AudioService instance Host holds. Playback
 * time follows the main looper's clock: idle() advances it, and each track ends after
 * Host.TRACK_MILLIS. The tests cover play, pause, seek, skip, the shuffle and repeat modes across
 * a new screen, share, scrolling to the current track, the row menu, loading a playlist the
 * service lacks and a track that cannot be played.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio613038> controller;
    private Audio613038 screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the screen binds the
        // services Host created; run() then delivers the starts it made.
        controller = Robolectric.buildActivity(Audio613038.class).setup();
        host.run();
        screen = controller.get();
        // Null suffices because Host built the AudioService in its constructor, so this returns
        // that instance.
        service = host.service(AudioService.class, null);
    }

    private View row(int position) {
        return Host.row(screen, position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Calls the screen's handler with the toolbar's item, as a tap on that menu entry would.
        screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    private void context(int label, int index) {
        // Fails the test when the row's menu does not offer label.
        assertTrue(Host.choose(screen, index, label));
        host.run();
    }

    private static void idle(long millis) {
        // Unlike Host.idleMain, this moves the main looper's clock forward by millis and runs what
        // falls due, so playback advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int index() {
        // -1 when the service's playlist has no current track.
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysIt() {
        start();
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Playing", ((TextView)row(1).findViewById(R.id.item_state)).getText().toString());
        assertEquals("Tone B", text(R.id.track_title));
        // 0:10 is TRACK_MILLIS, 10000 ms, shown as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        idle(3000);
        // After 3000 ms on the clock the position reads 0:03.
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        start();
        tapRow(0);
        idle(2000);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the time blinks every 500 ms: hidden after the first 500, shown again after
        // the next.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resumed from the pause point, at least 2000 ms into the track.
        assertTrue(service.getPosition() >= 2000);
        idle(1500);
        // Once playing, the time stays shown past a blink period.
        assertTrue(shown(R.id.time_current));
        // Another row tapped while paused plays that row from its start.
        tap(R.id.pause);
        tapRow(2);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(service.getPosition() < 2000);
    }

    @Test
    public void nextPreviousAndStopMoveTheServiceOrOnlyTheCursor() {
        start();
        tapRow(0);
        tap(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(1, index());
        // From index 1 the first prev goes to 0 and the second wraps to 3, the last of four
        // tracks.
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(3, index());
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shown(R.id.play));

        Playlist.Builder other = new Playlist.Builder(screen);
        other.key = "Other/playlist_0";
        other.items.add(new AudioItem("tone_a.wav", "Other", null, PlayerType.STREAM));
        // The service now holds a playlist other than the screen's.
        service.setPlaylist(other.build());
        tap(R.id.next);
        // With the service on another playlist, next moves only the screen's playlist cursor, to
        // 0; the service's playlist has no current track and stays stopped.
        assertEquals(0, Audio613038_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        assertEquals(-1, index());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheBarSeeks() {
        start();
        tapRow(0);
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag reports; 6000 ms into the 10000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.run();
        assertEquals(6000, service.getPosition());
        assertEquals(6000, bar.getProgress());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndHonouredAtTheEnd() {
        start();
        ImageView shuffle = (ImageView)screen.findViewById(R.id.indicator_shuffle);
        // The shuffle indicator's filter while off, compared against after each change.
        Object off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());

        // Closing and reopening the screen over the same Host shows the chosen modes carry over.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(off, ((ImageView)screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        tapRow(3);
        // Repeating one track, the end of track 3 at 10000 ms starts track 3 again; the extra 500
        // ms passes that end.
        idle(Host.TRACK_MILLIS + 500);
        assertEquals(3, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackEndMovesOnByTheModes() {
        start();
        tap(R.id.indicator_shuffle);
        // The order shuffle plays, as playlist indexes used here as row positions.
        List<Integer> order = service.getPlaylist().shuffledItems;
        // Starting at the order's first entry lets each track end move to the next entry.
        tapRow(order.get(0));
        for (int i = 1; i < 4; i++) {
            idle(Host.TRACK_MILLIS);
            assertEquals(order.get(i).intValue(), index());
            assertTrue(service.isPlaying());
        }
        // Repeat off stops after the last track of the order.
        idle(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertEquals(order.get(3).intValue(), index());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        // Sequential with repeat all, the end of track 3, the last, wraps to 0.
        tapRow(3);
        idle(Host.TRACK_MILLIS);
        assertEquals(0, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentItemElseTheTitle() {
        start();
        menu(R.id.share);
        // Nothing has played, so the text names the playlist's title.
        assertEquals("Listening to Tracks", shared());
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Tone C", shared());
        menu(R.id.stop);
        menu(R.id.share);
        // After stop the text starts with the current item's title and may carry more.
        assertTrue(shared().startsWith("Listening to Tone C"));
    }

    private String shared() {
        // getNextStartedActivity consumes the recorded start, so each call reads the intent of its
        // own share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void goToCurrentTrackScrollsToItElseShowsItsToast() {
        start();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(3);
        ShadowToast.reset();
        // A list one pixel high shows only its first row.
        LinearLayoutManager layout = (LinearLayoutManager)Host.layOut(screen, 1).getLayoutManager();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // Laid out before the window's own pass, on a list one pixel high.
        screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu()
            .findItem(R.id.goto_current_track));
        Host.layOut(screen, 1);
        // The layout pass after the selection applies the scroll, putting row 3 first.
        assertEquals(3, layout.findFirstVisibleItemPosition());
        // The toast queue was reset above, so null means this selection showed no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsPlayPauseAndStopActions() {
        start();
        // Before anything plays, the row menu offers no Pause.
        assertFalse(Host.rowMenu(screen, 1).contains("Pause"));
        context(R.string.audio_context_menu_play, 1);
        assertTrue(service.isPlaying());
        // Pause and stop are offered on the service's current track alone.
        List<String> other = Host.rowMenu(screen, 0);
        assertFalse(other.contains("Pause") || other.contains("Stop"));
        idle(1000);
        context(R.string.audio_context_menu_pause, 1);
        assertTrue(service.isPaused());
        context(R.string.audio_context_menu_play, 1);
        assertTrue(service.isPlaying());
        // Play on the paused row resumes from the pause point, past 1000 ms.
        assertTrue(service.getPosition() >= 1000);
        context(R.string.audio_context_menu_stop, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlays() {
        start();
        String id = service.getPlaylist().id;
        // Clearing the playlist makes the play below name one the service lacks.
        service.setPlaylist(null);
        // As the cache service sends it once a track of context group 11 is downloaded.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TRACK_INDEX", 2)
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_ID", id)
            .putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio613038_PlaylistManager.createLoadIntent(host.app, "Audio613038_playlist.json"), 0));
        host.app.startService(play);
        // Host delivers the play and the manager's load it leads to, until the playlist is back
        // and index 2 plays.
        host.run();
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void aMissingTrackShowsTheErrorAndPlaysNothing() throws Exception {
        LoopbackServer server = new LoopbackServer();
        // A saved playlist of two items: a local file that does not exist and a URL on the
        // loopback server.
        String json = "{\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"saved\","
            + "\"key\":\"Audio613038/playlist_0\",\"ownerClass\":\"" + Audio613038.class.getName() + "\","
            + "\"folder\":\"Audio613038\",\"items\":[{\"uri\":\"gone.wav\",\"title\":\"Gone\",\"playerType\":0},"
            + "{\"uri\":\"" + server.url("/stream.mp3") + "\",\"title\":\"Stream\",\"playerType\":0}]}";
        // Written before start() so the screen works from this playlist rather than the track
        // resources.
        FileOutputStream out = host.app.openFileOutput("Audio613038_playlist.json", 0);
        out.write(json.getBytes("UTF-8"));
        out.close();
        start();
        tapRow(0);
        assertEquals("Cannot play Gone", text(R.id.track_title));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shown(R.id.play));
        tapRow(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // Stops the server once playback of its URL has been checked.
        server.close();
    }
}

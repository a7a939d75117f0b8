/*
 * Drives the Audio613038 activity under Robolectric and checks its playlist screen. The first
 * start expands the built-in list into four rows and saves it as Audio613038_playlist.json, and a
 * later start reads that file back instead. The toolbar's refresh item shows progress until the
 * playlist manager answers. Each test gets a fresh Host in setUp, and start() calls host.run() so
 * that queued work is finished before anything is asserted.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Kept so that a test can take the same activity through pause, stop and destroy before
     * starting a second one.
     */
    private ActivityController<Audio613038> controller;

    private Audio613038 start() {
        // setup() brings the activity to the resumed state. host.run() then finishes what that
        // queued, so the list is filled before the caller looks at it.
        controller = Robolectric.buildActivity(Audio613038.class).setup();
        host.run();
        return controller.get();
    }

    /**
     * Reads the item_title text of the row view that Host.row gives for this adapter position.
     */
    private static String rowTitle(Audio613038 activity, int position) {
        return ((TextView)Host.row(activity, position).findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void startsAndListsTheTracksWithTheM3uExpandedInPlace() {
        Audio613038 activity = start();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // A count of 4 with Tone A, C and D at positions 0, 2 and 3 shows that the list was
        // expanded in place; position 1 is not checked.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(activity, 0));
        assertEquals("Tone C", rowTitle(activity, 2));
        assertEquals("Tone D", rowTitle(activity, 3));
        // Nothing has been played yet, so the now-playing title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track),
            ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio613038_playlist.json").exists());
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylistInsteadOfExpanding() throws Exception {
        Audio613038 first = start();
        controller.pause().stop().destroy();
        // Runs the work that teardown queued before the saved file is edited, so nothing rewrites
        // the file afterwards.
        host.run();
        File saved = first.getFileStreamPath("Audio613038_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Renames the first track only in the file. If the second start expanded the list again,
        // row 0 would read "Tone A" instead of "Saved tone".
        Files.write(saved.toPath(), json.replace("Tone A", "Saved tone").getBytes("UTF-8"));

        Audio613038 second = start();
        assertEquals("Saved tone", rowTitle(second, 0));
        assertEquals(4, ((RecyclerView)second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilTheManagerAnswers() {
        Audio613038 activity = start();
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Selecting refresh expands the item's action view as progress, and it stays expanded
        // until host.run() delivers the manager's answer.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());

        // The manager lost the playlist it was to expand: its error ends the progress too.
        activity.onOptionsItemSelected(refresh);
        Audio613038_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        // The failure is also recorded as the manager's status, which is read back through the
        // activity's context.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio613038_PlaylistManager.getStatus(activity));
    }
}

/*
 * Exercises the row menu of Audio613038's tracks. It covers the track-info dialog for asset, http
 * and live tracks, where live-stream figures come from a status page on a LoopbackServer. It also
 * covers setting ringtone, notification and alarm sounds through the write-settings and storage
 * permission flow, which entries the menu offers, and sharing. Tests that need http tracks call
 * savePlaylist() before start(), so the activity loads that file instead of expanding its built-in
 * list. start() registers a local receiver that records the SET and ERROR actions, so a test can
 * read the outcome once host.run() has finished the queued service work.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The receiver's filter passes only these two actions, so any other broadcast never reaches
     * the list.
     */
    private static final String SET = "com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.ERROR";
    private Host host;
    private LoopbackServer server;
    /**
     * Actions are kept in arrival order and compared as exact lists, so both an extra ERROR and a
     * missing SET fail a test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new LoopbackServer();
        // Storage is reported mounted by default; one test unmounts it to reach the refusal for
        // missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A saved playlist: the asset tone_a.wav, an http track, a live stream and an http track whose
     * address has no file extension, on the loopback server.
     */
    private void savePlaylist() throws Exception {
        // Rows 0 to 3 are the indices the tests pass as track: 0 asset, 1 song.wav, 2 live
        // (playerType 1), 3 radio. The server serves none of these addresses until a test calls
        // serve for them.
        JSONArray items = new JSONArray().put(item("tone_a.wav", "Tone A", 0))
            .put(item(server.url("/song.wav"), "Song", 0)).put(item(server.url("/live"), "Live", 1))
            .put(item(server.url("/radio/play?id=7"), "Radio", 0));
        JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
            .put("key", "Audio613038/playlist_0").put("ownerClass", Audio613038.class.getName())
            .put("folder", "Audio613038").put("items", items);
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name in the app's files
        // folder, where start() reads it.
        try (FileOutputStream out = host.app.openFileOutput("Audio613038_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private static JSONObject item(String uri, String title, int type) throws Exception {
        // The description is the title plus " notes", which is why the http track's description is
        // checked as "Song notes".
        return new JSONObject().put("uri", uri).put("title", title).put("description", title + " notes")
            .put("playerType", type);
    }

    private Audio613038 start() {
        Audio613038 activity = Robolectric.buildActivity(Audio613038.class).setup().get();
        // The receiver is registered only after host.run(), so broadcasts sent during startup are
        // not recorded.
        host.run();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        return activity;
    }

    /** Chooses the entry labelled label in the track's row menu, which must offer it. */
    private static void select(Audio613038 activity, int label, int track) {
        // Host.choose returns whether the row menu had the entry, and this assert fails the test
        // if it did not. The test for refused sounds calls choose directly to expect false.
        assertTrue(Host.choose(activity, track, label));
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 10 ms sleep give the five seconds. Each pass idles the main looper so
        // results posted by background work are delivered. The final assert fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Dialog trackInfo(Audio613038 activity, int track) throws InterruptedException {
        select(activity, R.string.audio_context_menu_track_info, track);
        // Waits until a support AlertDialog is the latest dialog, which skips any progress dialog
        // shown while the fetch runs.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** A dialog section's text, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        // Returning null for a hidden view lets the asserts tell a hidden section apart from one
        // that shows empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED makes the
        // activity's write-settings check fail.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the write-settings rationale with OK; returns the settings screen started for a result. */
    private static ShadowActivity.IntentForResult openWriteSettings(Audio613038 activity) {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click handler run and start the settings screen before it is read back.
        Host.idleMain();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        return started;
    }

    /** The default sound of the type is the track, in the store as that kind, in its public folder. */
    private void assertSoundSet(Audio613038 activity, int type, String directory, String name, String kind)
        throws Exception {
        // Exactly one SET and no ERROR.
        assertEquals(Arrays.asList(SET), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, kind};
        try (Cursor row = activity.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Worked case: RELATIVE_PATH "Ringtones/" loses its slash and is followed by
            // "tone_a.wav", a space and the kind flag 1, giving "Ringtonestone_a.wav 1".
            assertEquals(directory + name + " 1", row.getString(0).replace("/", "") + row.getString(1) + " " + row.getInt(2));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
            // The copied sound must be 8044 bytes long, the size the server serves for the http
            // tracks in these tests.
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void assetTrackInfoShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(start(), 0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        // An asset track's description comes from the built-in list, not from a saved playlist's "
        // notes" field.
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void httpTrackInfoShowsItsTitleAndDescription() throws Exception {
        savePlaylist();
        Dialog dialog = trackInfo(start(), 1);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Song notes", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamInfoShowsTheSongAndTheServersFigures() throws Exception {
        savePlaylist();
        // The fetch for the /live stream asks for /7.html. By position, the figures are 12 current
        // and 30 unique listeners (first and fifth), 40 peak, 100 maximum and 128 bitrate.
        // Everything after the sixth comma is the song, so its own comma survives, and &amp; is
        // shown as &.
        server.serve("/7.html", 200, "text/html",
            "<html><body>12,1,40,100,30,128,Night, Day &amp; Noon</body></html>".getBytes("UTF-8"));
        Audio613038 activity = start();
        Dialog dialog = trackInfo(activity, 2);
        // The song is appended to the track title after a blank line.
        assertEquals("Live\n\nNight, Day & Noon", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
            + "Listeners: 12 (30 unique)\n"
            + activity.getString(R.string.metadata_peak_listeners, 40) + "\n"
            + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
            + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsMalformedShowsNoFiguresAndIsNotAskedAgain() throws Exception {
        savePlaylist();
        server.serve("/7.html", 200, "text/html", "<html><body>Server busy</body></html>".getBytes("UTF-8"));
        Audio613038 activity = start();
        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // lastHtml holds the stream address whose page gave no figures. Asking again for that
        // track starts no task and shows the earlier dialog again instead of a new one.
        assertEquals(server.url("/live"), activity.lastHtml);
        dialog.dismiss();
        select(activity, R.string.audio_context_menu_track_info, 2);
        assertNull(activity.trackInfoTask);
        Host.idleMain();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void statusPagesWithoutSevenFiguresAndUnreachableServersGiveNoFigures() throws Exception {
        // parse needs seven fields whose figures are numbers: four fields fail, and so does "up".
        // Both cases return the shared TrackMetadata.empty() instance.
        assertSame(TrackMetadata.empty(), MetadataLoadTask.parse("<html><body>1,1,2,3</body></html>"));
        assertSame(TrackMetadata.empty(), MetadataLoadTask.parse("<html><body>1,up,2,3,4,128,Song</body></html>"));
        LoopbackServer gone = new LoopbackServer();
        String url = gone.url("/live");
        gone.close();
        // The server was closed, so nothing answers that address. doInBackground runs on the test
        // thread and returns the empty metadata rather than throwing.
        assertSame(TrackMetadata.empty(), new MetadataLoadTask(null).doInBackground(url));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        savePlaylist();
        // The slow reply keeps the fetch running while the progress dialog is cancelled.
        server.serveSlowly("/7.html", 200, "text/html", new byte[1500], 500);
        Audio613038 activity = start();
        select(activity, R.string.audio_context_menu_track_info, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>)activity.trackInfoTask;
        progress.cancel();
        Host.idleMain();
        assertFalse(progress.isShowing());
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // After the cancelled task finishes, the latest dialog is still the progress dialog, so no
        // info dialog followed it.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ringtoneIsSetOnceWriteSettingsAndStorageAreGranted() throws Exception {
        Audio613038 activity = start();
        // Both grants start out denied. Choosing the ringtone shows the write-settings rationale,
        // and OK opens the settings screen for a result.
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(activity, R.string.audio_context_menu_ringtone, 0);
        ShadowActivity.IntentForResult settings = openWriteSettings(activity);
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Once the result arrives with the app-op allowed, the activity asks for storage with
        // request code 1 for the ringtone; the alarm uses 3.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The permission answer is given by calling the callback directly. It comes after the
        // shadow grant, so checks made later see storage as granted.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PERMISSION_GRANTED});
        host.run();
        assertSoundSet(activity, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav",
            MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundIsCopiedFromAnHttpTrackOnceItsServerHasItAndTheStoreTakesIt() throws Exception {
        savePlaylist();
        Audio613038 activity = start();
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        select(activity, R.string.audio_context_menu_notification_sound, 1);
        host.run();
        // /song.wav is not served yet, so the copy fails with ERROR.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        // An address with no file extension gives no MIME type, and the media store refuses it.
        server.serve("/radio/play", 200, "audio/mpeg", new byte[8044]);
        select(activity, R.string.audio_context_menu_notification_sound, 3);
        host.run();
        assertEquals(Arrays.asList(ERROR, ERROR), broadcasts);
        // Clearing the list leaves only the final attempt's broadcast for assertSoundSet, which
        // expects exactly one SET.
        broadcasts.clear();
        server.serve("/song.wav", 200, "audio/x-wav", new byte[8044]);
        select(activity, R.string.audio_context_menu_notification_sound, 1);
        host.run();
        assertSoundSet(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "song.wav",
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void theRowMenuOffersCachingForADownloadableTrackThatIsNotLive() throws Exception {
        savePlaylist();
        Audio613038 activity = start();
        List<String> caching = Arrays.asList("Cache and play", "Cache this track");
        // The caching entries are matched by their English titles, not by string resources.
        assertTrue(Host.rowMenu(activity, 1).containsAll(caching));
        // Neither the asset nor the live stream offers them.
        assertTrue(Collections.disjoint(Host.rowMenu(activity, 0), caching));
        assertTrue(Collections.disjoint(Host.rowMenu(activity, 2), caching));
    }

    @Test
    public void alarmSoundIsNotSetWhenWriteSettingsOrStorageIsDenied() throws Exception {
        Audio613038 activity = start();
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(activity, R.string.audio_context_menu_alarm_sound, 0);
        ShadowActivity.IntentForResult settings = openWriteSettings(activity);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled settings screen with the app-op still denied leads to no storage request at
        // all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        canWriteSettings(true);
        // With the app-op now allowed, choosing the alarm goes straight to the storage request
        // with code 3.
        select(activity, R.string.audio_context_menu_alarm_sound, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PERMISSION_DENIED});
        host.run();
        // A denied storage permission sends neither SET nor ERROR.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void liveStreamsRingtonesWithoutAPhoneAndMissingStorageAreRefused() throws Exception {
        savePlaylist();
        Audio613038 activity = start();
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        select(activity, R.string.audio_context_menu_ringtone, 2);
        // A live stream is refused with a toast naming the sound kind before any service work
        // starts.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
        // The menu was opened while the device had a phone radio; without one it offers no ringtone.
        Host.rowMenu(activity, 0);
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // tapEntry taps the entry on the menu that is already open. The activity checks for the
        // phone radio at that moment and shows the wifi toast, while a freshly built menu no
        // longer offers the entry.
        assertTrue(Host.tapEntry(activity, R.string.audio_context_menu_ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.choose(activity, 0, R.string.audio_context_menu_ringtone));
        // Unmounted storage is refused with a toast that names the sound kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, R.string.audio_context_menu_notification_sound, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
            activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        host.run();
        // Running host and finding no broadcasts shows that none of the refusals queued any
        // service work.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void shareSendsTheTrackTitleAndAddress() throws Exception {
        savePlaylist();
        Audio613038 activity = start();
        select(activity, R.string.audio_context_menu_share, 1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is listening_to formatted with the title, a space and the track's address, for
        // example "Song " followed by the server's /song.wav address.
        assertEquals(activity.getString(R.string.listening_to, "Song " + server.url("/song.wav")),
            send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

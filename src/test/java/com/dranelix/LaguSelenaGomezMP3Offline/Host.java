/*
 * Every test builds one Host before it touches the screen, so the media info, the new broadcast
 * manager and the bind answers are in place first. After each action the test calls run() so that
 * starts and main-looper work settle. The running map holds one instance per service class, so the
 * binders the screen gets and the services that take starts are the same objects. The static
 * helpers lay out the screen's list, find its rows and work the long-press menu through the latest
 * dialog.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, which only records starts and
 * binds. The services the screen binds are created first, so bindService() hands out their real
 * binders; run() then hands each recorded start to its service, creating it once, and waits for an
 * IntentService's worker to finish, destroying the service when it stopped itself, as Android does.
 */
final class Host {
    /** Length of every track Robolectric's MediaPlayer "plays". */
    static final int TRACK_MILLIS = 10000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; deliver() drops an entry once its IntentService has
     * stopped itself, so the next start of that class creates a fresh one.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Start ids for onStartCommand; pre-incremented, so the first is 1 and each start gets a
     * distinct, rising id.
     */
    private int startId;

    Host() {
        // Robolectric's MediaPlayer needs media info per source: each one is ready at once and
        // ends after TRACK_MILLIS of the main looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // LocalBroadcastManager keeps one instance for the process, which outlives a test: a new
        // one keeps the receivers of earlier tests' screens from hearing this test's broadcasts.
        try {
            // mInstance is the support library's static singleton field; nulling it makes the next
            // getInstance() build a new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The cache service is bound with a plain intent; any other bind, whatever its action,
        // is the audio service's.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Registered for this exact intent, so only a bind with an equal, action-less intent gets
        // the cache binder; going through service() also puts the instance in running, so later
        // starts reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
            cacheIntent.getComponent(), service(AudioCacheService.class, cacheIntent).onBind(cacheIntent));
        Intent audioIntent = new Intent(app, AudioService.class);
        // Registered by component alone, so any bind to AudioService gets this binder, whatever
        // its action or extras.
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
            service(AudioService.class, audioIntent).onBind(audioIntent));
    }

    /**
     * Returns the running instance of type, creating it with intent only when none runs; intent is
     * unused otherwise, so a caller may pass null to fetch an instance the constructor already
     * made.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            running.put(type, service);
        }
        return (T)service;
    }

    /** Delivers every recorded start, including those the services make, until none is left. */
    void run() {
        // Idling first records any starts the last action posted to the main looper before the
        // queue is read.
        idleMain();
        Intent intent;
        // getNextStartedService consumes recorded intents in order; starts made while delivering
        // are appended, so the loop ends only when none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binds were answered in the constructor; delivering them would run onStartCommand for
            // intents that were never starts.
            if (!isBind(intent)) {
                deliver(intent);
            }
            // Idling after each delivery lets the service's posted work and broadcasts run before
            // the next start is taken.
            idleMain();
        }
    }

    /**
     * Robolectric records binds among the starts. The screen binds the cache service with no
     * action and the audio service with START, which no start uses.
     */
    private static boolean isBind(Intent intent) {
        // Class name and action must both match: a cache-service intent with an action, or an
        // audio-service intent with another action, counts as a start.
        String type = intent.getComponent().getClassName();
        return type.equals(AudioCacheService.class.getName()) && intent.getAction() == null
            || type.equals(AudioService.class.getName())
                && "com.dranelix.LaguSelenaGomezMP3Offline.audio.action.START".equals(intent.getAction());
    }

    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            // The component names the service class; asSubclass throws ClassCastException when
            // that class is not a Service.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(type, intent);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // IntentService passes each intent to its worker looper; idling that looper runs
            // onHandleIntent here, so its effects are visible when run() returns.
            shadowOf(workerLooper((IntentService)service)).idle();
            // The shadow records stopSelf; destroying and forgetting the service makes the next
            // start create a new one.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                running.remove(type);
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // mServiceLooper is the field in which IntentService keeps its worker looper.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper)field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's list, measured and laid out 480 pixels wide and height pixels high. */
    static RecyclerView layOut(Audio613038 screen, int height) {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Measuring and laying out by hand sizes the RecyclerView without a window pass; which
        // rows get view holders depends on height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    /** The row at position, on a list high enough for every track. */
    static View row(Audio613038 screen, int position) {
        // At 800 pixels every row of the playlist gets a view holder; a shorter list would return
        // null for rows off-screen and this line would throw.
        return layOut(screen, 800).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row at position, as a user does, and gives the entries of the menu that opens. */
    static List<String> rowMenu(Audio613038 screen, int position) {
        row(screen, position).performLongClick();
        // The long press opens an AlertDialog whose list items are MenuItems, so each entry's
        // title is read from the item at its position.
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem)entries.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the entry labelled label in the menu that is open; false, closing it, when it offers none. */
    static boolean tapEntry(Audio613038 screen, int label) {
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // label is a string resource id, resolved on the screen before comparing titles.
            if (((MenuItem)entries.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(label))) {
                // Runs the list's item click listener as a tap would, with no view and both
                // position and id set to i.
                entries.performItemClick(null, i, i);
                return true;
            }
        }
        // Dismissing keeps an unmatched menu from staying open under the next long press.
        menu.dismiss();
        return false;
    }

    /** Long-presses the row at position and taps the entry labelled label; false when the menu offers none. */
    static boolean choose(Audio613038 screen, int position, int label) {
        // The titles are not needed here; rowMenu is called for its long press and the dialog it
        // opens.
        rowMenu(screen, position);
        return tapEntry(screen, label);
    }

    static void idleMain() {
        // Runs what the main looper has due now without advancing its clock, so delayed posts such
        // as playback progress stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

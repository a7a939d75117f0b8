/*
 * Holds an ordered track list with a cursor and play modes. Tracks come from the screen's resource
 * arrays through Builder.addTracks, or through PlaylistExpander, which swaps each .m3u asset entry
 * for the tracks it lists; build() copies the Builder into a Playlist. PlaylistLoader writes a
 * playlist as JSON and reads one back into a Builder that the loader constructor uses. advance and
 * playPrevious move currentIndex along the item order or, under SHUFFLE, the shuffledItems
 * permutation. The static appContext, set by any Builder made with a context, must exist before an
 * expander reads assets.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * An ordered list of tracks with its play modes and cursor. Two playlists match when they have the
 * same key and owner, whatever their ids or items: a playlist that is loaded or expanded again
 * replaces the one it matches.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * In advance, OFF stops after the last track completes, ONE_TRACK replays a completed track
     * and ALL_TRACKS wraps round. A MANUAL advance ignores ONE_TRACK.
     */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * PlaylistExpander.expand sets AUTOMATIC, the only value; a loaded file may leave the field
     * null.
     */
    enum ExpandMode {
        AUTOMATIC
    }

    /** Why the cursor moves on: the listener asked for it, or the track came to its end. */
    enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Set by every Builder made with a context. The expander has no context of its own and reads
     * the playlist files in the assets through it.
     */
    private static Context appContext;
    /**
     * Created lazily by prepare() and shared by the shuffle of every playlist.
     */
    private static Random random;

    /**
     * A random UUID when the Builder gave none; matches() ignores it.
     */
    String id;
    String key;
    String ownerClass;
    /** Asset folder that the tracks' relative uris lie in. */
    String folder;
    String title;
    /** Where the source of the tracks came from; carried through expanding and saving. */
    String rootPath;
    String sourceDir;
    Builder.SourceKind sourceKind;
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    final List<AudioItem> items;
    /** A permutation of the item indices, the order used while shuffleMode is SHUFFLE. */
    List<Integer> shuffledItems;
    /** The service's state for the current item, shown on its row. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex stores any value, and getItem returns
     * null for an index out of range.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id != null ? builder.id : UUID.randomUUID().toString();
        key = builder.key;
        ownerClass = builder.ownerClass;
        folder = builder.folder;
        // indexOf > 0 needs at least one character before the slash, so a key like "/x", or one
        // with no slash, leaves folder null.
        if (folder == null && key != null && key.indexOf('/') > 0) {
            // The key starts with the folder, e.g. "Audio613038/playlist_0".
            folder = key.substring(0, key.indexOf('/'));
        }
        title = builder.title;
        rootPath = builder.rootPath;
        sourceDir = builder.sourceDir;
        sourceKind = builder.sourceKind;
        expandMode = builder.expandMode;
        // A null mode in the Builder, such as an unknown name in a loaded file produces, keeps the
        // defaults SEQUENTIAL and OFF.
        if (builder.shuffleMode != null) {
            shuffleMode = builder.shuffleMode;
        }
        if (builder.repeatMode != null) {
            repeatMode = builder.repeatMode;
        }
        // A new list, so a Builder that is reused or built again does not change this playlist's
        // items; the AudioItem objects themselves are shared.
        items = new ArrayList<>(builder.items);
    }

    /** A playlist as the loader read it from its file. */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load() read the file through; before that its builder is null.
        this(loader.builder);
    }

    /** Makes sure the random source for shuffling exists. */
    static synchronized void prepare() {
        // synchronized, so concurrent first callers still end up with a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track file of the screen is a playlist file that has to be expanded. */
    static boolean isExpandable(Context context) {
        // Reads the screen's track-file array from the context's resources and stops at the first
        // playlist file.
        for (String file : context.getResources().getStringArray(R.array.Audio613038_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        return file != null && !file.contains("://") && file.toLowerCase().endsWith(".m3u");
    }

    boolean matches(Playlist other) {
        // id, title and items play no part, so a reloaded copy of the same playlist matches the
        // old one.
        return other != null && ObjectUtil.equal(key, other.key)
            && ObjectUtil.equal(ownerClass, other.ownerClass);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Returns null for any index out of range, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the track at index is the current one. */
    boolean isTrackAt(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Makes a new random order of all items. */
    void shuffle() {
        // Each call draws a new permutation, e.g. [2, 0, 1] for three items.
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffledItems = order;
    }

    /** The position of the current item in the play order, or -1. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // The permutation is rebuilt when it is missing or the item count has changed since it was
        // drawn. With no current track indexOf gives -1, so the next move goes to the
        // permutation's first entry.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems.indexOf(currentIndex);
    }

    private int itemAtOrderPosition(int position) {
        // Under SHUFFLE this relies on orderPosition having built shuffledItems, and advance and
        // playPrevious call it first.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledItems.get(position) : position;
    }

    /**
     * Moves the cursor to the next track in play order. A completed track is played again under
     * ONE_TRACK. At the end of the order the cursor wraps round, except for a completed track under
     * OFF: then it stays and false is returned, meaning nothing more is to be played.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual skip moves on even under ONE_TRACK; a completed track stays current only when
        // there is a valid one.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return true;
        }
        // With three items in order, a completed current track 2 under OFF gives position 3, past
        // the end, so the method returns false and the cursor stays at 2; under ALL_TRACKS it
        // wraps to 0. A current index of -1 gives 0.
        int next = orderPosition() + 1;
        if (next >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        // Under SHUFFLE with order [2, 0, 1] and current item 0, position 1 becomes 2, so item 1
        // plays next.
        currentIndex = itemAtOrderPosition(next);
        return true;
    }

    /** Moves the cursor to the previous track in play order, wrapping round to the last. */
    boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From the first position, or from no current track at -1, the position drops below 0 and
        // the last track in play order is taken.
        int previous = orderPosition() - 1;
        if (previous < 0) {
            previous = items.size() - 1;
        }
        currentIndex = itemAtOrderPosition(previous);
        return true;
    }

    /** Collects what a playlist is made of; build() may be called more than once. */
    static class Builder {
        /**
         * The only value, set by PlaylistExpander.expand.
         */
        enum SourceKind {
            RESOURCES
        }

        String id;
        String key;
        String ownerClass;
        String folder;
        String title;
        String rootPath;
        String sourceDir;
        SourceKind sourceKind;
        ExpandMode expandMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * Each Builder made with a non-null context replaces the shared appContext with the
         * application context; a null context leaves it as it was.
         */
        Builder(Context context) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
        }

        /**
         * Adds one track per file. A missing title or description is left null; a type is the
         * PlayerType ordinal, and anything that is not a number counts as 0.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count. Shorter titles, descriptions or types arrays give
            // null titles, null descriptions and STREAM.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeAt(types, i)));
            }
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Gives null for a null array or an index past its end.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    private static PlayerType typeAt(String[] types, int index) {
        try {
            // A missing value makes trim throw NullPointerException, and a non-number throws
            // NumberFormatException; both are caught. "1" and " 1 " give LIVE, while "x" and "7"
            // give STREAM.
            return PlayerType.fromInt(Integer.parseInt(at(types, index).trim()));
        } catch (RuntimeException e) {
            return PlayerType.STREAM;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory. The file
     * records when it was saved, so the manager can tell a stale playlist.
     */
    static class PlaylistLoader {
        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a state written on one thread is seen on another.
         */
        volatile LoadState state = LoadState.PENDING;
        /** Wall-clock time of the save, read back by load(). */
        long savedAt;
        /**
         * null for a loader made to load; save needs a loader made with a playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by a load that read every field; the Playlist(PlaylistLoader, Context)
         * constructor builds from it.
         */
        private Builder builder;

        PlaylistLoader() {
            playlist = null;
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isBusy() {
            // A fresh loader counts as busy until load or save has run.
            return state == LoadState.PENDING || state == LoadState.RUNNING;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read or is not a saved playlist. A file without tracks ends as FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                JSONObject json;
                try {
                    // The whole file is read as UTF-8 before parsing, and the stream is closed
                    // even if reading fails.
                    json = new JSONObject(readAll(in));
                } finally {
                    in.close();
                }
                // A cancel set while the file was being read ends the load quietly: no exception
                // is thrown, no builder is kept and the state stays CANCELLED.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                Builder read = new Builder(context);
                // save leaves null fields out, because JSONObject.put with null removes the key;
                // optString(name, null) turns the missing key back into null.
                read.id = json.optString("id", null);
                read.key = json.optString("key", null);
                read.ownerClass = json.optString("ownerClass", null);
                read.folder = json.optString("folder", null);
                read.title = json.optString("title", null);
                read.rootPath = json.optString("rootPath", null);
                read.sourceDir = json.optString("sourceDir", null);
                // Enums are written by their names. optString gives "" for a missing key, and
                // enumValue turns that into null, just as it does an unknown name.
                read.sourceKind = enumValue(Builder.SourceKind.class, json.optString("sourceKind"));
                read.expandMode = enumValue(ExpandMode.class, json.optString("expandMode"));
                read.shuffleMode = enumValue(ShuffleMode.class, json.optString("shuffleMode"));
                read.repeatMode = enumValue(RepeatMode.class, json.optString("repeatMode"));
                // A missing items array, uri or savedAt throws JSONException, which ends as FAILED
                // with an IOException.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A missing playerType reads as 0, which is STREAM.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), PlayerType.fromInt(track.optInt("playerType")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    read.items.add(item);
                }
                savedAt = json.getLong("savedAt");
                builder = read;
                // A file with no tracks keeps its builder but ends FAILED without an exception, so
                // callers have to check state.
                state = read.items.isEmpty() ? LoadState.FAILED : LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Wrapped so that callers handle a single exception type.
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The time is stored in the field before writing, so it changes even when the
                // write then fails.
                savedAt = System.currentTimeMillis();
                json.put("savedAt", savedAt);
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("ownerClass", playlist.ownerClass);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("rootPath", playlist.rootPath);
                json.put("sourceDir", playlist.sourceDir);
                json.put("sourceKind", playlist.sourceKind);
                json.put("expandMode", playlist.expandMode);
                json.put("shuffleMode", playlist.shuffleMode);
                json.put("repeatMode", playlist.repeatMode);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    track.put("playerType", item.playerType.ordinal());
                    tracks.put(track);
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null; both give null.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // Decoding once at the end keeps a multi-byte character that is split across two buffers
        // intact.
        return bytes.toString("UTF-8");
    }

    /**
     * Turns the resource arrays into tracks: a playlist file (.m3u) in the asset folder stands for
     * the tracks it lists. Its relative entries are taken against its own folder, and a #EXTINF
     * line gives the title of the entry that follows it.
     */
    static class PlaylistExpander {
        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a cancel() from another thread is seen by the loops in expand and
         * addListedTracks, which check it between entries and between lines.
         */
        volatile ExpandState state = ExpandState.PENDING;
        final String id;
        String title;
        String rootPath;
        String sourceDir;
        /**
         * Prepended to the playlist file's path to open it in the assets, but not to the track
         * uris taken from it.
         */
        String folder;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isBusy() {
            return state == ExpandState.PENDING || state == ExpandState.RUNNING;
        }

        /**
         * A playlist file that cannot be read adds no tracks. Once cancelled, the tracks found so
         * far are returned.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so an expander cancelled beforehand adds nothing and
            // one already DONE stays DONE.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Needs appContext set by an earlier Builder made with a context, because
            // addListedTracks opens the assets through it.
            Builder builder = new Builder(appContext);
            builder.id = id;
            builder.title = title;
            builder.folder = folder;
            builder.rootPath = rootPath;
            builder.sourceDir = sourceDir;
            builder.sourceKind = Builder.SourceKind.RESOURCES;
            builder.expandMode = ExpandMode.AUTOMATIC;
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                if (isPlaylistFile(files[i])) {
                    // A playlist file's tracks take that row's description and type; their titles
                    // come from the file, not from the titles array.
                    addListedTracks(builder, files[i], at(descriptions, i), typeAt(types, i));
                } else {
                    builder.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeAt(types, i)));
                }
            }
            // A cancelled run stays CANCELLED and hands back the tracks gathered so far.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return builder;
        }

        private void addListedTracks(Builder builder, String listFile, String description, PlayerType type) {
            int slash = listFile.lastIndexOf('/');
            // "lists/rock.m3u" gives "lists/", and a bare "rock.m3u" gives "".
            String listDir = slash >= 0 ? listFile.substring(0, slash + 1) : "";
            // With folder "Audio613038", "lists/rock.m3u" opens "Audio613038/lists/rock.m3u"; with
            // no folder, the file name is opened as given.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + listFile : listFile;
            try {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(assetPath), "UTF-8"));
                try {
                    String entryTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && state != ExpandState.CANCELLED) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line without a
                            // comma clears the title.
                            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative entries are joined to the list's own directory, without the
                            // folder, so "a.mp3" in "lists/rock.m3u" becomes "lists/a.mp3"; full
                            // URLs stay as they are.
                            String uri = line.contains("://") ? line : listDir + line;
                            if (entryTitle == null || entryTitle.length() == 0) {
                                // Without a #EXTINF title the file name is used: "sub/a.mp3" gives
                                // "a.mp3".
                                entryTitle = line.substring(line.lastIndexOf('/') + 1);
                            }
                            builder.items.add(new AudioItem(uri, entryTitle, description, type));
                            // Reset so that a title applies only to the entry right after it.
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // The error is only printed; tracks added before it stay in the builder.
                e.printStackTrace();
            }
        }
    }
}

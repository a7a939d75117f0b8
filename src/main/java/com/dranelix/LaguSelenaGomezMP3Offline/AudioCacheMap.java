/*
 * Holds the cache's bookkeeping: each track uri maps to a CacheItem with its state, size, pin flag
 * and the bare name of its file. Items are created on their first write through item(). That may
 * push out the oldest unpinned entries and delete their files, reporting each delete to
 * deleteCallback. State changes reach statusCallback outside the lock. load() and save() move the
 * map to and from a file in one fixed binary layout.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track uri, oldest first. Past its capacity the oldest
 * unpinned entry is dropped and its file deleted. Every cached file lies in one directory. The
 * methods are synchronized, because the saver and the screen's refresh task use the map off the
 * main thread.
 */
public class AudioCacheMap {
    /** Told of each file the map deletes, and whether the delete worked. */
    interface DeleteCallback {
        void onDelete(String url, String path, boolean deleted);
    }

    /** A map that holds nothing; the service replaces it with a map of its own. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Null in maps made by load() and by the updater, so their deletes are reported to nobody.
     */
    DeleteCallback deleteCallback;
    /** Told of each change of an item's state, with the item's uri. */
    AudioCacheApi.StatusListener statusCallback;
    /**
     * Pinned entries are never dropped, so a map whose entries are all pinned can hold more than
     * this.
     */
    private final int capacity;
    /**
     * Keeps insertion order. Setting a uri that is already present keeps its place, so "oldest"
     * means first added, not least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Reads a map that save() wrote. */
    static AudioCacheMap load(File file) throws IOException {
        // The capacity is always the default cache size, whatever map was saved, and
        // deleteCallback is null.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map. A file cut short throws EOFException,
            // and an unknown state name makes valueOf throw IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                // Entries go straight into the map, not through item(). A file with more entries
                // than the capacity therefore loads whole, and trimming waits for the next new
                // uri.
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the entries, oldest first: their count, then each one's uri, state, size, pin and file name. */
    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The count comes first so load() knows how many records follow. The fields must keep
            // this order for load() to read them.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeInt(item.size);
                out.writeBoolean(item.pinned);
                // writeUTF takes at most 65535 encoded bytes per string; a longer uri or name
                // fails the save with an IOException.
                out.writeUTF(item.fileName);
            }
        } finally {
            out.close();
        }
    }

    /** The directory of every cached file: the app's folder on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.dranelix.LaguSelenaGomezMP3Offline/cache/audio").getPath();
    }

    /** A new path for a uri's file, made of its hash and the time, so each download has a file of its own. */
    String createItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis()
            + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /**
     * The full path of a cached file. Takes a track uri, whose item names the file, or a file name
     * as an item holds it; "" when there is no file.
     */
    synchronized String getItemPath(String uriOrFileName) {
        // A slash marks a uri. Stored names never hold one, since setItemPath() keeps only
        // File.getName(), and a uri with no slash is also taken as a file name. "song.mp3" gives
        // the directory plus "/song.mp3". An unknown uri gives the name "" and so the result "".
        String name = uriOrFileName.contains("/") ? getItemFileName(uriOrFileName) : uriOrFileName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    synchronized String getItemFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** The item of a uri, or a new empty one, not added, when the map has none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not in the map, so changes made to it are lost; write through the
        // setters instead.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemState(String uri) {
        return getItem(uri).state;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** True when the item's file was downloaded into the cache. */
    synchronized boolean isItemSaved(String uri) {
        CacheItem item = items.get(uri);
        // A pinned item counts as saved in any state, and an unpinned one only when DOWNLOADED.
        // Neither counts without a file name.
        return item != null && item.fileName.length() > 0
            && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /** The file name of the path is kept; the directory is always the cache's. */
    synchronized void setItemPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    synchronized void setItemPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    void setItemStateAndSize(String uri, int size, CacheItem.CacheState state) {
        setItemSize(uri, size);
        setItemState(uri, state);
    }

    /** The status callback hears of the change outside the lock, since it broadcasts. */
    void setItemState(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            // Compared under the lock, so two threads setting the same state report the change at
            // most once.
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local, so a listener cleared in the meantime is not called through a
        // null field.
        AudioCacheApi.StatusListener listener = statusCallback;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** Takes every entry of another map; where both hold a uri, the other map's newer entry wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // Copied under the other map's lock, which is released before this map's lock is
            // taken, so the merge never holds both locks.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Existing uris keep their place and take the other map's item; new uris go to the end
            // in the other map's order. The item objects are shared afterwards, so a change
            // through one map's setters shows in the other.
            items.putAll(entries);
            // Nothing is exempt here, so a merge past capacity may drop any unpinned entry,
            // including ones just taken over.
            trim(null);
        }
    }

    /** The item of a uri, added as the newest entry when the map has none. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
            // The new entry is exempt, so adding to a full map always keeps it. Example: with
            // capacity 2, A pinned and B unpinned, adding C gives three entries. A is skipped,
            // then B is dropped and its file deleted, leaving A and C.
            trim(item);
        }
        return item;
    }

    /** Drops the oldest unpinned entries, except the one just added, until the map fits its capacity. */
    private void trim(CacheItem added) {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // Stops once the size fits or every entry has been seen, so the map stays over capacity
        // when too many entries are pinned.
        while (items.size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            CacheItem item = entry.getValue();
            if (!item.pinned && item != added) {
                // The entry goes even when its file is missing; only a named file that exists is
                // deleted and reported.
                entries.remove();
                File file = new File(getDirectory(), item.fileName);
                if (item.fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }
}

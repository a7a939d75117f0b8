/*
 * Checks AudioCacheMap directly: eviction past its capacity with the delete callback, merging from
 * another map, state reports to statusCallback, and path lookups. Each test builds a fresh map of
 * capacity 2 whose delete callback records to events.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Capacity 2, so a third unpinned-eligible entry forces an eviction; each deletion is logged
     * as url, file name and the deleted flag.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) ->
        events.add("deleted " + url + " " + new File(path).getName() + " " + deleted));

    /**
     * Creates a real empty file in the map's directory and records it, so eviction can be seen to
     * delete it.
     */
    private File cachedFile(String uri, String name, boolean pinned) throws Exception {
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemPath(uri, file.getPath());
        map.setItemPinned(uri, pinned);
        return file;
    }

    /**
     * Trace: a (pinned) and b (unpinned) fill the capacity of 2; adding c makes 3, and the oldest
     * unpinned entry, b, goes with its file.
     */
    @Test
    public void pastItsCapacityTheOldestUnpinnedEntryIsDroppedWithItsFile() throws Exception {
        cachedFile("http://h/a.mp3", "a.mp3", true);
        File b = cachedFile("http://h/b.mp3", "b.mp3", false);
        map.setItemState("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertFalse(b.exists());
        assertEquals(Arrays.asList("deleted http://h/b.mp3 b.mp3 true"), events);
        map.setItemPinned("http://h/c.mp3", true);
        // With every older entry pinned, the new one stays even past the capacity.
        map.setItemState("http://h/d.mp3", CacheItem.CacheState.QUEUED);
        // a and c are pinned, so d stays too, leaving 3 entries in a map of capacity 2.
        assertTrue(map.hasItem("http://h/a.mp3") && map.hasItem("http://h/c.mp3") && map.hasItem("http://h/d.mp3"));
    }

    /**
     * b is in both maps and takes the other map's path and DOWNLOADED state; a is only in this
     * map, keeps its own path and is not saved.
     */
    @Test
    public void mergeTakesTheOtherMapsEntriesWhichWinOverItsOwn() {
        map.setItemPath("http://h/a.mp3", "/x/a1.mp3");
        map.setItemPath("http://h/b.mp3", "/x/b1.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("http://h/b.mp3", "/x/b2.mp3");
        other.setItemState("http://h/b.mp3", CacheItem.CacheState.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals("a1.mp3", map.getItemFileName("http://h/a.mp3"));
        assertEquals("b2.mp3", map.getItemFileName("http://h/b.mp3"));
        assertTrue(map.isItemSaved("http://h/b.mp3"));
        assertFalse(map.isItemSaved("http://h/a.mp3"));
    }

    /**
     * Only real state changes are reported: the repeated QUEUED and the pinning add nothing, so
     * two events are logged.
     */
    @Test
    public void statusCallbackHearsEachStateChangeAndPathsComeFromUriOrFileName() {
        map.statusCallback = (uri, state) -> events.add(uri + " " + state);
        map.setItemState("http://h/a.mp3", CacheItem.CacheState.QUEUED);
        map.setItemState("http://h/a.mp3", CacheItem.CacheState.QUEUED);
        map.setItemPinned("http://h/a.mp3", true);
        map.setItemStateAndSize("http://h/a.mp3", 10, CacheItem.CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("http://h/a.mp3 QUEUED", "http://h/a.mp3 DOWNLOADED"), events);

        String path = map.createItemPath("http://h/a.mp3");
        // A created path lies in the map's directory and keeps the uri's ".mp3" extension.
        assertTrue(path.startsWith(map.getDirectory() + "/") && path.endsWith(".mp3"));
        map.setItemPath("http://h/a.mp3", path);
        assertEquals(path, map.getItemPath("http://h/a.mp3"));
        // getItemPath finds the same entry by uri or by the entry's file name; an unknown key
        // gives "".
        assertEquals(path, map.getItemPath(map.getItem("http://h/a.mp3").fileName));
        assertEquals("", map.getItemPath("http://h/none.mp3"));
    }
}

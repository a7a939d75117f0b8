package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 4 writes it. */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String url, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusCallback;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    String createItemPath(String uri) { return ""; }
    String getDirectory() { return ""; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    CacheItem.CacheState getItemState(String uri) { return CacheItem.CacheState.NONE; }
    String getItemFileName(String uri) { return ""; }
    String getItemPath(String uri) { return ""; }
    boolean hasItem(String uri) { return false; }
    boolean isItemSaved(String uri) { return false; }
    void setItemPath(String uri, String path) { }
    void setItemPinned(String uri, boolean pinned) { }
    void setItemSize(String uri, int size) { }
    void setItemState(String uri, CacheItem.CacheState state) { }
    void setItemStateAndSize(String uri, int size, CacheItem.CacheState state) { }
    void mergeFrom(AudioCacheMap other) { }
}

package com.miritix.michaelbolton;

// TODO(Download cache: AudioCacheService and FileDownloader)
class AudioCacheMap {
    interface ChangeListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    AudioCacheController.StatusListener statusListener;
    ChangeListener changeListener;

    AudioCacheMap(int capacity, ChangeListener changeListener) { this.changeListener = changeListener; }

    void setTotalBytes(String uri, int totalBytes) { }
    void updateProgress(String uri, int progress, CacheItem.CacheItemState state) { }
    void setItemState(String uri, CacheItem.CacheItemState state) { }
    void setItemSaved(String uri, boolean saved) { }
    boolean hasFile(String uri) { return false; }
    String getPath(String uri) { return ""; }
    String getDirectory() { return ""; }
    String createPath(String uri) { return ""; }
    void setPath(String uri, String path) { }
    CacheItem.CacheItemState getItemState(String uri) { return CacheItem.CacheItemState.NONE; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    boolean containsItem(String uri) { return false; }
    String getFileName(String uri) { return ""; }
    void mergeFrom(AudioCacheMap other) { }
    void setSavedPosition(String uri, int position) { }
}

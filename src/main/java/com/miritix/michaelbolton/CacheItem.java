package com.miritix.michaelbolton;

/**
 * The cache's record of one audio URI: its state, whether its file is saved, the file's name and
 * path, the download's progress and size, and the playback position kept for it.
 */
class CacheItem {
    enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();
    CacheItemState state = CacheItemState.NONE;
    boolean saved;
    String fileName = "";
    String path = "";
    int progress;
    int totalBytes;
    int savedPosition;

    /** The record given for a URI the cache doesn't hold; shared, so never changed. */
    static CacheItem empty() {
        return EMPTY;
    }
}

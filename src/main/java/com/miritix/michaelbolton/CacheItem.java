package com.miritix.michaelbolton;

// TODO(Download cache: AudioCacheService and FileDownloader)
class CacheItem {
    enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();
    boolean saved;
    String fileName = "";
    CacheItemState state = CacheItemState.NONE;

    static CacheItem empty() { return EMPTY; }
}

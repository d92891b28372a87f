package com.miritix.michaelbolton;

import android.app.PendingIntent;

/**
 * What a client of the download cache may ask of it (AudioCacheService implements it).
 */
interface AudioCacheController {
    /** Told of each state set on a cache item. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }

    void setTotalBytes(String uri, int totalBytes);
    void updateProgress(String uri, int progress, CacheItem.CacheItemState state);
    void setItemState(String uri, CacheItem.CacheItemState state);
    void setItemSaved(String uri, boolean isSaved);
    boolean download(String uri, boolean forceDownload, boolean loadPlayer, PendingIntent playerIntent);
    boolean downloadWithDefaults(String uri);
    void cancelDownload(String uri);
    boolean deleteFile(String uri);
    CacheItem getItem(String uri);
    boolean containsItem(String uri);
    boolean hasFile(String uri);
    String getPath(String uri);
    String getFileName(String uri);
    String getCacheDirectory();
}

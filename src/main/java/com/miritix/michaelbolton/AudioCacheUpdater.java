package com.miritix.michaelbolton;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for another cache file than the current one (SET_DOWNLOADED): the map
 * of that file (the one registered under its name, else the file read back) gets the item
 * KEY downloaded at PATH and is saved. Then SAVED, CANCELLED or ERROR is broadcast with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = AudioCacheService.UPDATER_BROADCAST_CANCELLED;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file)
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (!cancelled) {
                map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                map.setItemSaved(key, true);
                map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
                map.save(file);
                action = AudioCacheService.UPDATER_BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.UPDATER_BROADCAST_ERROR;
        }
        answer(action, intent);
    }
}

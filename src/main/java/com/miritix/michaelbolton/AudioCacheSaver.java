package com.miritix.michaelbolton;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.findCache) to that file in
 * the app's files, then broadcasts SAVED, CANCELLED or ERROR with the request's FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String action = AudioCacheService.SAVER_BROADCAST_ERROR;
        if (cancelled) {
            action = AudioCacheService.SAVER_BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(action, intent);
    }
}

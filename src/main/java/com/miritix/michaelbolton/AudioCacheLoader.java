package com.miritix.michaelbolton;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files and registers the map under the file's name, where
 * AudioCacheService finds it, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = AudioCacheService.LOADER_BROADCAST_CANCELLED;
        try {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            if (!cancelled) {
                AudioCacheService.registerCache(filename, map);
                action = AudioCacheService.LOADER_BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        answer(action, intent);
    }
}

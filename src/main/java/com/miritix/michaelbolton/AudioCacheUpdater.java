package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Intent;

// TODO(Download cache: AudioCacheService and FileDownloader)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override protected void onHandleIntent(Intent intent) { }
}

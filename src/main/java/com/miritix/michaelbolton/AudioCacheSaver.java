package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Intent;

// TODO(Download cache: AudioCacheService and FileDownloader)
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override protected void onHandleIntent(Intent intent) { }
}

package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Intent;

// TODO(Download cache: AudioCacheService and FileDownloader)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override protected void onHandleIntent(Intent intent) { }
}

package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Intent;

// TODO(Share, and set a track as ringtone, notification or alarm sound)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override protected void onHandleIntent(Intent intent) { }
}

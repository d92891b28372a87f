package com.miritix.michaelbolton;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's file workers (loader, saver, updater): each answers a request with a broadcast
 * carrying the request's extras, and a request still waiting when the service goes ends as
 * CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    void answer(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    /**
     * Puts a worker started with startForegroundService in the foreground with a small notice,
     * making the cache's notification channel when the cache service has not made it yet.
     */
    void showNotification(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                AudioCacheService.NOTIFICATION_CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(id, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

package com.miritix.michaelbolton;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.findCache) to that file in
 * the app's files, then broadcasts SAVED, CANCELLED or ERROR with the request's FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a worker started with startForegroundService in the foreground with a small notice,
     * making the cache's notification channel when the cache service has not made it yet.
     */
    static void showNotification(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        String title = service.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                AudioCacheService.NOTIFICATION_CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(this, NOTIFICATION_ID);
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** A save not yet written when the service goes ends as CANCELLED. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

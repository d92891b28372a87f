/*
 * Tracks a keyed map of audio downloads as an Android service and hands the transfers, the saving
 * and loading of cache files, and cross-file updates to four helper services, talking to them only
 * through intents and local broadcasts. Requests come in through the controller methods, which
 * bound clients reach through the binder, or as start commands routed by onStartCommand. A
 * download marks the item QUEUED, starts the downloader, raises the foreground notification and
 * records the uri as pending. Four inner receivers, registered in onCreate, turn the helpers'
 * broadcasts into item states, outgoing broadcasts and decrements of activeDownloads. When that
 * count reaches zero, changes are saved and the notification is removed. The active map belongs to
 * currentFilename, and a static registry holds maps by cache file name so that switching, saving
 * and merging can find them.
 */
package com.miritix.michaelbolton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of audio files that are downloaded in the background.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service builds: in the
     * field initializer, in onCreate and in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate, and every broadcast helper below sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Uris handed to the downloader that have not finished yet. addPending creates the set on
     * first use, and each finish handler sets it back to null when its last entry is removed, so
     * null and empty both mean nothing is pending.
     */
    private Set<String> pendingUris;
    /**
     * Name of the cache file the active map belongs to, empty until a cache is selected. Download
     * and cancel requests carry it, so the downloader's broadcasts can be matched to this cache.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded once the running save ends. The saver receiver starts that
     * load and clears the name, and loadCache also clears it when it starts the same name.
     */
    private String pendingFilename = "";
    /**
     * Assigned in onCreate and used by the progress branch to repost the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused for every download and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Passed to each map this service creates or adopts. A successful deletion reported by the map
     * becomes a DELETED broadcast. A failed one becomes an error broadcast carrying the formatted
     * unable_to_delete_file text.
     */
    private AudioCacheMap.ChangeListener mapListener = new AudioCacheMap.ChangeListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * mapListener is declared above, so it is already assigned when this initializer runs;
     * reversing the two declarations would hand the map null. This map is replaced by switchCache
     * and by merge loads, and onDestroy sets it to null, which is why most controller methods
     * check it first.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Name of the cache file the saver is writing, or empty. startSaver refuses a second save of
     * the same name. The saver receiver ignores results for any other name and clears this on each
     * result it accepts.
     */
    private String savingFilename;
    /**
     * The four receiver fields are each registered in onCreate only while null, and onDestroy
     * unregisters each one and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the loader is reading, or empty. loadCache refuses a second load of
     * the same name. The loader receiver acts on CANCELLED, and on non-merge FILE_NOT_FOUND and
     * ERROR, only for this name.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Sent by the downloader receiver for a file recorded in the current map, and by the updater
     * receiver for a file recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from mapListener and from the deleteFile callback with the uri and the path that was
     * removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by download, when a non-forced request finds the file already on disk; it is sent
     * in place of a DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional second receiver of status changes. statusListener calls it after its own broadcast,
     * and only when it is non-null.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Wall-clock millis of the latest status change, load or merge, and of the latest completed
     * save. hasUnsavedChanges compares them: a change at 5000 and a save at 4000 count as unsaved,
     * and a save at 5000 or later counts as saved. Both start at 0, so nothing counts as changed
     * until a change is stamped.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Installed on the active map by onCreate, switchCache and merge loads. Each call stamps
     * lastChangeTime first, which is what lets saveIfChanged save later. It then broadcasts
     * STATUS_CHANGE with the state's enum name and the uri, and then forwards the change to
     * listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri,
                                          CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * This setter and the three below pass straight to the active map and do nothing once
     * onDestroy has set it to null.
     */
    @Override
    public final void setTotalBytes(String uri, int totalBytes) {
        if (cache != null) {
            cache.setTotalBytes(uri, totalBytes);
        }
    }
    @Override
    public final void updateProgress(String uri, int progress,
                                     CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.updateProgress(uri, progress, state);
        }
    }
    @Override
    public final void setItemState(String uri, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemState(uri, state);
        }
    }
    @Override
    public final void setItemSaved(String uri, boolean isSaved) {
        if (cache != null) {
            cache.setItemSaved(uri, isSaved);
        }
    }

    /**
     * Because the set ignores duplicates, adding a uri that is already pending leaves a single
     * entry.
     */
    private void addPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    /**
     * Returns false for a null uri or when the set is null, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Returns true when the uri is already pending, already on disk, or handed to the downloader.
     * Returns false for a null or empty uri, a missing map, or no network connection.
     * forceDownload skips the on-disk check and tells the downloader to overwrite.
     */
    @Override
    public final boolean download(String uri, boolean forceDownload,
                                  boolean loadPlayer, PendingIntent
                                  playerIntent) {
        // Runs before the null guard. isPending is false for null, so a null uri still reaches the
        // false below. A repeat request for a uri in flight returns true without starting another
        // transfer or raising the count.
        if (isPending(uri)) {
            return true;
        }
        // Rejects a null or empty uri, and any call made after onDestroy has cleared the map.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Only a non-forced request can be answered from disk; the item is then marked READY.
        if (!forceDownload && cache.hasFile(uri)) {
            String path = cache.getPath(uri);
            File file = new File(path);
            // A record whose file is gone from disk falls through and is downloaded again to a
            // newly created path.
            if (file.exists()) {
                cache.setItemState(uri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // Checked after the disk lookup, so files already cached are still served while offline.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        // From here on the request is committed: the item is QUEUED, the directory is made, and a
        // fresh path is stored on the item before the intent reads it back.
        cache.setItemState(uri, CacheItem.CacheItemState.QUEUED);
        File dirFile = new File(cache.getDirectory());
        dirFile.mkdirs();
        // createPath yields a new path, which replaces any path stored earlier for this uri.
        String path = cache.createPath(uri);
        cache.setPath(uri, path);
        // The downloader intent carries no action. cancelDownload sets DOWNLOADER_ACTION_CANCEL on
        // its own intent to the same class.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, loadPlayer);
        // Captured at request time. FileDownloaderReceiver compares it with the name that is
        // current when each result arrives, to decide whether the event belongs to this cache.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (playerIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, playerIntent);
        }
        // A forced download overwrites the file already in the cache.
        intent.putExtra(EXTRA_OVERWRITE, forceDownload);
        // text/html is sent to the downloader as an unacceptable response type for an audio
        // request.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                       unacceptableMimeTypes);
        startService(intent);
        // The foreground notification is shown only once the download is handed to the downloader.
        showForegroundNotification(getNotificationBuilder()
                                   .setContentText("").build());
        // A successful pass here raises activeDownloads once, through showForegroundNotification,
        // and adds the uri to the pending set. The DOWNLOADED, CANCELLED and ERROR handlers remove
        // it again and lower the count.
        addPending(uri);
        return true;
    }
    /**
     * Not forced, no autoplay and no player intent, so a file already on disk is reused.
     */
    @Override
    public final boolean downloadWithDefaults(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Only QUEUED or DOWNLOADING items lead to a cancel request; any other state does nothing. The
     * item's state is not changed here; it becomes CANCELLED when the downloader's CANCELLED
     * broadcast arrives.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemState state = cache.getItemState(uri);
        if (state == CacheItem.CacheItemState.QUEUED ||
            state == CacheItem.CacheItemState.DOWNLOADING) {
            Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                                       getApplicationContext(),
                                       FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }
    /**
     * Returns false for a null or empty uri, a missing map, no network, or a uri with no file
     * record. Otherwise it returns true: also when the stored path is empty, and before the
     * background delete has finished. If the file is already gone from disk, the item is reset at
     * once to not saved and READY, with no broadcast.
     */
    @Override
    public final boolean deleteFile(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // While offline, nothing is changed and false is returned.
            if (!NetworkUtils.isConnected()) {
                return false;
            }
            if (cache.hasFile(uri)) {
                final String filePath = cache.getPath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The delete runs in FileDeleteTask. On success the item is marked not
                        // saved and READY and DELETED is broadcast with the path captured above.
                        // On failure an error broadcast carries the formatted message, and the
                        // item is left as it was.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    cache.setItemSaved(uri, false);
                                    cache.setItemState(uri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        cache.setItemSaved(uri, false);
                        cache.setItemState(uri, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        } else {
            return false;
        }
        return false;
    }
    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    /**
     * This accessor and the four below answer false or an empty string once onDestroy has nulled
     * the map, instead of throwing.
     */
    @Override
    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }
    @Override
    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.hasFile(uri);
        }
        return false;
    }
    @Override
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }
    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    /**
     * Keeps the playback position in the item's cache record.
     */
    public final void setSavedPosition(String uri, int position) {
        if (cache != null) {
            cache.setSavedPosition(uri, position);
        }
    }
    /**
     * Because the builder is built once and reused, the progress branch's text and progress
     * settings persist on it until download resets the text. setOnlyAlertOnce stops the repeated
     * progress reposts from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Error for a single uri with readable text. broadcastError below is the variant with no
     * message and an empty file extra, used when a helper gave no text or the failure concerns a
     * cache file.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Count of downloads holding the foreground notification. Only showForegroundNotification
     * raises it. Each finish handler lowers it and clamps it at 0, and reaching 0 triggers
     * saveIfChanged and stopForeground(true), which also removes the notification.
     */
    private int activeDownloads;
    /**
     * Set and registered in onCreate, cleared in onDestroy.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Every call raises the count and reposts under the same id, so concurrent downloads share one
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Maps the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts onto
     * the active map, outgoing broadcasts and the count. Each action is tested by its own if, and
     * each branch returns early for a missing or empty uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // forCurrentCache is true only when the broadcast was tagged with the cache file
            // selected at the moment it arrives. Without it, an event is handled only if the
            // current cache already knows the uri; other events are dropped.
            boolean forCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cache.containsItem(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Marks the item DOWNLOADING and adds it to the pending set without raising
                // activeDownloads; re-adding a uri that is already pending changes nothing. The
                // event is then passed on to local listeners as DOWNLOADING with the same uri and
                // path.
                cache.setItemState(fromUri,
                                   CacheItem.CacheItemState.DOWNLOADING);
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            // Both blocks below can run for one event. A uri held by the current map but tagged
            // with another cache file is recorded here and is also sent to the updater for that
            // file.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentCache || cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemSaved(fromUri, true);
                    cache.setItemState(fromUri,
                                       CacheItem.CacheItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                                                              false);
                    // The player PendingIntent is read from this broadcast's extras and fired only
                    // when autoplay is set. A cancelled PendingIntent is ignored, so the
                    // bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent playerIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playerIntent != null) {
                            try {
                                playerIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore errors when playing
                                // automatically after download.
                            }
                        }
                    }
                    // Computed before the uri leaves the pending set, because isPending would be
                    // false afterwards. Example: a download tagged with another cache file, for a
                    // uri the current map also holds, is neither current nor pending here, so the
                    // count is left alone.
                    boolean endsActiveDownload = forCurrentCache || isPending(fromUri);
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // When the last download ends, pending changes are saved before the
                    // notification is dropped.
                    if (endsActiveDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!forCurrentCache) {
                    // The download belongs to another cache file; let the updater record it there.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Forwarded only when the broadcast names a cache file, a uri and a path;
                    // otherwise the result for the other file is dropped.
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                                          getApplicationContext(),
                                                          AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every original extra is copied first, including the autoplay flag
                            // and the player intent. The cache file name, key and path are then
                            // set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                        updaterIntent.putExtra(EXTRA_KEY, fromUri);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);
                        // ContextCompat.startForegroundService uses the foreground start on
                        // Android O and later, which expects the started service to call
                        // startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Updates only the shared notification; the map, the pending set and the count are not
            // touched.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cache.containsItem(fromUri)) {
                    return;
                }
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES,
                                                    0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Keeps the text after the last slash, and tries a backslash only when there is no
                // slash. Example: /data/cache/ep12.mp3 gives ep12.mp3. A path with no separator is
                // used whole, and a null path leaves the text empty.
                String shortFilename = "";
                if (toPath != null) {
                    shortFilename = toPath;
                    int slashPos = shortFilename.lastIndexOf('/');
                    if (slashPos < 0) {
                        slashPos = shortFilename.lastIndexOf('\\');
                    }
                    if (slashPos >= 0) {
                        shortFilename = shortFilename.substring(slashPos +
                                                                1);
                    }
                }
                // Posted under the same id that startForeground used, so the foreground
                // notification itself shows the file name and progress. The byte counts are
                // narrowed to int for setProgress.
                Notification notification = getNotificationBuilder()
                    .setContentText(shortFilename)
                    .setProgress((int)total, (int)progress, false)
                    .build();
                notificationManager.notify(R.id.audio_download_notification,
                                           notification);
            }
            // Marks the item CANCELLED. The count drops only for a download tagged with the
            // current cache file or still pending here, and removal from the pending set and the
            // zero check work as in the DOWNLOADED branch.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cache.containsItem(fromUri)) {
                    return;
                }
                cache.setItemState(fromUri,
                                   CacheItem.CacheItemState.CANCELLED);
                if (forCurrentCache || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Marks the item ERROR and passes on the downloader's message when it has one,
            // otherwise sends a bare error with an empty file. The pending and count bookkeeping
            // then matches the CANCELLED branch.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cache.containsItem(fromUri)) {
                    return;
                }
                cache.setItemState(fromUri,
                                   CacheItem.CacheItemState.ERROR);
                String errorMessage =
                    intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
                if (forCurrentCache || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Announces a cache file that was loaded or merged, by its file name rather than by any uri.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell a cancelled save from a
     * cancelled load by action alone.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's results only for the name in savingFilename. Each accepted outcome
     * clears savingFilename, so that file may be saved again, and then starts the load queued in
     * pendingFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        // loadCache clears pendingFilename itself when it starts that name. The
                        // next line also clears it when loadCache returned early because the same
                        // file was already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Skips an empty name, a null map, or a save of the file already being saved. A save of a
     * different file is started even while one is running, and savingFilename then follows only
     * the newest. The map is registered under the name before the saver is started.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename the current cache. If no map is registered under that name, an empty one (with
     * saveOldCache, the current one) is registered and a load is started. The loaded result
     * arrives in AudioCacheLoaderReceiver, which calls this again. currentFilename is updated last.
     */
    private void switchCache(String filename, boolean saveOldCache) {
        AudioCacheMap targetCache = findCache(filename);
        if (targetCache == null) {
            // Without saveOldCache, the old map is dropped for a fresh empty one. With it, the
            // current map is kept and registered under the new name, so its items carry over into
            // the file being loaded.
            if (!saveOldCache || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // The adopted map is given this service's listeners, because it now replaces the
            // current map and must report deletions and status changes here.
            targetCache.changeListener = mapListener;
            targetCache.statusListener = statusListener;
            // Example: selectCache called while no file is current passes saveOldCache true, so
            // items gathered before any file was chosen are merged into the selected file's map.
            if (saveOldCache && cache != null) {
                if (targetCache != cache) {
                    targetCache.mergeFrom(cache);
                }
            }
            cache = targetCache;
        }
        // Updated even when a load has only just been started, so the loader's LOADED broadcast
        // for this name matches currentFilename in the loader receiver.
        currentFilename = filename;
    }

    /**
     * Static, so it outlives one service instance and is shared by all callers of the public
     * static methods. It is a ConcurrentHashMap created on first registration, and since that type
     * rejects null keys and values, the methods below guard against them.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null map removes the entry, and a non-null one replaces any earlier map under that name.
     * An empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (map != null) {
            cacheRegistry.put(filename, map);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Stores a per-file flag, PREF_PREFIX_NOTFOUND followed by the name, in private shared
     * preferences. mergeCache consults it through isNotFound and skips flagged files, and this
     * class never resets the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                         context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
        // apply writes to disk in the background, but the in-memory value is visible to isNotFound
        // at once.
        editor.apply();
    }

    /**
     * False for an empty name, when preferences are unavailable, or when the flag was never set.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                         context.MODE_PRIVATE);
            if (prefs != null) {
                notFound =
                    prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save; startSaver then skips the save if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Called by selectCache before it switches away, so the old map is registered and saved under
     * its own name.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves the active map, whatever name is passed, so ACTION_SAVE_CACHE with another file
     * name writes the current map to that file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips an empty name or a load already running for it. The loader receiver clears
     * loadingFilename on LOADED for the current file, on CANCELLED, and on non-merge
     * FILE_NOT_FOUND or ERROR for that name.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * A broadcast carrying EXTRA_MERGE_AND_DELETE is treated as the result of a mergeCache
     * request, and one without it as the result of loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // For a merge, the other file's map is looked up in the registry, takes in the
                // current map's items and becomes the current map, registered under
                // currentFilename. The other file's stored copy is then deleted, flagged as not
                // found and dropped from the registry. If the registry has no map under that name,
                // nothing happens.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (!filename.equals(currentFilename)) {
                        AudioCacheMap targetCache = findCache(filename);
                        if (targetCache != null) {
                            targetCache.changeListener = mapListener;
                            targetCache.statusListener = statusListener;
                            if (targetCache != cache && cache != null) {
                                targetCache.mergeFrom(cache);
                            }
                            cache = targetCache;
                            registerCache(currentFilename, cache);

                            // Delete the merged cache.
                            File oldCache = getFileStreamPath(filename);
                            String oldCachePath = oldCache.getAbsolutePath();
                            if (oldCache.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                        // Don't care if the delete worked or not.
                                    }
                                }).execute(oldCachePath);
                            }
                            // Flagged while the delete is still running, so mergeCache refuses
                            // this file even if the delete fails.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                            // Stamped so the merged map counts as unsaved and is written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename.equals(currentFilename)) {
                    // With saveOldCache true, switchCache adopts the map registered under this
                    // name and merges the current map into it when the two are different objects.
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after the result is applied, so loadCache refused any second
                    // request for this name in the meantime.
                    loadingFilename = "";
                }
            }
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge, a missing file is only flagged, so mergeCache will not request it
            // again. For a normal load, it is reported as a bare error.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Merge errors are dropped without setting the not-found flag, so a later mergeCache
            // may try that file again.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's results for downloads recorded in another cache file. SAVED always
     * broadcasts DOWNLOADED and fires any autoplay intent found in its extras. SAVED, CANCELLED
     * and ERROR lower the count only for a uri that is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                                                              false);
                    if (autoplay) {
                        PendingIntent playerIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playerIntent != null) {
                            try {
                                playerIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore errors when playing
                                // automatically after download.
                            }
                        }
                    }
                    // Example: a uri unknown to the current map and tagged with another cache file
                    // skipped the downloader receiver's bookkeeping, so it is still pending when
                    // this arrives, and the count is lowered here instead.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Expects a non-null filename and ignores an empty one; selecting the file already current
     * does nothing. Otherwise the current map is first saved under its old name, if it has one.
     * saveOldCache is true only when there was no map or no current name, so items gathered before
     * any file was chosen carry over, while those of a named cache do not.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                }
            }
            switchCache(filename,
                        cache == null ||
                        currentFilename == null ||
                        currentFilename.length() <= 0);
        }
    }
    /**
     * Ignores an empty name, a file flagged as not found, and the current file. The result is
     * handled in the merge branch of AudioCacheLoaderReceiver.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) &&
            !filename.equals(currentFilename)) {
            // Load the other cache file so it is merged into the current one and then deleted.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up everything the other methods rely on: the broadcast manager, the notification
     * manager and channel, a usable map with statusListener attached, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The channel id must match the
        // one getNotificationBuilder passes, or the notifications would have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or AudioCacheMap.EMPTY with a fresh one, then installs
        // statusListener, which the field initializer does not set.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cache.statusListener = statusListener;
        if (fileDownloaderReceiver == null) {
            // CATEGORY_DEFAULT is added to each filter because a broadcast matches only if every
            // one of its categories appears in the filter.
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver,
                                                  filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                                                  filter);
                // Cleared on registration so that no name left from before can block a new save;
                // loadingFilename below is cleared for the same reason.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                                                  filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                                                  filter);
            }
        }
    }

    /**
     * Routes start intents by action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it, and the action here is read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current cache file. With EXTRA_ONLY_IF_CHANGED, the
            // save is skipped unless a change is newer than the last completed save.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current cache file, as for saving.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Start-command form of download: EXTRA_OVERWRITE becomes forceDownload, and
            // EXTRA_AUTOPLAY together with its PendingIntent becomes the player request. The
            // boolean result is discarded.
            boolean forceDownload =
                intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean loadPlayer =
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playerIntent =
                (PendingIntent)
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(intent.getStringExtra(EXTRA_FROM_URI),
                     forceDownload, loadPlayer, playerIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // The result is discarded, so a caller using this action gets no report of an offline
            // or unknown uri.
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to bind and rebind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so broadcasts from helpers still running are no longer
     * handled. saveIfChanged must run before the map is nulled, because startSaver returns early
     * for a null map. Clearing the listeners and the field then turns later controller calls into
     * no-ops.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.changeListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    // Protected members.
    protected static final String ACTION_START = "com.miritix.michaelbolton.AudioCache.action.START";
    /**
     * EXTRA_FILENAME and EXTRA_ONLY_IF_CHANGED are both optional with this action.
     */
    protected static final String ACTION_SAVE_CACHE = "com.miritix.michaelbolton.AudioCache.action.SAVE_CACHE";
    /**
     * EXTRA_FILENAME is optional and defaults to the current cache file.
     */
    protected static final String ACTION_LOAD_CACHE = "com.miritix.michaelbolton.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand without any effect.
     */
    protected static final String ACTION_SET_ITEM = "com.miritix.michaelbolton.AudioCache.action.SET_ITEM";
    /**
     * Reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT.
     */
    protected static final String ACTION_DOWNLOAD = "com.miritix.michaelbolton.AudioCache.action.DOWNLOAD";
    /**
     * Reads EXTRA_FROM_URI and deletes that uri's file through deleteFile.
     */
    protected static final String ACTION_DELETE = "com.miritix.michaelbolton.AudioCache.action.DELETE";
    // Broadcast actions.
    protected static final String BROADCAST_LOADED = "com.miritix.michaelbolton.AudioCache.broadcast.LOADED";
    /**
     * Carries EXTRA_FROM_URI and EXTRA_TO_PATH; DELETED, DOWNLOADING and ALREADY_IN_CACHE carry
     * the same pair.
     */
    protected static final String BROADCAST_DOWNLOADED = "com.miritix.michaelbolton.AudioCache.broadcast.DOWNLOADED";
    protected static final String BROADCAST_DELETED = "com.miritix.michaelbolton.AudioCache.broadcast.DELETED";
    protected static final String BROADCAST_DOWNLOADING = "com.miritix.michaelbolton.AudioCache.broadcast.DOWNLOADING";
    /**
     * Carries EXTRA_STATUS as the state's enum name and EXTRA_FILE as the uri.
     */
    protected static final String BROADCAST_STATUS_CHANGE = "com.miritix.michaelbolton.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Carries EXTRA_FILENAME, the cache file that was saved; LOADED and CANCELLED also identify
     * their file by EXTRA_FILENAME.
     */
    protected static final String BROADCAST_SAVED = "com.miritix.michaelbolton.AudioCache.broadcast.SAVED";
    protected static final String BROADCAST_ALREADY_IN_CACHE = "com.miritix.michaelbolton.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Carries EXTRA_FILE, a uri or an empty string, and EXTRA_ERROR_MESSAGE only when readable
     * text exists.
     */
    protected static final String BROADCAST_ERROR = "com.miritix.michaelbolton.AudioCache.broadcast.ERROR";
    protected static final String BROADCAST_CANCELLED = "com.miritix.michaelbolton.AudioCache.broadcast.CANCELLED";
    // Actions and broadcasts of the helper services.
    protected static final String DOWNLOADER_ACTION_CANCEL = "com.miritix.michaelbolton.FileDownloader.action.CANCEL";
    /**
     * Heard by FileDownloaderReceiver, which matches each one to a cache through
     * EXTRA_AUDIO_CACHE_FILENAME.
     */
    protected static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.miritix.michaelbolton.FileDownloader.broadcast.DOWNLOADED";
    protected static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.miritix.michaelbolton.FileDownloader.broadcast.DOWNLOADING";
    protected static final String DOWNLOADER_BROADCAST_PROGRESS = "com.miritix.michaelbolton.FileDownloader.broadcast.PROGRESS";
    protected static final String DOWNLOADER_BROADCAST_CANCELLED = "com.miritix.michaelbolton.FileDownloader.broadcast.CANCELLED";
    protected static final String DOWNLOADER_BROADCAST_ERROR = "com.miritix.michaelbolton.FileDownloader.broadcast.ERROR";
    /**
     * Heard by AudioCacheSaverReceiver and matched by EXTRA_FILENAME against savingFilename.
     */
    protected static final String SAVER_BROADCAST_SAVED = "com.miritix.michaelbolton.AudioCacheSaver.broadcast.SAVED";
    protected static final String SAVER_BROADCAST_CANCELLED = "com.miritix.michaelbolton.AudioCacheSaver.broadcast.CANCELLED";
    protected static final String SAVER_BROADCAST_ERROR = "com.miritix.michaelbolton.AudioCacheSaver.broadcast.ERROR";
    /**
     * Heard by AudioCacheLoaderReceiver. EXTRA_MERGE_AND_DELETE separates merge results from those
     * of a normal load.
     */
    protected static final String LOADER_BROADCAST_LOADED = "com.miritix.michaelbolton.AudioCacheLoader.broadcast.LOADED";
    protected static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.miritix.michaelbolton.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    protected static final String LOADER_BROADCAST_CANCELLED = "com.miritix.michaelbolton.AudioCacheLoader.broadcast.CANCELLED";
    protected static final String LOADER_BROADCAST_ERROR = "com.miritix.michaelbolton.AudioCacheLoader.broadcast.ERROR";
    /**
     * Sent to the updater with the downloader's extras plus EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY
     * and EXTRA_PATH.
     */
    protected static final String UPDATER_ACTION_SET_DOWNLOADED = "com.miritix.michaelbolton.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Heard by AudioCacheUpdaterReceiver, which reads the uri from EXTRA_KEY and the path from
     * EXTRA_PATH.
     */
    protected static final String UPDATER_BROADCAST_SAVED = "com.miritix.michaelbolton.AudioCacheUpdater.broadcast.SAVED";
    protected static final String UPDATER_BROADCAST_CANCELLED = "com.miritix.michaelbolton.AudioCacheUpdater.broadcast.CANCELLED";
    protected static final String UPDATER_BROADCAST_ERROR = "com.miritix.michaelbolton.AudioCacheUpdater.broadcast.ERROR";
    // Broadcast extras.
    protected static final String EXTRA_FROM_URI = "com.miritix.michaelbolton.extra.FROM_URI";
    protected static final String EXTRA_TO_PATH = "com.miritix.michaelbolton.extra.TO_PATH";
    protected static final String EXTRA_FILENAME = "com.miritix.michaelbolton.extra.FILENAME";
    /**
     * The updater exchange uses EXTRA_KEY and EXTRA_PATH for the uri and path, where the
     * downloader uses EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    protected static final String EXTRA_KEY = "com.miritix.michaelbolton.extra.KEY";
    protected static final String EXTRA_PATH = "com.miritix.michaelbolton.extra.PATH";
    /**
     * Holds a uri in STATUS_CHANGE and ERROR broadcasts, unlike EXTRA_FILENAME, which names a
     * cache file.
     */
    protected static final String EXTRA_FILE = "com.miritix.michaelbolton.extra.FILE";
    protected static final String EXTRA_STATUS = "com.miritix.michaelbolton.extra.STATUS";
    protected static final String EXTRA_AUTOPLAY = "com.miritix.michaelbolton.extra.AUTOPLAY";
    protected static final String EXTRA_AUTOPLAY_INTENT = "com.miritix.michaelbolton.extra.AUTOPLAY_INTENT";
    protected static final String EXTRA_OVERWRITE = "com.miritix.michaelbolton.extra.OVERWRITE";
    protected static final String EXTRA_ONLY_IF_CHANGED = "com.miritix.michaelbolton.extra.ONLY_IF_CHANGED";
    /**
     * Set to the wall-clock millis at which a download or cancel request was made.
     */
    protected static final String EXTRA_TIMESTAMP = "com.miritix.michaelbolton.extra.TIMESTAMP";
    /**
     * The tag compared with currentFilename to tell whether a downloader event belongs to the
     * current cache.
     */
    protected static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miritix.michaelbolton.extra.AUDIO_CACHE_FILENAME";
    protected static final String EXTRA_ACCEPT_HEADER = "com.miritix.michaelbolton.extra.ACCEPT_HEADER";
    protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miritix.michaelbolton.extra.UNACCEPTABLE_MIME_TYPES";
    protected static final String EXTRA_ERROR_MESSAGE = "com.miritix.michaelbolton.extra.ERROR_MESSAGE";
    /**
     * Set on requests from mergeCache and read back from the loader's broadcasts.
     */
    protected static final String EXTRA_MERGE_AND_DELETE = "com.miritix.michaelbolton.extra.MERGE_AND_DELETE";
    /**
     * Both byte counts are read as longs, defaulting to 0, before being narrowed for the progress
     * bar.
     */
    protected static final String EXTRA_PROGRESS_BYTES = "com.miritix.michaelbolton.extra.PROGRESS_BYTES";
    protected static final String EXTRA_TOTAL_BYTES = "com.miritix.michaelbolton.extra.TOTAL_BYTES";
    /**
     * Channel id shared by the channel created in onCreate and the notification builder.
     */
    protected static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of the per-file preference keys written by markNotFound and read by isNotFound.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
}

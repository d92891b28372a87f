package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * IntentService that downloads a file and broadcasts its progress
 *
 */

public class FileDownloader extends IntentService {

    /**
     * These are volatile because onStartCommand writes and reads them on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * This is replaced for each download, so a cancel only flags the listener of the download
     * currently running.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the specified URI to the specified path.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        // Make sure input parameters are valid
        if (fromUri == null || toPath == null) {
            // No broadcast is sent here; onHandleIntent reports missing parameters before calling
            // this.
            return null;
        }

        File toFile = new File(toPath);

        // Handle the case where toPath points to a directory instead of a file
        if (toFile.isDirectory()) {
            // The name is guessed from the URI alone, with no Content-Disposition or MIME type.
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // Don't download to a file that already exists if overwrite is disabled
        if ((!overwrite) && (toFile.exists())) {
            // An existing file counts as a finished download, so the caller still sends DOWNLOADED
            // without any DOWNLOADING.
            return toFile;
        }

        // Acquire wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().
                getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes on without the lock if acquiring it is not supported.
                    e.printStackTrace();
                }
            }

            String toAbsPath = toFile.getAbsolutePath();

            // Broadcast that we are downloading a file
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.miritix.michaelbolton.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The caller's extras are copied first so that the FROM_URI and TO_PATH set below
                // take precedence.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.miritix.michaelbolton.extra.TO_PATH", toAbsPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Download the file
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));  // Make a copy of intent
            // This blocks until the download finishes, fails or is stopped by onProgress returning
            // true.
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);

        } finally {
            if (wifiLock != null) {
                // The lock may not be held if acquire threw above.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        // Null after an error stops onHandleIntent from sending DOWNLOADED.
        return null;
    }

    /**
     * Broadcast that the download is being cancelled
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.michaelbolton.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that an error has occurred
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.michaelbolton.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.miritix.michaelbolton.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener makes a running download stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only to keep the start ids in step.
        if ("com.miritix.michaelbolton.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These are kept in fields so that a CANCEL arriving through onStartCommand can match
        // against the current download.
        fromUri = intent.getStringExtra("com.miritix.michaelbolton.extra.FROM_URI");
        // 0 means no timestamp, and it matches any cancel request.
        timestamp = intent.getLongExtra("com.miritix.michaelbolton.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.miritix.michaelbolton.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.miritix.michaelbolton.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.michaelbolton.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.miritix.michaelbolton.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Check if the download was cancelled
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            // Broadcast that the file downloaded successfully
            String toAbsPath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.miritix.michaelbolton.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.miritix.michaelbolton.extra.TO_PATH", toAbsPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL takes effect at once instead of waiting behind
        // the running download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.miritix.michaelbolton.FileDownloader.action.CANCEL")) {
                    String fromUriToCancel = intent.getStringExtra("com.miritix.michaelbolton.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.miritix.michaelbolton.extra.TIMESTAMP", 0);
                    // A zero on either side always matches. Otherwise the cancel must not be
                    // older: with a download at 1000, a cancel at 900 is ignored and one at 1000
                    // or 1200 applies.
                    boolean shouldCancel = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);

                    // Cancel if fromUri is not set, or if it's set and matches this instance's URI (and the timestamp approves)
                    if ((fromUriToCancel == null) || (fromUriToCancel.length() > 0 && fromUriToCancel.equals(fromUri) && shouldCancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The CANCEL intent is still passed on to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts download progress to the main app
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returns the increment of bytes between progress updates.  For small
         * downloads, updates are reported every 2 MB.  As the
         * filesize increases, the increment becomes larger.
         *
         * @return increment in number of bytes
         */
        @Override
        public final int getProgressStep() {
            // For 10 MB, 5% is 524288, so 2 MB is used; for 100 MB it is 5242880. The two meet at
            // 40 MB. Before setTotalBytes the step is 2 MB, and the cast caps very large values at
            // Integer.MAX_VALUE.
            return Math.max((int) (0.05 * totalBytes), 2097152);  // 5% or 2 MB, whichever is largest
        }

        /**
         * Broadcasts the download progress to the main app
         *
         * @param progressBytes number of bytes downloaded so far
         * @return true if the download should be cancelled, or false to continue
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and returning true asks the
            // downloader to stop.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.miritix.michaelbolton.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.miritix.michaelbolton.extra.PROGRESS_BYTES", progressBytes);
                // This is 0 until setTotalBytes has been called.
                broadcastIntent.putExtra("com.miritix.michaelbolton.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        /**
         * Sets the file size of the download
         *
         * @param fileSize size of the file in bytes
         */
        @Override
        public final void setTotalBytes(long fileSize) {
            this.totalBytes = fileSize;
        }
    }
}

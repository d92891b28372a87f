/*
 * Runs as an IntentService, handling one request at a time on a worker thread. onHandleIntent
 * reads the track, sound type and asset folder from prefixed extras. copy picks the folder, opens
 * the source and hands off to insert and write. From Android 10 on, copy writes through the media
 * store; before that, it writes a file into the public folder and then registers it. The returned
 * content URI becomes the default sound, and a local broadcast reports the outcome with the
 * request's extras attached.
 */
package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store flagged for that use and
 * sets it as the default of its type. Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both result actions are built from this prefix, for example PREFIX +
     * "RINGTONE_TYPE" for the sound type.
     */
    private static final String PREFIX = "com.miritix.michaelbolton.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and changes only after the default is set, so any exception
        // in between leaves ERROR.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type gives -1. copy then finds no folder for it and throws
            // IllegalArgumentException, which is caught below.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("No track that can be copied");
            }
            Uri sound = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            // Reached only after copy has returned an entry whose content has been fully written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // The media store and settings refuse with runtime exceptions; all end in ERROR.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the request's extras over, so a receiver can tell which track and type the
        // result belongs to.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the track (an asset under the folder, a file or a remote file) into the shared
     * folder of the sound's type; returns its media store entry.
     */
    private Uri copy(AudioItem item, String assetFolder, int type) throws IOException {
        // Only the three RingtoneManager types map to a folder. Any other value, including -1,
        // gives null and fails the check below.
        String folderType = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        String name = item.isRemote() ? Uri.parse(path).getLastPathSegment()
            : path.substring(path.lastIndexOf('/') + 1);
        if (folderType == null || name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Cannot set " + item.uri + " as sound type " + type);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE,
            item.title != null && item.title.length() > 0 ? item.title : name);
        // The guess uses only the file extension. An unknown extension returns null, and the
        // column is left out.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three use flags is true, matching the chosen folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // An asset path is resolved under assetFolder when one is given, so "audio" and "bell.ogg"
        // open "audio/bell.ogg". The stream is opened before the try, so the finally closes it on
        // every later path.
        InputStream in = item.isAsset() ? getAssets().open(assetFolder == null || assetFolder.isEmpty()
            ? path : assetFolder + "/" + path)
            : item.isRemote() ? new URL(path).openStream() : new FileInputStream(path);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the shared folders take new files only through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderType + "/");
                Uri sound = insert(values);
                try {
                    write(in, getContentResolver().openOutputStream(sound));
                }
                catch (IOException e) {
                    // A failed write removes the half-filled entry before the exception
                    // propagates.
                    getContentResolver().delete(sound, null, null);
                    throw e;
                }
                return sound;
            }
            File folder = Environment.getExternalStoragePublicDirectory(folderType);
            // An existing folder is accepted; mkdirs is tried only when the folder is missing.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to make " + folder);
            }
            File file = new File(folder, name);
            // A file of the same name is truncated and overwritten. Its absolute path then goes
            // into DATA, so the store's entry points at it.
            write(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(values);
        }
        finally {
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The resolver returns null when the provider refuses the row. This becomes an
        // IOException, like the other failures.
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can yield null. The caller keeps ownership of in, while out is always
        // closed here.
        if (out == null) {
            throw new IOException("Nowhere to write");
        }
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end and may fill less than the buffer, so only count bytes
            // are written each time.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}

package com.miritix.michaelbolton;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records by URI, oldest first. Past its capacity the oldest record is dropped and its
 * file deleted. Synchronized: the loader, saver and updater use maps on their worker threads.
 */
class AudioCacheMap {
    /** Told of the files the map deletes by itself. */
    interface ChangeListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /** Stands for no cache at all; compared by identity. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    volatile AudioCacheController.StatusListener statusListener;
    volatile ChangeListener changeListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, ChangeListener changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    /** Adds a record as the newest; past the capacity the oldest goes, with its file. */
    private CacheItem add(String uri, CacheItem item) {
        items.put(uri, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            String path = dropped.getValue().path;
            if (dropped.getValue().saved && path.length() > 0) {
                File file = new File(path);
                boolean deleted = file.delete() || !file.exists();
                ChangeListener listener = changeListener;
                if (listener != null) {
                    listener.onDeleted(dropped.getKey(), path, deleted);
                }
            }
        }
        return item;
    }

    /** The record of uri, made when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : add(uri, new CacheItem());
    }

    synchronized void setTotalBytes(String uri, int totalBytes) {
        item(uri).totalBytes = totalBytes;
    }

    synchronized void updateProgress(String uri, int progress, CacheItem.CacheItemState state) {
        item(uri).progress = progress;
        setItemState(uri, state);
    }

    /** Sets the state and reports it to the status listener. */
    synchronized void setItemState(String uri, CacheItem.CacheItemState state) {
        item(uri).state = state;
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setItemSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    /** Whether the record says the URI's file is saved (the file itself may be gone). */
    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved && item.path.length() > 0;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The folder of the downloaded audio, in the app's files. */
    String getDirectory() {
        return new File(AudioApplication.getInstance().getFilesDir(), "audio_cache").getPath();
    }

    /** A path in the folder named after the URI's file, its hash first so URIs never share one. */
    String createPath(String uri) {
        return new File(getDirectory(),
            Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    synchronized CacheItem.CacheItemState getItemState(String uri) {
        return getItem(uri).state;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    synchronized void setSavedPosition(String uri, int position) {
        item(uri).savedPosition = position;
    }

    /** Takes in other's records, as the newest; they replace records of the same URIs. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                items.remove(entry.getKey());
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the records to file as a JSON array, replacing the file whole. */
    synchronized void save(File file) throws IOException {
        JSONArray records = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("saved", item.saved).put("path", item.path).put("progress", item.progress)
                    .put("totalBytes", item.totalBytes).put("savedPosition", item.savedPosition));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads the records save wrote; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray records = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String uri = record.getString("uri");
                map.setPath(uri, record.getString("path"));
                CacheItem item = map.item(uri);
                item.state = CacheItem.CacheItemState.valueOf(record.getString("state"));
                item.saved = record.getBoolean("saved");
                item.progress = record.getInt("progress");
                item.totalBytes = record.getInt("totalBytes");
                item.savedPosition = record.getInt("savedPosition");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

/*
 * Keeps an ordered copy of a track list with a current index that is either -1 or a valid
 * position, and moves that index by the shuffle and repeat modes. Builder fills a list straight
 * from string-array resources. PlaylistFile writes a list's fields and tracks as JSON to the app's
 * files and reads them back. Expander makes a list from the same arrays but replaces each .m3u or
 * .pls entry with the tracks it names, read from the assets or over HTTP. Both extend Work, whose
 * volatile state lets another thread watch progress and cancel.
 */
package com.miritix.michaelbolton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, and the modes that decide what plays next.
 */
class Playlist {

    enum Type {
        AUTOMATIC
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the list moves on: the listener asked, or the track came to its end. */
    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * The identity isSamePlaylist compares; a null id makes a list match no other list, not even
     * one with the same tracks.
     */
    String id;
    String title;
    String description;
    String album;
    String artist;
    String genre;
    String ownerClass;
    /** The assets folder the asset tracks' uris are relative to; "" for the assets' root. */
    String assetFolder = "";
    Type type = Type.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Save doesn't write this field, so a list read back through PlaylistFile starts as Stopped.
     */
    AudioService.State state = AudioService.State.Stopped;

    /**
     * The constructor copies the given list, so later changes to the caller's list don't reach
     * this one, and shuffle reorders only this copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; next() from -1 on a non-empty list moves to index 0, because -1 +
     * 1 is 0.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
    }

    /** A list is expandable when one of its entries is a playlist file. */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Returns at the first playlist file it finds; an empty array gives false.
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /** An .m3u or .pls file, whatever its query string. */
    static boolean isPlaylistFile(String uri) {
        if (uri == null) {
            return false;
        }
        // Lowercased with Locale.US so the suffix test doesn't depend on the device's locale, and
        // the query is cut off first: "MIX.M3U?x=1" becomes "mix.m3u" and matches.
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** Playlists share no state with each other, so there is nothing to check. */
    static void checkConsistency() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size - 1; an empty list has none.
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Any out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index isn't clamped: 5 in a three-track list clears the current track to
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int ix = 0; ix < items.size(); ++ix) {
            // Matches by AudioItem.sameAs, and the first match wins when a track appears twice.
            if (items.get(ix).sameAs(item)) {
                return ix;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int ix = 0; ix < items.size(); ++ix) {
            // A null uri matches nothing; otherwise the comparison is exact and case-sensitive.
            if (uri != null && uri.equals(items.get(ix).uri)) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next. At a track's end ONE_TRACK repeats it; past the last
     * track ALL_TRACKS and a listener's request start again at the first, and a track's end with
     * any other mode stops: false, and the current track stays.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // The valid-index test lets a list with no current track fall through and start at index
        // 0, instead of repeating nothing.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            return true;
        }
        // With three tracks, index 1 moves to 2; from index 2 the list is past its end and the
        // repeat mode decides.
        if (currentIndex + 1 < items.size()) {
            ++currentIndex;
            return true;
        }
        // A listener's request wraps to the first track even when repeat is OFF; only a track's
        // natural end can stop the list.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before; from the first, ALL_TRACKS goes round to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // From the first track, or from -1, without ALL_TRACKS the index lands on 0, so previous()
        // returns true for any non-empty list.
        if (currentIndex > 0) {
            --currentIndex;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
        else {
            currentIndex = 0;
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    void shuffle() {
        // The current track is taken before the shuffle and found again after it, so the index
        // follows the track to its new place.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Comparing sizes first lets the loop below index both lists safely.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int ix = 0; ix < items.size(); ++ix) {
            if (!items.get(ix).sameAs(other.items.get(ix))) {
                return false;
            }
        }
        return true;
    }

    boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared; two lists with this id may still hold different tracks, which
        // is what matches() adds.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    boolean matches(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * Builds a list from the track arrays of the resources.
     */
    static class Builder {
        /**
         * Serves as both the id and the title of the built list.
         */
        String name;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Builder(Context context) {
        }

        Builder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Each array is read in full; shorter title, description or type arrays are padded by
            // entry() below.
            addEntries(items, resources.getStringArray(filesResId),
                resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId),
                resources.getStringArray(trackTypesResId));
            return this;
        }

        Playlist build() {
            // The constructor copies items, so tracks added after build() don't change a list
            // already built.
            Playlist playlist = new Playlist(name, name, items);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            return playlist;
        }
    }

    private static String entry(String[] values, int index) {
        // Gives "" for a missing array or an index past its end: with three files and two titles,
        // the third track's title is "".
        return values != null && index < values.length ? values[index] : "";
    }

    private static void addEntries(List<AudioItem> items, String[] files, String[] titles,
            String[] descriptions, String[] trackTypes) {
        // The files array alone sets how many tracks are made.
        for (int ix = 0; ix < files.length; ++ix) {
            items.add(new AudioItem(files[ix], entry(titles, ix), entry(descriptions, ix),
                AudioItem.Type.fromName(entry(trackTypes, ix), files[ix])));
        }
    }

    /**
     * A load, save or expansion, whose state the managers read, and set to CANCELLED, from
     * another thread.
     */
    abstract static class Work {
        enum State {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a cancel written on one thread is seen by the loops and checks running on
         * another.
         */
        volatile State state = State.IDLE;

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files and loads it back.
     */
    static class PlaylistFile extends Work {
        /** When the loaded file was last written, in milliseconds since the epoch. */
        long lastModified;
        private Playlist playlist;
        private String json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        void load(Context context, String filename) throws IOException {
            // The states go STARTED, then RUNNING while reading, then DONE; a missing file sets
            // FAILED before the exception.
            state = State.STARTED;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before the cancel check, so lastModified is set even when the load is
            // cancelled.
            lastModified = file.lastModified();
            if (state == State.CANCELLED) {
                return;
            }
            // A cancel that lands after this line doesn't stop the read, but the test below leaves
            // the state CANCELLED instead of DONE.
            state = State.RUNNING;
            // Closed in the finally block whether the read succeeds or fails.
            InputStream in = new FileInputStream(file);
            try {
                json = readText(in);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finally {
                in.close();
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** The loaded list; IOException when the file doesn't hold one. */
        Playlist toPlaylist(Context context) throws IOException {
            try {
                // toPlaylist reads the json kept by load(), so load must come first; missing
                // required keys throw JSONException and unknown enum names
                // IllegalArgumentException, and each becomes an IOException with state FAILED.
                JSONObject root = new JSONObject(json);
                JSONArray tracks = root.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int ix = 0; ix < tracks.length(); ++ix) {
                    JSONObject track = tracks.getJSONObject(ix);
                    AudioItem item = new AudioItem(track.getString("uri"),
                        track.optString("title", ""), track.optString("description", ""),
                        AudioItem.Type.valueOf(track.getString("type")));
                    // The JSON library drops a key whose value is put as null, so a null field
                    // saved by save() comes back here as null through this default.
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(root.optString("id", null), root.optString("title", null), items);
                loaded.description = root.optString("description", null);
                loaded.album = root.optString("album", null);
                loaded.artist = root.optString("artist", null);
                loaded.genre = root.optString("genre", null);
                loaded.ownerClass = root.optString("ownerClass", null);
                loaded.assetFolder = root.optString("assetFolder", "");
                // A missing mode or type falls back to the same defaults a new Playlist has.
                loaded.type = Type.valueOf(root.optString("type", Type.AUTOMATIC.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(
                    root.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(root.optString("repeatMode", RepeatMode.OFF.name()));
                // Goes through setCurrentIndex, so a saved index beyond the loaded tracks becomes
                // -1.
                loaded.setCurrentIndex(root.optInt("currentIndex", -1));
                return loaded;
            }
            catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + e.getMessage(), e);
            }
        }

        /** Writes the list to a new file that then takes the old one's place. */
        void save(Context context, String filename) throws IOException {
            // Save has no STARTED step: it goes straight to RUNNING, then DONE or FAILED.
            state = State.RUNNING;
            String text;
            try {
                JSONObject root = new JSONObject();
                root.put("id", playlist.id);
                root.put("title", playlist.title);
                root.put("description", playlist.description);
                root.put("album", playlist.album);
                root.put("artist", playlist.artist);
                root.put("genre", playlist.genre);
                root.put("ownerClass", playlist.ownerClass);
                root.put("assetFolder", playlist.assetFolder);
                root.put("type", playlist.type.name());
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                root.put("tracks", tracks);
                text = root.toString();
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            // Writing to a .tmp file and then renaming means the old file stays whole until the
            // new one is complete; if the rename fails the temp file is deleted and the state set
            // to FAILED.
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                // UTF-8, the same encoding readText decodes on load.
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                state = State.FAILED;
                throw new IOException("Unable to write " + file.getPath());
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a list from the track arrays, putting the tracks a playlist file lists (.m3u or
     * .pls, from the assets or over HTTP) in the place of that file.
     */
    static class Expander extends Work {
        String description;
        String album;
        String artist;
        String genre;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // A cancel that arrives before addTracks isn't undone here, so build() will still
            // return null.
            if (state != State.CANCELLED) {
                state = State.STARTED;
            }
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /** The expanded list, or null when cancelled or a playlist file can't be read. */
        Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // The cancel check runs before each file, so a cancel stops the work between
                // files; an expansion already under way finishes first.
                for (int ix = 0; ix < files.length && state != State.CANCELLED; ++ix) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, ix), files[ix]);
                    if (isPlaylistFile(files[ix])) {
                        expand(files[ix], type, entry(descriptions, ix), items);
                    }
                    else {
                        items.add(new AudioItem(files[ix], entry(titles, ix), entry(descriptions, ix), type));
                    }
                }
            }
            catch (IOException e) {
                // A playlist file that can't be read ends the whole build with null, and the state
                // becomes DONE, not FAILED, unless it was cancelled.
                e.printStackTrace();
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
                return null;
            }
            // A cancel during the last file still discards the tracks gathered so far.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            return playlist;
        }

        private void expand(String playlistUri, AudioItem.Type type, String description,
                List<AudioItem> items) throws IOException {
            // After a redirect the entries sit beside the file where it was found.
            String[] found = AudioItem.isRemoteUri(playlistUri) ? download(playlistUri)
                : new String[]{readAsset(playlistUri), playlistUri};
            String text = found[0];
            // Only the part before any "?" is tested, so "list.PLS?id=2" is read as PLS and
            // anything else as M3U.
            boolean pls = playlistUri.toLowerCase(Locale.US).split("\\?")[0].endsWith(".pls");
            List<String[]> entries = pls ? parsePls(text) : parseM3u(text);
            for (String[] entry : entries) {
                String uri = resolve(found[1], entry[0]);
                // Entries keep a live-stream type; otherwise a remote entry becomes URL and a
                // local one keeps the file's type.
                AudioItem.Type entryType = type.isLiveStream() || !AudioItem.isRemoteUri(uri) ? type
                    : AudioItem.Type.URL;
                String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1]
                    : uri.substring(uri.lastIndexOf('/') + 1);
                items.add(new AudioItem(uri, entryTitle, description, entryType));
            }
        }

        /** Each entry: { uri, title or null }; titles come from #EXTINF lines. */
        static List<String[]> parseM3u(String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String title = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                // The text after the first comma names the next uri line: "#EXTINF:123,Song" then
                // "song.mp3" gives { "song.mp3", "Song" }.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
                else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }

        /** Each entry: { uri, title or null }, from the FileN and TitleN keys in order of N. */
        static List<String[]> parsePls(String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            java.util.TreeMap<Integer, String[]> byNumber = new java.util.TreeMap<Integer, String[]>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Lines with no "=", such as a section header, carry no entry.
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Lowercased so "File1" and "file1" are the same key.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                boolean isFile = key.startsWith("file");
                if (!isFile && !key.startsWith("title")) {
                    continue;
                }
                try {
                    // The number follows the prefix: "file12" gives 12; a bare "title" parses ""
                    // and is skipped by the catch.
                    int number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    String[] entry = byNumber.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        byNumber.put(number, entry);
                    }
                    // A repeated key replaces the earlier value for that number.
                    entry[isFile ? 0 : 1] = value;
                }
                catch (NumberFormatException e) {
                    // not a numbered key
                }
            }
            // The TreeMap gives ascending numbers, and a number with a title but no file is
            // dropped.
            for (String[] entry : byNumber.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }

        /**
         * An entry's uri against the playlist file's own: relative entries sit beside it, and an
         * entry starting with / is on the same server as a remote file.
         */
        static String resolve(String playlistUri, String entry) throws IOException {
            // An entry that is itself remote is kept as given.
            if (AudioItem.isRemoteUri(entry)) {
                return entry;
            }
            if (AudioItem.isRemoteUri(playlistUri)) {
                return new URL(new URL(playlistUri), entry).toString();
            }
            if (entry.startsWith("/")) {
                return entry;
            }
            int slash = playlistUri.lastIndexOf('/');
            // A local entry joins the file's folder: "music/list.m3u" with "a.mp3" gives
            // "music/a.mp3"; a path with no slash leaves the entry as it is.
            return slash >= 0 ? playlistUri.substring(0, slash + 1) + entry : entry;
        }

        private static String readAsset(String name) throws IOException {
            // Reads through the application instance's assets, so the names are asset paths, not
            // file paths.
            InputStream in = AudioApplication.getInstance().getAssets().open(name);
            try {
                return readText(in);
            }
            finally {
                in.close();
            }
        }

        /** { the text, the url it came from after any redirect }. */
        private static String[] download(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Fifteen-second limits on connecting and on each read, so a silent server ends in an
            // IOException instead of holding the build.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the whole expansion through the IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                try {
                    // connection.getURL() gives the address after any redirects the connection
                    // followed.
                    return new String[]{readText(in), connection.getURL().toString()};
                }
                finally {
                    in.close();
                }
            }
            finally {
                // Disconnects in the finally block on every path, including a bad status.
                connection.disconnect();
            }
        }
    }

    /** The stream's text as UTF-8, without a byte order mark. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Collects the whole stream in memory before decoding, so a multi-byte character split
        // across reads isn't broken.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        String text = bytes.toString("UTF-8");
        // Drops a leading byte order mark so the first line parses like any other, for example a
        // first "#EXTINF" line.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}

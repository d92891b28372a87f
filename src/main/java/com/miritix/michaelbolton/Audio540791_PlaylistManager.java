package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class: Audio540791_PlaylistManager
 *
 * <p>
 * Description:  Background service that loads, expands and saves playlists
 * </p>
 */
public class Audio540791_PlaylistManager extends IntentService {

    /**
     * Objects to do the lower level work
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Both workers are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.Expander expander;

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    // broadcastManager instance
    private LocalBroadcastManager broadcastManager;
    // true if user has cancelled the background thread
    private volatile boolean cancelled;
    // the current status of the Playlist Manager background thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // the prefix of the intent actions and broadcasts of the Playlist Manager
    private static final String PACKAGE_PREFIX = "com.miritix.michaelbolton.Audio540791.PlaylistManager.";
    // the prefix of the intent extras of the Playlist Manager
    private static final String EXTRA_PREFIX = "com.miritix.michaelbolton.PlaylistManager.extra.";
    // the name of the shared preferences holding the status of the Playlist Manager
    private static final String PREFERENCES_NAME = "com.miritix.michaelbolton.Audio540791.PlaylistManager";
    // the intent action that denotes that the Playlist Manager should begin loading a playlist in the background
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    // the intent action that denotes that the Playlist Manager should begin expanding the current playlist in the background
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    // the intent action that denotes that the Playlist Manager should begin saving the current playlist in the background
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    // the intent action that denotes that the Playlist Manager should cancel the current background thread
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    // the intent extra that contains the playlist filename
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    // the intent extra that contains the playlist ID
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // the intent extra that contains the status of the Playlist Manager
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    // the intent extra that contains the maximum allowed age used to determine if a playlist loaded from disk is 'stale'
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // the intent extras that contain the resource ids of the string arrays used to expand a playlist
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // the intent extra that tells whether an expanded playlist should be saved afterwards
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // the shared preferences key to the field that contains the status of the Playlist Manager
    private static final String KEY_STATUS = "STATUS";
    // the intent broadcast when the Playlist Manager has successfully loaded a playlist
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    // the intent broadcast when the Playlist Manager has not successfully loaded a playlist
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // the intent broadcast when the Playlist Manager has successfully expanded a playlist
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // the intent broadcast when the Playlist Manager has successfully saved a playlist
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    // the intent broadcast when the Playlist Manager has encountered an error
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    // default maximum age in milliseconds after which a playlist on disk is considered "stale"
    static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * createLoadIntent
     * <p>
     * Creates an intent which will result in the loading of the playlist stored in the file playlistFilename
     * </p>
     *
     * @param context the context of the application
     * @param playlistFilename the name of the file from which the playlist should be loaded
     *
     * @return an Intent a caller may use to begin the loading of the play list file indicated by the playlistFilename parameter
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {

        // Explicit component intent, so only this service receives it.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio540791_PlaylistManager.class);

        loadIntent.putExtra(FILENAME, playlistFilename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check

        return loadIntent;
    }

    /**
     * Audio540791_PlaylistManager
     * <p>
     * Constructor
     * </p>
     */
    public Audio540791_PlaylistManager() {

        // The name is given to the worker thread, which handles the intents one at a time in
        // arrival order.
        super("Audio540791_PlaylistManager");
    }

    /**
     * loadPlaylist
     * <p>
     * Loads the playlist file indicated by the parameter playlistFileName
     * </p>
     *
     * @param playlistFileName the name of the file to load from
     * @param maxAgeMillis the maximum age, in milliseconds, of the stored playlist; 0 or less accepts any age
     *
     * @return a Playlist object built from the file identified by the passed in playlistFileName when successful, otherwise null.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field so that a cancel arriving during open or read reaches this load.
        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null) {
            try {
                final long startTime = System.currentTimeMillis();

                this.loader.load(this, playlistFileName);

                // A cancelled or failed open sets no status here, so it stays LOADING and null is
                // returned.
                if (! this.loader.isCancelled() && ! this.loader.isFailed()) {

                    // Age of the stored playlist when loading began; it is negative if the stored
                    // timestamp lies in the future.
                    final long elapsed = (startTime - this.loader.lastModified);

                    // With a one-day limit of 86400000, a file saved 25 hours earlier (90000000
                    // ms) is STALE and is never read; a future timestamp is stale as well.
                    if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfExc) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * getStatus
     * <p>
     * Returns the last known PlaylistStatus set by the Play List Manager as saved in the SharedPreferences
     * </p>
     *
     * @param context a reference to a ContextWrapper
     *
     * @return the last known PlaylistStatus set by the Play List Manager if the named preference exists, otherwise returns PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * getPackagePrefix
     * <p>
     * Returns the package prefix of the Playlist Manager service
     * </p>
     *
     * @return the package prefix of the Playlist Manager service
     */
    public static String getPackagePrefix() {

        return PACKAGE_PREFIX;
    }

    /**
     * setCurrentPlaylist
     * <p>
     * Sets the held copy of the currently playing playlist
     * </p>
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * savePlaylist
     * <p>
     * Saves the playlist to the file indicated by the parameter filename
     * </p>
     *
     * @param playlistToSave the playlist that needs to be saved
     * @param filename the name of the file to save to
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {

        // Null or empty input ends as ERROR_SAVING before any loader is made; a null filename is
        // broadcast without the FILENAME extra.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlistToSave);

        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            // SAVED is recorded before the broadcast, so receivers that call getStatus see the
            // final state.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioExc) {
            ioExc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * setStatus
     * <p>
     * Saves the current status of the playlist manager to Shared Preferences
     * </p>
     *
     * @param newStatus the status to save
     */
    private void setStatus(final PlaylistStatus newStatus) {

        // The in-memory copy feeds the STATUS extra of broadcasts, and the copy committed to
        // preferences serves the static queries.
        Audio540791_PlaylistManager.this.status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * broadcastPlaylistSaved
     * <p>
     * Broadcasts an intent indicating that the playlist has been saved
     * </p>
     *
     * @param filename the name of the file saved
     */
    private void broadcastPlaylistSaved(final String filename) {

        final Intent statusBroadcastIntent = new Intent();

        statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcastIntent.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * broadcastPlaylistLoaded
     * <p>
     * Makes the loaded playlist the current one and broadcasts an intent indicating that it is available for use
     * </p>
     *
     * @param playlist the playlist loaded
     * @param filename the name of the file loaded
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {

        final Intent statusBroadcastIntent = new Intent();

        statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast goes out, so receivers can read it
        // through getCurrentPlaylist.
        currentPlaylist = playlist;
        statusBroadcastIntent.putExtra(FILENAME, filename);
        statusBroadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * broadcastPlaylistNotLoaded
     * <p>
     * Broadcasts an intent indicating that no playlist could be loaded
     * </p>
     *
     * @param filename the name of the file that was to be loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename) {

        final Intent statusBroadcastIntent = new Intent();

        statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING after a failed open.
        statusBroadcastIntent.putExtra(STATUS, this.status.name());
        statusBroadcastIntent.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * broadcastPlaylistExpanded
     * <p>
     * Makes the expanded playlist the current one and broadcasts an intent indicating that it is available for use
     * </p>
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {

        final Intent statusBroadcastIntent = new Intent();

        statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers are told.
        currentPlaylist = playlist;
        statusBroadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * saveStatus
     * <p>
     * Saves the Play List Manager's current status
     * </p>
     *
     * @param key the storage key for the value to save
     * @param value the PlaylistStatus to save
     */
    private void saveStatus(final String key, final PlaylistStatus value) {

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name, which getStatus turns back into a constant with valueOf.
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is on disk before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * broadcastError
     * <p>
     * Broadcasts an intent indicating that there was a playlist manager error
     * </p>
     *
     * @param filename the name of the file concerned; added to the intent if non-null
     * @param playlistId the id of the playlist concerned; added to the intent if non-null
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent statusBroadcastIntent = new Intent();

        statusBroadcastIntent.setAction(BROADCAST_ERROR);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcastIntent.putExtra(STATUS, this.status.name());

        if (filename != null) {
            statusBroadcastIntent.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            statusBroadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * getCurrentPlaylist
     * <p>
     * Gets the held copy of the currently playing playlist
     * </p>
     *
     * @return a reference to the playlist currently in use
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * isExpanding
     * <p>
     * Returns true if the playlist expander is running, otherwise returns false
     * </p>
     *
     * @param context a reference to a ContextWrapper
     *
     * @return true if the PlaylistManager is currently expanding a playlist, otherwise false
     */
    static boolean isExpanding(final ContextWrapper context) {

        // These queries read the persisted status, so they work from any ContextWrapper without a
        // reference to the running service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * isLoadingOrExpanding
     * <p>
     * Returns true if the playlist Loader or Expander are running, otherwise returns false
     * </p>
     *
     * @param context a reference to a ContextWrapper
     *
     * @return true if the PlaylistManager is currently loading or expanding a playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * isSavingOrExpanding
     * <p>
     * Returns true if the playlist Saver or Expander are running, otherwise returns false
     * </p>
     *
     * @param context a reference to a ContextWrapper
     *
     * @return true if the PlaylistManager is currently saving or expanding a playlist, otherwise false
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate
     * <p>
     * Override of the "android.app.Service.onCreate()" method, which performs one-time setup procedures
     * </p>
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy
     * <p>
     * Override of the "android.app.Service.onDestroy()" method, which cancels any unfinished work before the service is destroyed
     * </p>
     */
    @Override
    public void onDestroy() {

        // Loads are cancelled, but a loader in use while the status is SAVING is left to finish
        // its write.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // Expansion is cancelled whether it is running or still pending.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * onHandleIntent
     * <p>
     * Override of the "android.app.IntentService.onHandleIntent(Intent intent)" method, which handles asynchronous requests (expressed as "Intents") on demand
     * </p>
     *
     * @param intent the value passed to startService(Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation, so an empty filename goes straight to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // Without the extra the limit is one day; createLoadIntent always passes 0, which
            // disables the check.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The service flag or a cancel state on either worker turns the result into
            // CANCELLED_LOADING, even when a playlist was read.
            if (! this.cancelled && (this.loader == null || ! this.loader.isCancelled()) && (this.expander == null || ! this.expander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);

                    return;
                }

                // A null result without a cancel is reported as not loaded, and the broadcast
                // carries the status explaining why.
                broadcastPlaylistNotLoaded(filename);

                return;
            }

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist set last by a load, an expand or setCurrentPlaylist; with none
            // set it fails at once.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            final String playlistId = playlist.id;
            // A missing extra gives id 0, and getStringArray throws Resources.NotFoundException
            // for that id.
            final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(FILENAME);
            // A null filename passes this test and savePlaylist then reports ERROR_SAVING; an
            // empty filename never saves.
            final boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
            Playlist playlistExpanded = null;

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                final Resources res = getResources();

                if (res != null) {
                    this.expander = new Playlist.Expander(playlist.id, playlist.title);

                    if (this.expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.Expander playlistExpander = this.expander;

                        // The expander takes id, title, description, album, artist and genre from the
                        // current playlist.
                        playlistExpander.description = playlist.description;
                        playlistExpander.album = playlist.album;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.genre = playlist.genre;
                        playlistExpanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion wins over any result, so a finished expansion is neither
            // broadcast nor saved.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

                return;
            }

            // EXPANDED is set first; a save that follows then moves the status through SAVING to
            // SAVED or ERROR_SAVING.
            if (playlistExpanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistExpanded);
                broadcastPlaylistExpanded(playlistExpanded);
                if (saveAfterExpanding) {
                    savePlaylist(playlistExpanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or filename ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * onStartCommand
     * <p>
     * Override of the "android.app.Service.onStartCommand(Intent intent, int flags, int startId)" method
     * </p>
     * <p>
     *     Should the action of the passed-in Intent intent be "ACTION_CANCEL", the running work is cancelled and the service is stopped
     * </p>
     *
     * @param intent the "Intent" passed via startService(Intent)
     * @param flags additional information about the request. Possible values are 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY
     * @param startId a unique integer representing the request to start
     *
     * @return an integer value indicating the desired behavior should the system kill the service
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            // Cancel is handled here on the main thread, because onHandleIntent takes one queued
            // intent at a time and would reach it only after the running work ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels whatever work is still
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

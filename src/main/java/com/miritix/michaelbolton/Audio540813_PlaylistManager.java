/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it, each chosen by the
 * intent's action. Results go out as local broadcasts. A shared static currentPlaylist holds the
 * playlist that load and expand replace and that expand and save read. Each status change is
 * written to private SharedPreferences, so the static query methods can tell from any context
 * whether work is in progress. A cancel intent is caught in onStartCommand on the main thread,
 * flags the running loader and expander through volatile fields, and stops the service.
 */
package com.miritix.michaelbolton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540813_PlaylistManager extends IntentService {
    /**
     * Action names for the intents this service handles; the broadcast names below extend the same
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.miritix.michaelbolton.Audio540813.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, distinct from the action prefix, and serve both incoming
     * intents and outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.miritix.michaelbolton.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Public so receivers can read the status name that error and not-loaded broadcasts carry.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the persisted status under the PREFS_STATUS key.
     */
    private static final String PREFS_FILENAME = "com.miritix.michaelbolton.Audio540813.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; load and expand replace it, expand and save
     * read it, and setCurrentPlaylist lets other code set it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; setStatus also persists it so the static readers see
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand and checked by load and expand on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio540813_PlaylistManager() {
        super("Audio540813_PlaylistManager");
    }

    /**
     * The max age of 0 turns the staleness check off, since loadPlaylist only compares ages when
     * the limit is above 0; an intent without this extra gets the one-day default instead.
     */
    static Intent makeLoadIntent (final Context context,
                                                 final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540813_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the file through a new PlaylistFile kept in playlistLoader so a cancel can reach it.
     * Returns the playlist only when the file was read and is fresh enough, otherwise null, with
     * the cause left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    long ageInMillis = now - playlistLoader.lastModified;

                    // Example: with the one-day limit of 86,400,000 ms and a file modified
                    // 172,800,000 ms before now, the age exceeds the limit, the file is STALE and
                    // null is returned. A negative age, meaning a modification time after now, is
                    // treated as stale too.
                    if (maxAgeMilliSecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMilliSecs)) {
                        // playlist file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND, which reaches receivers through the not-loaded
                // broadcast rather than the error broadcast.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                playlist = null;
                // Other read failures become ERROR_LOADING and likewise end in the not-loaded
                // broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);

    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return (status);
    }

    /**
     * BROADCAST_PREFIX is built on this prefix, so it also starts every broadcast action name.
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistFile kept in playlistLoader, which onDestroy leaves alone while
     * status is SAVING. A null playlist, a null or empty filename, or an IOException all end as
     * ERROR_SAVING with an error broadcast carrying the filename. On success SAVED is set before
     * the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // prepare playlist
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    // save playlist file to disk
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    success = true;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }

    }

    /**
     * saveStatus uses the synchronous commit, so once this returns the persisted status matches
     * the field and the static query methods see the new value.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus (final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the cause from the current status name; filename and playlist id are added
     * only when given, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * These three read the persisted status rather than the field, so they work without a service
     * instance and report whatever status was last committed.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A save in progress is left to finish; only loading is cut short when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and
        // SAVE queued together run in that order and each sees the currentPlaylist left by the one
        // before.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Published before the filename check so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; the branches
                    // below pick the broadcast from its result and the cancel flags.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
                        // playlist loading has been cancelled by user action
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {

                        // playlistExpander still holds the expander from an earlier EXPAND handled
                        // by this instance, if any, so a cancelled expansion also turns this load
                        // into CANCELLED_LOADING.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            // playlist expansion has been cancelled by user action
                            setStatus(PlaylistStatus.CANCELLED_LOADING);

                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes current before the broadcast goes
                                // out, so receivers that call getCurrentPlaylist get it.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist, for example
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
                // with none, it ends as ERROR_EXPANDING with an error broadcast that carries no
                // id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Callers must supply all four array ids; a missing extra reads as 0, which is
                    // not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point ends the intent without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the remaining playlist fields so the expanded playlist
                                // keeps them alongside the id and title passed to the constructor.
                                playlistExpander.description = playlist.description;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.genre = playlist.genre;

                                // The four arrays are handed to addTracks and build produces the
                                // expanded playlist; if that yields null, the else branch below
                                // reports ERROR_EXPANDING.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrived mid-expansion wins over a
                    // finished result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // playlist expansion has been cancelled by user action
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status, AudioService and currentPlaylist are all updated before the
                        // broadcast, so receivers see the expanded playlist as current.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same thread after the expanded broadcast, so SAVING
                        // and then SAVED or ERROR_SAVING replace EXPANDED as the persisted status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, cancel has already been processed by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    // Marks the loader cancelled the same way onDestroy does.
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf ();    // ensure this service stops which will call onDestroy
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

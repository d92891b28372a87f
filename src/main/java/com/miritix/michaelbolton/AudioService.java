package com.miritix.michaelbolton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist with MediaPlayer. Screens bind it to read its state and start it with its
 * actions; it tells them what happens through local broadcasts, and runs in the foreground with a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION = "com.miritix.michaelbolton.audio.action.";
    private static final String BROADCAST = "com.miritix.michaelbolton.broadcast.";
    private static final String EXTRA = "com.miritix.michaelbolton.extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' callbacks. */
    private static volatile AudioService instance;

    /** Where the next track to start begins, in milliseconds; used once, then 0 again. */
    int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Where each track was left before its end, by uri, for restorePosition. */
    private final Map<String, Integer> leftPositions = new HashMap<String, Integer>();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean restorePosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private int playerType;

    /** A list loaded again from its file: it takes the place of the playing list of its id. */
    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A list expanded again: it takes the place of the playing list of its id. */
    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * Called on a manager's worker thread; on the main thread the service takes the new list with
     * the playing track as its current one, if the list still holds that track.
     */
    private static void adopt(final Playlist reloaded) {
        final AudioService service = instance;
        if (service == null || reloaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist playing = service.playlist;
                AudioItem item = service.currentItem;
                if (playing == null || playing == reloaded || !playing.isSamePlaylist(reloaded) ||
                        service.state == State.Stopped || item == null) {
                    return;
                }
                int index = reloaded.indexOf(item);
                if (index == -1) {
                    index = reloaded.indexOfUri(item.uri);
                }
                if (index != -1) {
                    reloaded.setCurrentIndex(index);
                    reloaded.shuffleMode = playing.shuffleMode;
                    reloaded.repeatMode = playing.repeatMode;
                    service.setPlaylist(reloaded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the list's track at index. With -1 a paused track goes on, else the list's current
     * track (or its first) plays; the track already loaded goes on rather than starting again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            if (state == State.Paused) {
                resume();
                return;
            }
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != State.Stopped && item.sameAs(currentItem)) {
            resume();
        }
        else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        leavePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                // A file's path, or the URL of a remote file or live stream
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + item.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int position = startPosition;
        Integer left = leftPositions.remove(currentItem.uri);
        if (position == 0 && restorePosition && left != null) {
            position = left;
        }
        startPosition = 0;
        if (position > 0 && !currentItem.type.isLiveStream()) {
            mp.seekTo(position);
        }
        mp.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** At a track's end the list moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player can tell nothing more, not even where it was
        prepared = false;
        fail();
        return true;
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
            .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void resume() {
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        leavePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        stopForeground(true);
        stopSelf();
    }

    /** Releases the player, keeping where its track was left. */
    private void leavePlayer() {
        if (prepared && !currentItem.type.isLiveStream()) {
            leftPositions.put(currentItem.uri, player.getCurrentPosition());
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
            .putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the playing track; a tap opens the list's screen, or else the app. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = playlist != null && playlist.ownerClass != null
            ? new Intent().setClassName(this, playlist.ownerClass)
            : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(currentItem.title)
            .setContentIntent(content)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /** The playing track's position in milliseconds; -1 when no track is prepared. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 when unknown, as for a live stream. */
    int getDuration() {
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /** Whether the track comes over the network. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The title of the track being played; "" when stopped. */
    String getNowPlayingText() {
        return state != State.Stopped && currentItem != null ? currentItem.title : "";
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /** The track last started, which may not be the list's current one. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether a track starts again where it was left, when no startPosition is given. */
    void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Seeks the prepared track and reports the position; before that, it is where it starts. */
    void seekTo(int position) {
        if (!prepared) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
            .putExtra(EXTRA + "SEEK_POSITION", position));
    }
}

package com.miritix.michaelbolton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(Playback: tapping a row plays it, and the controls drive the service)
public class AudioService extends Service {
    enum State { Preparing, Stopped, Playing, Paused }

    int startPosition;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isPrepared() { return false; }
    boolean isStreaming() { return false; }
    String getNowPlayingText() { return ""; }
    State getState() { return State.Stopped; }
    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) { }
    AudioItem getCurrentItem() { return null; }
    void setRestorePosition(boolean restore) { }
    String getPlayAction() { return "com.miritix.michaelbolton.audio.action.PLAY"; }
    String getPauseAction() { return "com.miritix.michaelbolton.audio.action.PAUSE"; }
    String getStopAction() { return "com.miritix.michaelbolton.audio.action.STOP"; }
    String getPreviousAction() { return "com.miritix.michaelbolton.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.miritix.michaelbolton.audio.action.NEXT"; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    void seekTo(int position) { }
}

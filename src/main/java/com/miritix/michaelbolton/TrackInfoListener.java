package com.miritix.michaelbolton;

/** Receives the result of a track info task, on the main thread. */
interface TrackInfoListener {
    void onTrackInfo(TrackMetadata trackInfo);
}

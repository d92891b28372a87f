package com.miritix.michaelbolton;

/** Receives a track's tags; null when there are none. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

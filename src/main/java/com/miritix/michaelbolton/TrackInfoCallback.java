package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

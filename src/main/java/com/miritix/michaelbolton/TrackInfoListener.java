package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
interface TrackInfoListener {
    void onTrackInfo(TrackMetadata trackInfo);
}

package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata emptyMetadata() { return EMPTY; }
    String getSongTitle() { return songTitle; }
}

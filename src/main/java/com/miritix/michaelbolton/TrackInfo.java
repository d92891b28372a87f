package com.miritix.michaelbolton;

/** A track's tags, as a TrackInfoCallback receives them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}

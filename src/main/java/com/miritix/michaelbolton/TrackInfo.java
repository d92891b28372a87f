package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
class TrackInfo {
    String artist;
    String album;
    String year;
}

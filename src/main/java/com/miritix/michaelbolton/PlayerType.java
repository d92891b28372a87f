package com.miritix.michaelbolton;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
    STREAM
}

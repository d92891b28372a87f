package com.miritix.michaelbolton;

import android.content.Context;

/**
 * The audio settings the screens read.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are streamed: it is the only player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

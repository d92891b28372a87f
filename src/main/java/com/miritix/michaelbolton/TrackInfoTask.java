package com.miritix.michaelbolton;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks, which the screen keeps and cancels: a task works out
 * a track's metadata off the main thread and hands it to its listener on the main thread. A
 * cancelled task hands nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfo(metadata);
        }
    }
}

package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
class StreamInfoTask extends ProgressTimer<String> {
    StreamInfoTask(TrackInfoListener listener) { }

    @Override protected TrackMetadata doInBackground(String... uris) { return null; }
}

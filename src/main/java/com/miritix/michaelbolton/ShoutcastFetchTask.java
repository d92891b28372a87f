package com.miritix.michaelbolton;

// TODO(Track info from a row's context menu)
class ShoutcastFetchTask extends ProgressTimer<String> {
    interface Listener {
        void onMetadata(TrackMetadata metadata);
        void onError(String rawHtml, int errorNumber);
    }

    ShoutcastFetchTask(TrackInfoListener listener) { }

    @Override protected TrackMetadata doInBackground(String... urls) { return null; }
}

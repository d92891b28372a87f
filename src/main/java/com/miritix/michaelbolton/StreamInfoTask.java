/*
 * On an AsyncTask worker thread, reads only the first argument and points a MediaMetadataRetriever
 * at it. The tags are converted through TrackMetadata.fromTags. Any runtime failure gives the
 * shared empty metadata, and the retriever is released on every path.
 */
package com.miritix.michaelbolton;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by a file path or an http(s) URL. */
class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isRemoteUri(uri)) {
                // Remote URIs use the overload that takes request headers, here with an empty map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
            return TrackMetadata.fromTags(retriever);
        }
        catch (RuntimeException e) {
            return TrackMetadata.emptyMetadata();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // nothing more to free
            }
        }
    }
}

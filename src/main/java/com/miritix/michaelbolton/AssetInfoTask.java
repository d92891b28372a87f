/*
 * Reads a track's tags off the background thread of a TrackInfoTask, opening the asset's byte
 * range in a MediaMetadataRetriever and giving empty metadata when the source can't be read.
 */
package com.miritix.michaelbolton;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor, which it then closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of a larger file, so the offset and length limit reading to the
            // track itself.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.fromTags(retriever);
        }
        catch (RuntimeException e) {
            // A source the retriever rejects still yields metadata, just with no tags.
            return TrackMetadata.emptyMetadata();
        }
        finally {
            try {
                // The retriever is released before the descriptor it reads through is closed.
                retriever.release();
                file.close();
            }
            catch (IOException e) {
                // nothing more to free
            }
        }
    }
}

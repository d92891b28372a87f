package com.miritix.michaelbolton;

import android.media.MediaMetadataRetriever;

/**
 * What a track info task found out: the status figures of a live stream's server (status 1
 * online, 0 offline; listener counts; bitrate in kbps) and the song title. The shared empty
 * instance, compared by identity, means nothing was found.
 */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata emptyMetadata() {
        return EMPTY;
    }

    /** Never null; empty when unknown. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The tags of media a retriever has read: "artist - title" (or the one of them there is) as
     * the song title, the bitrate in kbps, and status 1, as the media could be read. Media with
     * neither title nor artist gives the empty metadata.
     */
    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (title.length() == 0 && artist.length() == 0) {
            return EMPTY;
        }
        TrackMetadata metadata = new TrackMetadata(title.length() == 0 ? artist
            : artist.length() == 0 ? title : artist + " - " + title);
        metadata.status = 1;
        try {
            metadata.bitrate = Integer.parseInt(tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
        }
        catch (NumberFormatException e) {
            // no bitrate tag: 0
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}

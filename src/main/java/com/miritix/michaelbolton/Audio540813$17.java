package com.miritix.michaelbolton;

/**
 * Class: Audio540813$17
 *
 * <p>
 * Description:  Implementation of the TrackInfoCallback interface
 * </p>
 */
final class Audio540813$17 implements TrackInfoCallback {

    /**
     * The parent, outer class instance
     */
    final Audio540813       outer;
    // AudioItem being handled
    final AudioItem item;

    /**
     * Audio540813$17
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540813 the parent Audio540813 object
     * @param audioItem the AudioItem being handled
     */
    Audio540813$17(final Audio540813 audio540813, final AudioItem audioItem) {

        outer = audio540813;
        item = audioItem;
    }

    /**
     * onTrackInfo
     * <p>
     * Implements the method in the interface TrackInfoCallback
     * </p>
     */
    @Override
    public final void onTrackInfo(final TrackInfo metaData) {

        // Dialog 3 and the refresh indicator are removed before dialog 2 is shown with the new
        // fields.
        outer.removeDialog(3);
        Audio540813.hideRefreshProgress(outer);
        Audio540813.clearTrackFields(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (metaData != null) {
            outer.trackArtist = metaData.artist;
            outer.trackAlbum = metaData.album;
            outer.trackYear = metaData.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio540813.updateTrackViews(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}

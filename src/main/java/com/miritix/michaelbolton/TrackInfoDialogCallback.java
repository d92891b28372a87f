package com.miritix.michaelbolton;

/**
 * Class: TrackInfoDialogCallback
 *
 * <p>
 * Description:  Implementation of the TrackInfoCallback interface
 * </p>
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {

    /**
     * The parent, outer class instance
     */
    final Audio540813       outer;
    // AudioItem being handled
    final AudioItem item;

    /**
     * TrackInfoDialogCallback
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540813 the parent Audio540813 object
     * @param audioItem the AudioItem being handled
     */
    TrackInfoDialogCallback(final Audio540813 audio540813, final AudioItem audioItem) {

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

        // The fetching dialog and the refresh indicator are removed before the track info dialog
        // is shown with the new fields.
        outer.removeDialog(Audio540813.GETTING_TRACK_INFO_DIALOG);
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
        outer.showDialog(Audio540813.TRACK_INFO_DIALOG);
    }
}

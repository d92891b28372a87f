package com.miritix.michaelbolton;

/**
 * Class: BasicTrackInfoRunnable
 *
 * <p>
 * Description:  Implementation of the Runnable interface
 * </p>
 */
final class BasicTrackInfoRunnable implements Runnable {

    /**
     * The parent, outer class instance
     */
    final Audio540813   outer;
    // AudioItem being handled
    final AudioItem item;

    /**
     * BasicTrackInfoRunnable
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540813 the parent Audio540813 object
     * @param audioItem the AudioItem being handled
     */
    BasicTrackInfoRunnable(final Audio540813 audio540813, final AudioItem audioItem) {

        outer = audio540813;
        item = audioItem;
    }

    /**
     * run
     * <p>
     * Implements the method in the interface Runnable
     * </p>
     */
    @Override
    public final void run() {

        // Opens the track dialog with only title and description filled in; artist, album, year
        // and shoutcast are set to empty strings.
        outer.removeDialog(Audio540813.GETTING_TRACK_INFO_DIALOG);
        Audio540813.hideRefreshProgress(outer);
        // clearTrackFields runs before the fields are assigned, as in the TrackInfoCallback variant.
        Audio540813.clearTrackFields(outer);
        outer.trackInfoTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio540813.updateTrackViews(outer);
        outer.trackInfoReady = true;
        outer.showDialog(Audio540813.TRACK_INFO_DIALOG);
    }
}

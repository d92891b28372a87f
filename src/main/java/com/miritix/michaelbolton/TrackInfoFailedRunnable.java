package com.miritix.michaelbolton;

import android.widget.Toast;

/**
 * Class: TrackInfoFailedRunnable
 *
 * <p>
 * Description:  Implementation of the Runnable interface
 * </p>
 */
final class TrackInfoFailedRunnable implements Runnable {

    /**
     * The parent, outer class instance
     */
    final Audio540813 outer;

    /**
     * TrackInfoFailedRunnable
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540813 the parent Audio540813 object
     */
    TrackInfoFailedRunnable(final Audio540813 audio540813) {

        outer = audio540813;
    }

    /**
     * run
     * <p>
     * Implements the method in the interface Runnable
     * </p>
     */
    @Override
    public final void run() {

        // Removes the fetching dialog without opening the track info dialog; the failure is
        // reported only through a long toast, with the outer instance as its Context.
        outer.removeDialog(Audio540813.GETTING_TRACK_INFO_DIALOG);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.miritix.michaelbolton;

import android.widget.Toast;

/**
 * Class: Audio540791$19
 *
 * <p>
 * Description:  Implementation of the Runnable interface
 * </p>
 */
final class Audio540791$19 implements Runnable {

    /**
     * The parent, outer class instance
     */
    final Audio540813 outer;

    /**
     * Audio540791$19
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540791 the parent Audio540813 object
     */
    Audio540791$19(final Audio540813 audio540791) {

        outer = audio540791;
    }

    /**
     * run
     * <p>
     * Implements the method in the interface Runnable
     * </p>
     */
    @Override
    public final void run() {

        // Removes dialog 3 without opening dialog 2; the failure is reported only through a long
        // toast, with the outer instance as its Context.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.miritix.michaelbolton;

/**
 * Class: ShoutcastInfoListener
 *
 * <p>
 * Description:  Implementation of the ShoutcastFetchTask.Listener interface
 * </p>
 */
final class ShoutcastInfoListener implements ShoutcastFetchTask.Listener {

    /**
     * The parent, outer class instance
     */
    final Audio540813 outer;
    // AudioItem being handled
    final AudioItem item;

    /**
     * ShoutcastInfoListener
     * <p>
     * Constructor
     * </p>
     *
     * @param audio540813 the parent Audio540813 object
     * @param audioItem the AudioItem being handled
     */
    ShoutcastInfoListener(final Audio540813 audio540813, final AudioItem audioItem) {

        outer = audio540813;
        item = audioItem;
    }

    /**
     * onMetadata
     * <p>
     * Implements the method in the interface ShoutcastFetchTask.Listener
     * </p>
     */
    @Override
    public final void onMetadata(final TrackMetadata result) {

        // Passes on the item this listener was built for, so the outer instance knows which item
        // the metadata belongs to.
        outer.showTrackInfo(item, result);
    }

    /**
     * onError
     * <p>
     * Implements the method in the interface ShoutcastFetchTask.Listener
     * </p>
     *
     * @param errorNumber the error number
     */
    @Override
    public final void onError(final String rawHtml, final int errorNumber) {

        // Only error numbers -3 and -1 keep the raw HTML on the outer instance; every other error
        // is dropped.
        if (errorNumber == -3 || errorNumber == -1) {
            outer.lastBadHtml = rawHtml;
        }
    }
}

package com.miritix.michaelbolton;

/**
 * The app's own view attributes.
 */
final class Attributes {
    private Attributes() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** adjust (0), heightFactor (1), parentId (2), widthFactor (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

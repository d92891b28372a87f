package com.miritix.michaelbolton;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 *
 * Used to modify settings in the Glide image loading library
 *
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Sets the builder's default decode format, which Glide treats only as a preference, not a
     * guarantee.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Use Bitmap.Config.ARGB_8888 as the default DecodeFormat.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

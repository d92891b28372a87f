package com.miritix.michaelbolton;

import android.content.Context;

import com.bumptech.glide.Glide;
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
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Use Bitmap.Config.ARGB_8888 as the default DecodeFormat.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}

package com.miritix.michaelbolton;

import android.content.res.AssetFileDescriptor;

// TODO(Track info from a row's context menu)
class AssetInfoTask extends ProgressTimer<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) { }

    @Override protected TrackMetadata doInBackground(AssetFileDescriptor... files) { return null; }
}

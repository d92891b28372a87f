package com.miritix.michaelbolton;

import android.os.AsyncTask;

// TODO(Track info from a row's context menu)
abstract class ProgressTimer<Params> extends AsyncTask<Params, Void, TrackMetadata> {
}

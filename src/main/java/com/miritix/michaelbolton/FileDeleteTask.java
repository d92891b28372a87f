package com.miritix.michaelbolton;

import android.os.AsyncTask;

// TODO(Download cache: AudioCacheService and FileDownloader)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    FileDeleteTask(DeleteCallback callback) { }

    @Override protected Boolean doInBackground(String... paths) { return false; }
}

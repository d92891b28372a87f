package com.miritix.michaelbolton;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// TODO(Download cache: AudioCacheService and FileDownloader)
final class UrlDownloader {
    interface ProgressListener {
        int getProgressStep();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException { }
}

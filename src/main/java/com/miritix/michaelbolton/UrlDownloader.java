package com.miritix.michaelbolton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file. The body goes to a ".part" file beside the target, which takes the
 * target's name only once all of it has come, so a failed or stopped download leaves no file.
 */
final class UrlDownloader {
    /** Told of the download's size and progress. */
    interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressStep();
        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
        /** The size the server gives (Content-Length). */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * HTTP GET of fromUri with acceptHeader as its Accept header. A status other than 200, or a
     * type listed in unacceptableMimeTypes, throws IOException. Progress is reported every
     * getProgressStep bytes and at the end; onProgress returning true stops the download.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Refused content type " + mimeType + ": " + fromUri);
            }
            if (connection.getContentLength() >= 0) {
                listener.setTotalBytes(connection.getContentLength());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long nextReport = listener.getProgressStep();
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport) {
                        if (listener.onProgress(done)) {
                            return;
                        }
                        nextReport = done + listener.getProgressStep();
                    }
                }
                if (listener.onProgress(done)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}

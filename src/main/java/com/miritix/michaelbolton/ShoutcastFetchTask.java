package com.miritix.michaelbolton;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status from its SHOUTcast page 7.html (the stream's scheme, host
 * and port, path /7.html). The page's body holds "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title", the title perhaps with commas of its own. A
 * page that can't be fetched or read gives TrackMetadata.emptyMetadata().
 */
class ShoutcastFetchTask extends TrackInfoTask<String> {
    /** Told the metadata read from a status page, or the raw page refused and why (a negative number). */
    interface Listener {
        void onMetadata(TrackMetadata metadata);
        void onError(String rawHtml, int errorNumber);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is short; a server that sends the stream instead is not read on and on. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    ShoutcastFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            return parse(fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
        }
        catch (IOException e) {
            return TrackMetadata.emptyMetadata();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send their pages to browsers only; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                for (int count = reader.read(buffer); count != -1 && page.length() < MAX_PAGE_CHARS;
                        count = reader.read(buffer)) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            }
            finally {
                reader.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /** The figures and song title of a status page; the empty metadata when it holds none. */
    @SuppressWarnings("deprecation")
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.emptyMetadata();
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        }
        catch (NumberFormatException e) {
            return TrackMetadata.emptyMetadata();
        }
    }
}

/*
 * Tests FileDownloader on its own by sending it intents through startService and letting Device
 * hand them over, reusing AudioCacheTest's HTTP server and broadcast recorder. The download helper
 * sets the source uri, the target path and an Accept header; cancel adds a uri and a timestamp.
 * The cases cover a fresh download with progress reports, keeping an existing file, cancels to be
 * ignored because their uri or time does not match, and a bare cancel that stops the running
 * download. The cancel cases end with runFor, so a late broadcast or a leftover file would still
 * be caught.
 */
package com.miritix.michaelbolton;

import static com.miritix.michaelbolton.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** FileDownloader by its intents, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Device device;
    private AudioCacheTest.Server server;
    private AudioCacheTest.Broadcasts seen;

    @Before
    public void setUp() throws IOException {
        // Device first, since it resets the broadcast manager that the recorder registers on.
        device = new Device();
        server = new AudioCacheTest.Server();
        seen = new AudioCacheTest.Broadcasts(DOWNLOADER_BROADCAST_DOWNLOADED, DOWNLOADER_BROADCAST_PROGRESS,
            DOWNLOADER_BROADCAST_CANCELLED, DOWNLOADER_BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        seen.close();
        server.close();
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrisFileNameReportingProgress() throws IOException {
        // The target path is a folder here, so the file must take the uri's last segment,
        // song.wav.
        File folder = device.app.getCacheDir();
        device.app.startService(download("/music/song.wav", folder));
        device.runUntil("downloaded", () -> seen.count(DOWNLOADER_BROADCAST_DOWNLOADED) == 1);

        File file = new File(folder, "song.wav");
        assertEquals(file.getAbsolutePath(), seen.last(DOWNLOADER_BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(AudioCacheTest.AUDIO, Files.readAllBytes(file.toPath()));
        // Exactly one request, carrying the Accept header the intent set.
        assertEquals(Arrays.asList("audio/*"), server.accepts);
        List<Intent> progress = seen.of(DOWNLOADER_BROADCAST_PROGRESS);  // every 2 MB, and at the end
        // For a 5 MB body, reports come at 2 MB, at 4 MB and at the end: three in all, the last at
        // the full length, and the first already knowing the total.
        assertEquals(3, progress.size());
        assertEquals(AudioCacheTest.AUDIO.length, progress.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AudioCacheTest.AUDIO.length, progress.get(0).getLongExtra(EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void keepsAnExistingFileAndHeedsOnlyCancelsOfItsUriAndTime() throws IOException {
        File kept = new File(device.app.getCacheDir(), "kept.wav");
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // With EXTRA_OVERWRITE false and the file present, the downloader must report DOWNLOADED
        // without any request, which the empty accepts list confirms.
        device.app.startService(download("/kept.wav", kept).putExtra(EXTRA_OVERWRITE, false));
        device.runUntil("kept", () -> seen.count(DOWNLOADER_BROADCAST_DOWNLOADED) == 1);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(kept.toPath()));
        assertTrue(server.accepts.isEmpty());

        File slow = new File(device.app.getCacheDir(), "slow.wav");
        // The download is stamped 1000, so the two cancels below can be checked against it.
        device.app.startService(download("/slow.wav", slow).putExtra(EXTRA_TIMESTAMP, 1000L));
        device.runUntil("request", () -> server.arrived.getCount() == 0);
        // A later cancel for a different uri must not stop it.
        device.app.startService(cancel("/other.wav", 2000L));
        // A cancel for the same uri but stamped 900, before the download's 1000, must not stop it
        // either.
        device.app.startService(cancel("/slow.wav", 900L));
        // Both cancels are handed over while the body is stalled. Only then does the gate open, so
        // the download can finish.
        device.step();
        server.gate.countDown();
        device.runUntil("downloaded", () -> seen.count(DOWNLOADER_BROADCAST_DOWNLOADED) == 2);
        // Leaves time for a late cancel or error broadcast to appear.
        device.runFor(100);
        assertTrue(slow.exists());
        assertEquals(0, seen.count(DOWNLOADER_BROADCAST_CANCELLED));
        assertEquals(0, seen.count(DOWNLOADER_BROADCAST_ERROR));
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() {
        File slow = new File(device.app.getCacheDir(), "slow.wav");
        device.app.startService(download("/slow.wav", slow));
        device.runUntil("request", () -> server.arrived.getCount() == 0);
        // A cancel with no uri and no timestamp.
        device.app.startService(new Intent(DOWNLOADER_ACTION_CANCEL, null, device.app, FileDownloader.class));
        device.step();
        server.gate.countDown();
        // Two CANCELLED broadcasts mark that the download has stopped, not just that the cancel
        // arrived.
        device.runUntil("cancelled", () -> seen.count(DOWNLOADER_BROADCAST_CANCELLED) == 2);
        device.runFor(100);
        // The partial file must be removed.
        assertFalse(slow.exists());
        assertEquals(0, seen.count(DOWNLOADER_BROADCAST_DOWNLOADED));
    }

    private Intent download(String path, File to) {
        return new Intent(device.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, server.url(path))
            .putExtra(EXTRA_TO_PATH, to.getPath()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    }

    private Intent cancel(String path, long timestamp) {
        return new Intent(DOWNLOADER_ACTION_CANCEL, null, device.app, FileDownloader.class)
            .putExtra(EXTRA_FROM_URI, server.url(path)).putExtra(EXTRA_TIMESTAMP, timestamp);
    }
}

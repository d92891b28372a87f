/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts the service with
 * intents, or calls it directly as a bound client, and lets the Device helper hand the intents
 * over and run the main looper. It then checks the cached file, the item's state and the recorded
 * local broadcasts. The nested Server sends real HTTP responses on a loopback port from its own
 * threads, so tests wait with runUntil on a condition instead of assuming an order. Broadcasts
 * keeps every local broadcast of the chosen actions for later counting, and both helpers are
 * reused by FileDownloaderTest.
 */
package com.miritix.michaelbolton;

import static com.miritix.michaelbolton.AudioCacheService.*;
import static com.miritix.michaelbolton.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache through AudioCacheService's intents and binding, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /** The served audio: 5 MB, two progress steps and a bit. */
    static final byte[] AUDIO = new byte[5 << 20];

    static {
        // Each byte takes the low eight bits of its index, so the content is not all zeros and a
        // copy cut short fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    /**
     * Rebuilt for every test. The service is the Device's own instance, so intents that Device
     * hands over and the direct calls below reach the same object.
     */
    private Device device;
    private Server server;
    private Broadcasts seen;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Device must come first: it resets the static LocalBroadcastManager, and a receiver
        // registered before it would listen on a discarded instance.
        device = new Device();
        server = new Server();
        // Progress broadcasts are not in this list, so the counts below see only the ends of work
        // and never its steps.
        seen = new Broadcasts(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR,
            BROADCAST_SAVED, LOADER_BROADCAST_LOADED, DOWNLOADER_BROADCAST_CANCELLED);
        // Taken from Device so that step hands every later startService intent to this same
        // instance.
        service = device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        seen.close();
        device.destroy(AudioCacheService.class);  // its receivers leave the process-wide broadcast manager
        server.close();
    }

    @Test
    public void downloadKeepsTheFileMarksItDownloadedAndPlays() throws IOException {
        String uri = server.url("/tracks/song.wav");
        Intent autoplay = new Intent(ACTION_START, null, device.app, AudioCacheService.class);
        startDownload(uri, PendingIntent.getService(device.app, 7, autoplay, PendingIntent.FLAG_IMMUTABLE));
        // Polls the item's state each step, since the download runs on other threads.
        runUntilState(uri, DOWNLOADED);

        CacheItem item = service.getItem(uri);
        assertTrue(item.saved);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(item.path, seen.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // When the autoplay PendingIntent is sent, it goes through the same started-service queue
        // that Device drains, so an ACTION_START among the handed intents shows it fired.
        assertTrue(device.handed.stream().anyMatch(intent -> ACTION_START.equals(intent.getAction())));
    }

    @Test
    public void overwriteDownloadsAgainOverTheCachedFile() throws IOException {
        String uri = server.url("/song.wav");
        startDownload(uri, null);
        runUntilState(uri, DOWNLOADED);
        // Changes what the server sends next, so the second file can be told from the first. The
        // field is volatile because the server's handler threads read it.
        server.audio = new byte[] {1, 2, 3};

        device.app.startService(new Intent(ACTION_DOWNLOAD, null, device.app, AudioCacheService.class)
            .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_OVERWRITE, true));
        // The state is already DOWNLOADED from the first run, so only a second DOWNLOADED
        // broadcast marks the end of the new one.
        device.runUntil("downloaded again", () -> seen.count(BROADCAST_DOWNLOADED) == 2);
        assertArrayEquals(server.audio, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void aDownloadAlreadyInTheCacheLeavesNoForegroundNotice() {
        String uri = server.url("/song.wav");
        startDownload(uri, null);
        runUntilState(uri, DOWNLOADED);

        // A second download of a cached uri, without EXTRA_OVERWRITE, must answer
        // BROADCAST_ALREADY_IN_CACHE instead of fetching.
        startDownload(uri, null);
        device.runUntil("already in cache", () -> seen.count(BROADCAST_ALREADY_IN_CACHE) == 1);
        // With nothing downloading, the service must leave the foreground and take the download
        // notification down.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notices = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notices).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = server.url("/song.wav");
        startDownload(uri, null);
        runUntilState(uri, DOWNLOADED);
        // Captured while the item is DOWNLOADED, so the file itself can be checked after the
        // delete.
        File file = new File(service.getPath(uri));

        device.app.startService(new Intent(ACTION_DELETE, null, device.app, AudioCacheService.class)
            .putExtra(EXTRA_FROM_URI, uri));
        device.runUntil("deleted", () -> seen.count(BROADCAST_DELETED) == 1);
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // The item stays in the map after the delete, back in READY, instead of being removed.
        assertEquals(READY, service.getItem(uri).state);
    }

    @Test
    public void refusedAnswersAndCancelEndInTheirBroadcastsWithNoFileLeft() {
        // Two refusals: an HTML content type, and a 404 with no body. Each must end in ERROR, with
        // the uri both in EXTRA_FILE and at the end of the message.
        for (String path : new String[] {"/page.html", "/missing.wav"}) {
            String uri = server.url(path);
            startDownload(uri, null);
            runUntilState(uri, ERROR);
            assertEquals(uri, seen.last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
            assertTrue(seen.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).endsWith(": " + uri));
        }
        assertEquals(2, seen.count(BROADCAST_ERROR));

        String uri = server.url("/slow.wav");
        startDownload(uri, null);
        // Waits until the server has sent half of the slow body and is blocked on its gate, so the
        // cancel lands mid-transfer.
        device.runUntil("request", () -> server.arrived.getCount() == 0);
        service.cancelDownload(uri);  // as a bound client
        // The gate opens only after step has delivered the cancel, so the cancel is handled while
        // the transfer is still stalled.
        device.step();
        server.gate.countDown();
        // one CANCELLED at once, one when the download has stopped
        device.runUntil("stop", () -> seen.count(DOWNLOADER_BROADCAST_CANCELLED) == 2);
        // Leaves time for a late error broadcast, or a file written after the cancel, to appear
        // before the checks.
        device.runFor(100);
        assertEquals(CANCELLED, service.getItem(uri).state);
        // Still two errors, so the cancel must not be reported as an error.
        assertEquals(2, seen.count(BROADCAST_ERROR));
        // Neither the refused answers nor the cancelled partial download may leave a file in the
        // cache directory.
        assertEquals(Arrays.asList(), Arrays.asList(new File(service.getCacheDirectory()).list()));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameRecords() {
        // Set through the bound-client calls so that every field record compares has a non-default
        // value before the save and load round trip.
        service.updateProgress("http://a/1.mp3", 300, DOWNLOADING);
        service.setTotalBytes("http://a/1.mp3", 900);
        service.setItemSaved("http://a/2.mp3", true);
        service.setItemState("http://a/2.mp3", STOPPED);
        service.setSavedPosition("http://a/2.mp3", 4000);
        device.app.startService(new Intent(ACTION_SAVE_CACHE, null, device.app, AudioCacheService.class)
            .putExtra(EXTRA_FILENAME, "round.dat"));
        device.runUntil("saved", () -> seen.count(BROADCAST_SAVED) == 1);
        device.app.startService(new Intent(ACTION_LOAD_CACHE, null, device.app, AudioCacheService.class)
            .putExtra(EXTRA_FILENAME, "round.dat"));
        device.runUntil("loaded", () -> seen.count(LOADER_BROADCAST_LOADED) == 1);

        AudioCacheMap loaded = findCache("round.dat");
        for (String uri : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            // The loaded map must hold distinct objects with equal fields, so loading built new
            // items and did not reuse the service's.
            assertNotSame(service.getItem(uri), loaded.getItem(uri));
            assertEquals(record(service.getItem(uri)), record(loaded.getItem(uri)));
        }
    }

    @Test
    public void mergeFoldsAnotherCacheFileInOnceThenSkipsIt() throws IOException {
        // Recorded before selectCache, to show that an item added with no cache file chosen is
        // still there after one is chosen and merged into.
        service.setItemState("http://a/early.mp3", READY);  // before any cache file is chosen
        service.selectCache("merge_main.dat");
        service.setItemState("http://a/mine.mp3", READY);
        // A separate map of capacity 4 with no eviction listener, saved by name in the app's file
        // directory, where mergeCache is given the same name.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setItemState("http://a/theirs.mp3", DOWNLOADED);
        File otherFile = device.app.getFileStreamPath("merge_other.dat");
        other.save(otherFile);

        service.mergeCache("merge_other.dat");
        // The merge runs as work the Device steps, and the merged file is gone when it ends, so
        // its absence marks completion.
        device.runUntil("merged", () -> !otherFile.exists());
        assertTrue(service.containsItem("http://a/early.mp3"));
        assertTrue(service.containsItem("http://a/mine.mp3"));
        assertEquals(DOWNLOADED, service.getItem("http://a/theirs.mp3").state);

        // The same file is written and merged again, and this time no service start may be queued:
        // a name already merged is skipped at once.
        other.save(otherFile);
        service.mergeCache("merge_other.dat");
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = server.url("/song.wav");
        service.selectCache("first.dat");
        service.downloadWithDefaults(uri);
        // Switching files mid-download must not move the item. Its result belongs to first.dat,
        // and second.dat's map never gets it.
        service.selectCache("second.dat");  // before the download ends
        device.runUntil("downloaded", () -> seen.count(BROADCAST_DOWNLOADED) == 1);

        // Read straight from disk, so the record reached first.dat even though that file was no
        // longer selected.
        CacheItem item = AudioCacheMap.load(device.app.getFileStreamPath("first.dat")).getItem(uri);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestItemAndItsFile() throws IOException {
        File file = File.createTempFile("old", ".wav");
        List<String> deleted = new ArrayList<String>();
        // Capacity 2, with a listener that records each eviction's uri, path and flag as one
        // string.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + path + " " + done));
        map.setPath("old", file.getPath());
        map.setItemSaved("old", true);
        map.setItemState("mid", QUEUED);
        // The third item pushes out the first one added. Because old is marked saved and has a
        // real file, the file is deleted and the listener gets old, its path and true.
        map.setItemState("new", QUEUED);
        assertFalse(map.containsItem("old"));
        assertTrue(map.containsItem("mid"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("old " + file.getPath() + " true"), deleted);
    }

    /**
     * EXTRA_AUTOPLAY is true only when a PendingIntent is given. A null autoplay sends false
     * together with a null intent extra.
     */
    private void startDownload(String uri, PendingIntent autoplay) {
        device.app.startService(new Intent(ACTION_DOWNLOAD, null, device.app, AudioCacheService.class)
            .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, autoplay != null)
            .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
    }

    private void runUntilState(String uri, CacheItem.CacheItemState state) {
        // The uri and state name the wait in the timeout message.
        device.runUntil(uri + " " + state, () -> service.getItem(uri).state == state);
    }

    private static String record(CacheItem item) {
        // Joins every compared field into one string, so a failing assertEquals shows which field
        // differs.
        return item.state + " " + item.saved + " " + item.path + " " + item.progress + " " + item.totalBytes
            + " " + item.savedPosition;
    }

    /**
     * A local HTTP server: paths ending ".html" answer text/html, those naming "missing" 404, the
     * rest AUDIO as audio/wav; "slow" ones stop halfway until the gate opens.
     */
    static final class Server implements Closeable {
        /**
         * The Accept header of each request in arrival order, or "null" when a request has none.
         * Handler threads add to it, hence the copy-on-write list.
         */
        final List<String> accepts = new CopyOnWriteArrayList<String>();
        /**
         * One count, so only the first slow response signals, once its first half is flushed.
         */
        final CountDownLatch arrived = new CountDownLatch(1);
        /**
         * Holds a slow response at its midpoint until a test or close counts it down.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        volatile byte[] audio = AUDIO;
        /**
         * Port 0 lets the system pick a free port, which url reads back.
         */
        private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        Server() throws IOException {
            // A thread pool, so a response stalled at the gate does not hold up other requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
                boolean html = path.endsWith(".html");
                // Missing paths get an empty body. That turns into a 404 with length -1, which
                // means no body; html paths get a short page.
                byte[] body = path.contains("missing") ? new byte[0]
                    : html ? "<html></html>".getBytes(StandardCharsets.UTF_8) : audio;
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                // For slow paths only half goes out first: the 5 MB AUDIO splits into 2,621,440
                // bytes before the gate and the same after it.
                int half = path.contains("slow") ? body.length / 2 : body.length;
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, half);
                    if (half < body.length) {
                        // Flushed so that the client has the first half before the handler blocks.
                        out.flush();
                        arrived.countDown();
                        // Waits at most ten seconds. If the gate never opens, the rest of the body
                        // is still sent.
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(body, half, body.length - half);
                    }
                } catch (InterruptedException e) {
                    // Wrapped because the handler may only throw IOException.
                    throw new IOException(e);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Opens the gate first, so a handler stalled mid-body can finish before the server
            // stops with no delay.
            gate.countDown();
            http.stop(0);
        }
    }

    /** Records the app's local broadcasts of the given actions until closed. */
    static final class Broadcasts extends BroadcastReceiver implements Closeable {
        /**
         * Every matching broadcast, in delivery order.
         */
        private final List<Intent> got = new CopyOnWriteArrayList<Intent>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Broadcasts that carry the default category match only if the filter lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers on the instance that Device last reset, so a Broadcasts must be built
            // after its Device.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        List<Intent> of(String action) {
            List<Intent> found = new ArrayList<Intent>();
            for (Intent intent : got) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
            return found;
        }

        int count(String action) {
            return of(action).size();
        }

        Intent last(String action) {
            List<Intent> found = of(action);
            // Throws when no broadcast of that action was received, so callers use it only after
            // waiting for one.
            return found.get(found.size() - 1);
        }

        @Override
        public void close() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }
}

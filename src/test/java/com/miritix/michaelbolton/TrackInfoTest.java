/*
 * Tests the track info dialog that a row's context menu opens. Live stream rows fetch a status
 * page from a local HTTP server, and media rows read their tags through Robolectric's metadata
 * retriever. A progress dialog shows while the fetch runs. The server thread answers from the
 * answers queue and waits on the hold latch first, which lets a test stall a fetch. Every screen
 * that start builds is kept in screens so tearDown can destroy it. stream must run before start,
 * because the row needs the server's port, and start writes the playlist file before building the
 * screen.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/*
 * The package named below holds no class: it only gives this class a sandbox of its own, where
 * the activities made by other test classes don't keep Robolectric's activity shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.miritix.michaelbolton.trackinfo")
public class TrackInfoTest {
    /**
     * Android's own managed dialogs: Robolectric's activity keeps its own, which a removeDialog
     * leaves showing, a later showDialog doesn't prepare again, and a recreation loses.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity being shadowed here.
         */
        @RealObject
        private Activity activity;

        /**
         * Methods marked Direct call the activity's real implementation rather than
         * ShadowActivity's, which would route the call back into the shadow.
         */
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Passes straight to Activity's own managed dialog code, so that code prepares,
            // removes and restores dialogs.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }
    }

    /**
     * The body holds comma-separated figures: current, status, peak, max, unique listeners and
     * bitrate. Everything after the sixth comma is the song title, so "Artist - Song, Part 2"
     * keeps its comma.
     */
    private static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
    /**
     * PAGE's figures as the dialog formats them: 12 current with 9 unique, peak 40, maximum 100
     * and 128 kbps.
     */
    private static final String FIGURES = "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
        + "Maximum listeners: 100\nBitrate: 128 kbps";

    private Device device;
    private HttpServer server;
    /** The status server's answers, one a request; "" closes the connection unanswered. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<String>();
    /**
     * A latch with count zero lets requests through at once. A test that needs a stalled fetch
     * swaps in a latch with count one, and tearDown counts it down.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    /**
     * Controllers are kept so that tearDown can destroy each screen.
     */
    private final List<ActivityController<Audio540813>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        // Closed screens cancel their fetches, which would otherwise answer in a later test.
        for (ActivityController<Audio540813> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Frees a request handler still waiting on the latch before the server stops.
        hold.countDown();
        if (server != null) {
            // A delay of 0 means stopping does not wait for open exchanges to finish.
            server.stop(0);
        }
        // Clears the descriptor transform that the media test installs, so it cannot affect a
        // later test.
        DataSource.reset();
    }

    /** A live stream row on the local status server. */
    private String stream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the row's URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only requests under /7.html are answered here; the row itself names /stream.
        server.createContext("/7.html", exchange -> {
            try {
                // Blocks the server thread until the test releases the latch.
                hold.await();
            }
            catch (InterruptedException e) {
                // An interrupted wait leaves without sending anything.
                return;
            }
            // An empty queue gives null, which, like "", closes the connection without a response.
            String answer = answers.poll();
            if (answer != null && answer.length() > 0) {
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return track("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "STREAM");
    }

    /**
     * Builds one track's JSON by plain concatenation, so uri and title must not contain quotes or
     * backslashes. The description is always "About " plus the title.
     */
    private static String track(String uri, String title, String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"About " + title
            + "\",\"type\":\"" + type + "\"}";
    }

    /** Starts the screen on a saved playlist of these tracks, which its start loads. */
    private ActivityController<Audio540813> start(String... tracks) throws Exception {
        // Mode 0 is private mode, which replaces any earlier file.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio540813_playlist.json", 0)) {
            // Two tracks give {"id":"Audio540813/playlist_1","tracks":[{…},{…}]}.
            out.write(("{\"id\":\"Audio540813/playlist_1\",\"tracks\":[" + String.join(",", tracks) + "]}").getBytes("UTF-8"));
        }
        ActivityController<Audio540813> controller = Robolectric.buildActivity(Audio540813.class).setup();
        screens.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits for exactly one row per track.
        device.runUntil("rows", () -> list.getChildCount() == tracks.length);
        return controller;
    }

    /** Opens the row's context menu and selects Track info. */
    private static void trackInfo(Audio540813 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        // Track info is expected to be the first item of each row's menu.
        MenuItem item = menu.getItem(0);
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    private Dialog infoDialog() {
        // Waits until the newest dialog is the shown info dialog rather than the progress dialog.
        device.runUntil("track info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
            && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, which lets tests assert that the status section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() throws Exception {
        answers.add(PAGE);
        Audio540813 activity = start(stream()).get();
        trackInfo(activity, 0);
        Dialog dialog = infoDialog();
        // The title line gets the page's song title after a blank line.
        assertEquals("Radio\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals(FIGURES, text(dialog, R.id.shoutcast_text));
        assertEquals("About Radio", text(dialog, R.id.description_text));
    }

    @Test
    public void garbageOrNoAnswerGivesThePlainDialog() throws Exception {
        // Each opening of the dialog consumes one answer: first a page that fails to parse, then a
        // closed connection. Both give the dialog without status figures.
        answers.add("<html><body>Not a status page</body></html>");
        answers.add("");
        Audio540813 activity = start(stream()).get();
        for (int ix = 0; ix < 2; ++ix) {
            trackInfo(activity, 0);
            Dialog dialog = infoDialog();
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            assertEquals("About Radio", text(dialog, R.id.description_text));
            dialog.dismiss();
        }
        // An empty queue shows that each opening made its own request.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        answers.add(PAGE);
        // Holds the server so the fetch is still pending when the progress dialog is cancelled.
        hold = new CountDownLatch(1);
        Audio540813 activity = start(stream()).get();
        trackInfo(activity, 0);
        // One step lets the progress dialog appear and the task start before they are read.
        device.step();
        TrackInfoTask<?> task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        // Released only after the cancel, so the page arrives at a task that has already been
        // cancelled.
        hold.countDown();
        device.runUntil("the task's end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        // A further step gives a cancelled task a chance to show anything before the checks.
        device.step();
        assertTrue(task.isCancelled());
        // The progress dialog is still the newest dialog, so no info dialog followed the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void mediaTracksShowTheirTags() throws Exception {
        // The screen opens the asset itself: its descriptor is known by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The shadow keys asset metadata by the descriptor's transformed name, so the asset's
        // offset must be read first.
        long offset;
        try (AssetFileDescriptor evening = RuntimeEnvironment.getApplication().getAssets().openFd("evening.wav")) {
            offset = evening.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Owls");
        // 256000 bits per second shows as "Bitrate: 256 kbps".
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "256000");
        String url = "http://127.0.0.1:1/song.mp3";
        // A URL track is keyed by its URL string directly.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Larks");
        Audio540813 activity = start(track("evening.wav", "Evening", "ASSET"), track(url, "Song", "URL"),
            track("morning.wav", "Morning", "ASSET")).get();

        trackInfo(activity, 0);
        Dialog dialog = infoDialog();
        assertEquals("Evening\n\nOwls - Dusk", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 256 kbps"));
        dialog.dismiss();

        trackInfo(activity, 1);
        dialog = infoDialog();
        // With an artist but no title, the tag line is the artist alone.
        assertEquals("Song\n\nLarks", text(dialog, R.id.title_text));
        dialog.dismiss();

        // Media without title or artist: the plain dialog
        trackInfo(activity, 2);
        dialog = infoDialog();
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedRemovesTheProgressDialog() throws Exception {
        // No asset named missing.wav is opened successfully, so the info fetch fails.
        Audio540813 activity = start(track("missing.wav", "Missing", "ASSET")).get();
        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        device.runFor(200);
        // The failure removes the progress dialog, and no info dialog takes its place.
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDialogAndItsScrollComeBackAfterRecreation() throws Exception {
        answers.add(PAGE);
        ActivityController<Audio540813> controller = start(stream());
        trackInfo(controller.get(), 0);
        Dialog before = infoDialog();
        // The scroll position should survive recreation along with the dialog.
        before.findViewById(R.id.scrollview).scrollTo(0, 40);
        // Recreation goes through the real managed dialog code that ManagedDialogs restores.
        controller.recreate();
        device.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog instance is shown, rebuilt from saved state with the same texts and a
        // scroll of 40.
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals("Radio\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals(FIGURES, text(dialog, R.id.shoutcast_text));
        assertEquals("About Radio", text(dialog, R.id.description_text));
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPagesAreRead() {
        // Spaces around figures are trimmed, "&amp;" becomes "&", and the title loses its
        // surrounding spaces and newline.
        TrackMetadata metadata = ShoutcastFetchTask.parse(" 3 , 0 ,5,50,2,64, Tom &amp; Jerry, live \n");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Tom & Jerry, live", metadata.getSongTitle());
        // Nothing after the sixth comma gives an empty title.
        assertEquals("", ShoutcastFetchTask.parse("<body>1,1,1,1,1,32,</body>").getSongTitle());
        // Too few figures, a figure that is no number, or no page at all: nothing is known
        assertSame(TrackMetadata.emptyMetadata(), ShoutcastFetchTask.parse("<body>1,1,1,1,32,Song</body>"));
        assertSame(TrackMetadata.emptyMetadata(), ShoutcastFetchTask.parse("<body>1,x,1,1,1,32,Song</body>"));
        assertSame(TrackMetadata.emptyMetadata(), ShoutcastFetchTask.parse(""));
    }
}

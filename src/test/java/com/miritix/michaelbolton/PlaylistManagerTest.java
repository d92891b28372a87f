/*
 * Checks how the two playlist manager services load, expand, save and cancel, driven through the
 * Audio540813 screen or through intents built by send(). record() subscribes to one manager's
 * local broadcasts and turns each into "NAME" or "NAME:STATUS", so a test can wait on that list
 * and then compare its order. Each manager also keeps a STATUS string in SharedPreferences and
 * writes a JSON file under filesDir; status(), savedTitles() and age() read that file or change
 * its age. The last test runs Playlist.Expander against a local HttpServer. Screens and receivers
 * are collected in lists and torn down after each test.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist's load, expand and save, through the screen and the two playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes of the two managers' actions and broadcasts; record() strips the prefix plus
     * "broadcast." from each action it hears.
     */
    private static final String P813 = "com.miritix.michaelbolton.Audio540813.PlaylistManager.";
    private static final String P791 = "com.miritix.michaelbolton.Audio540791.PlaylistManager.";
    private static final String X = "com.miritix.michaelbolton.PlaylistManager.extra.";
    /**
     * The file the Audio540813 manager loads from and saves to under filesDir.
     */
    private static final String FILE = "Audio540813_playlist.json";
    private static final long HOUR = 3600000L;
    /**
     * The titles that expanding the Audio540813 track arrays yields, in order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning", "Evening", "Night", "Dawn");

    private final Device device = new Device();
    /**
     * Every screen start() opens is kept so tearDown can destroy it; a test that closes one itself
     * removes it first.
     */
    private final List<ActivityController<Audio540813>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<Audio540813> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            // Unregistering keeps these receivers from hearing later tests' broadcasts.
            LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsIt() throws Exception {
        List<String> heard = record(P813);
        Audio540813 screen = start();
        device.runUntil("saved", () -> heard.contains("PLAYLIST_SAVED"));
        // With no file on the first start, the load fails as NOT_FOUND, so the list is expanded
        // and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, rows(screen));
        assertEquals(EXPANDED, savedTitles());
        assertEquals("SAVED", status(P813));

        screens.remove(0).pause().stop().destroy();
        // Destroying the screen triggers one more save, which brings the count to four.
        device.runUntil("saved on stop", () -> heard.size() == 4);
        heard.clear();
        screen = start();
        device.runUntil("loaded and saved back", () -> heard.contains("PLAYLIST_SAVED"));
        // On the second start the file is found and loaded, then saved back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void aListOlderThanADayOrFromTheFutureIsStale() throws Exception {
        List<String> heard = record(P813);
        Audio540813_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old",
            Arrays.asList(new AudioItem("morning.wav", "Morning", "", AudioItem.Type.ASSET))));
        // Writes a one-track list to FILE, so the load tests below have a file whose age they can
        // set.
        send(P813 + "action.SAVE", FILE, null);
        // remove returns true once the broadcast is taken out, which also empties the list for the
        // loop.
        device.runUntil("saved", () -> heard.remove("PLAYLIST_SAVED"));

        // Without a max age the manager takes a day; makeLoadIntent loads whatever the age.
        String[] expected = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED:STALE"};
        // age() sets the file's modified time to now minus the age, so -HOUR puts it an hour in
        // the future; 23 h loads, the future time is stale, 25 h loads through makeLoadIntent and
        // is stale through action.LOAD.
        long[] ages = {23 * HOUR, -HOUR, 25 * HOUR, 25 * HOUR};
        for (int ix = 0; ix < ages.length; ++ix) {
            age(ages[ix]);
            if (ix == 2) {
                device.app.startService(Audio540813_PlaylistManager.makeLoadIntent(device.app, FILE));
            }
            else {
                send(P813 + "action.LOAD", FILE, null);
            }
            device.runUntil("loaded", () -> !heard.isEmpty());
            // Each broadcast is removed as it is checked, so the next wait sees only the new one;
            // the message names the age that failed.
            assertEquals("age " + ages[ix], expected[ix], heard.remove(0));
        }

        // The file was last aged 25 hours, so the screen finds it stale, expands and overwrites
        // it.
        start();
        device.runUntil("expanded and saved", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, savedTitles());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheRefreshItem() throws Exception {
        List<String> heard = record(P813);
        Audio540813 screen = start();
        device.runUntil("saved", () -> heard.contains("PLAYLIST_SAVED"));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // The file is deleted, so the check below proves the refresh wrote it anew.
        file().delete();
        heard.clear();

        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded from the tap until the expand finishes.
        assertTrue(refresh.isActionViewExpanded());
        device.runUntil("expanded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, rows(screen));
        assertEquals(EXPANDED, savedTitles());
    }

    @Test
    public void stopSavesTheListAndRestartReloadsOrExpandsAsTheStatusSays() throws Exception {
        List<String> heard = record(P813);
        start();
        device.runUntil("saved", () -> heard.contains("PLAYLIST_SAVED"));
        ActivityController<Audio540813> screen = screens.get(0);
        // Deleting the file shows that stopping the screen writes it again.
        file().delete();
        heard.clear();

        screen.pause().stop();
        device.runUntil("saved on stop", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(EXPANDED, savedTitles());
        heard.clear();
        screen.restart().resume();
        device.runUntil("reloaded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

        screen.pause().stop();
        // Three broadcasts in all: the load and save from the restart, plus the save on stop.
        device.runUntil("saved on stop", () -> heard.size() == 3);
        // Writing EXPANDED into the manager's status makes the next restart expand instead of
        // load.
        prefs(P813).edit().putString("STATUS", "EXPANDED").commit();
        heard.clear();
        screen.restart().resume();
        device.runUntil("expanded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void aMissingNameOrDamagedFileFailsTheLoadAndACancelStopsLoadAndExpand() throws Exception {
        List<String> heard = record(P813);
        // A load without a file name fails at once with an ERROR broadcast and ERROR_LOADING
        // status.
        send(P813 + "action.LOAD", null, null);
        device.runUntil("no name", () -> !heard.isEmpty());
        assertEquals("ERROR:ERROR_LOADING", heard.remove(0));
        assertEquals("ERROR_LOADING", status(P813));

        try (OutputStream out = new FileOutputStream(file())) {
            // Truncated JSON: the file exists but cannot be parsed, which the manager reports as
            // NOT_LOADED with ERROR_LOADING.
            out.write("{\"id\":\"Audio540813/playlist_1\",\"tracks\":[{\"uri\":\"mor".getBytes("UTF-8"));
        }
        send(P813 + "action.LOAD", FILE, null);
        device.runUntil("damaged", () -> !heard.isEmpty());
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", heard.remove(0));
        assertEquals("ERROR_LOADING", status(P813));

        // A CANCEL the service takes before its worker reaches the next intent.
        send(P813 + "action.CANCEL", null, null);
        send(P813 + "action.LOAD", FILE, null);
        device.runUntil("cancelled load", () -> !heard.isEmpty());
        assertEquals("ERROR:CANCELLED_LOADING", heard.remove(0));
        assertEquals("CANCELLED_LOADING", status(P813));

        // The manager is destroyed first, so the cancelled expand runs on a new service instance,
        // with an empty current list set before it.
        device.destroy(Audio540813_PlaylistManager.class);
        Audio540813_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", new ArrayList<AudioItem>()));
        send(P813 + "action.CANCEL", null, null);
        send(P813 + "action.EXPAND", FILE, true);
        device.runUntil("cancelled expand", () -> !heard.isEmpty());
        assertEquals("ERROR:CANCELLED_EXPANDING", heard.remove(0));
        assertEquals("CANCELLED_EXPANDING", status(P813));
    }

    @Test
    public void theOtherManagerExpandsSavesAndLoadsByItsOwnIntents() throws Exception {
        List<String> heard = record(P791);
        Audio540791_PlaylistManager.setCurrentPlaylist(new Playlist("list791", "List", new ArrayList<AudioItem>()));
        send(P791 + "action.EXPAND", "list791.json", true);
        device.runUntil("expanded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // Expanding the empty list gives the four tracks from the resource arrays.
        assertEquals(4, Audio540791_PlaylistManager.getCurrentPlaylist().size());

        // With the current list cleared, the load must rebuild it from list791.json, whose id and
        // fourth title match what was expanded.
        Audio540791_PlaylistManager.setCurrentPlaylist(null);
        send(P791 + "action.LOAD", "list791.json", null);
        device.runUntil("loaded", () -> heard.size() == 3);
        Playlist loaded = Audio540791_PlaylistManager.getCurrentPlaylist();
        assertEquals("PLAYLIST_LOADED", heard.get(2));
        assertEquals("list791", loaded.id);
        assertEquals("Dawn", loaded.getItem(3).title);

        send(P791 + "action.SAVE", "copy791.json", null);
        device.runUntil("saved", () -> heard.size() == 4);
        assertEquals("SAVED", status(P791));
        // The save writes under the new name given in the intent.
        assertTrue(new File(device.app.getFilesDir(), "copy791.json").isFile());

        send(P791 + "action.CANCEL", null, null);
        send(P791 + "action.EXPAND", "list791.json", true);
        device.runUntil("cancelled", () -> heard.size() == 5);
        assertEquals("CANCELLED_EXPANDING", status(P791));
    }

    @Test
    public void thePlayingServiceTakesTheExpandedListFromEitherManager() throws Exception {
        device.holdAssetMedia();
        AudioService service = device.service(AudioService.class);
        // Runs the same steps for each manager's prefix, with a fresh recorder each time.
        for (String prefix : new String[] {P813, P791}) {
            List<String> heard = record(prefix);
            Playlist playing = new Playlist("list", "List", Arrays.asList(
                new AudioItem("morning.wav", "Morning", "", AudioItem.Type.ASSET),
                new AudioItem("evening.wav", "Evening", "", AudioItem.Type.ASSET)));
            Audio540813_PlaylistManager.setCurrentPlaylist(playing);
            Audio540791_PlaylistManager.setCurrentPlaylist(playing);
            service.setPlaylist(playing);
            // The service plays index 1, Evening, of a two-track list that both managers also hold
            // as current.
            device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class)
                .putExtra("com.miritix.michaelbolton.extra.TRACK_INDEX", 1));
            // An empty file name with saving turned off; only the EXPANDED broadcast is awaited.
            send(prefix + "action.EXPAND", "", false);
            device.runUntil("expanded", () -> heard.contains("PLAYLIST_EXPANDED"));
            device.step();
            Playlist now = service.getPlaylist();
            assertEquals(4, now.size());
            // The service takes the four-track list and keeps Evening as the current track.
            assertEquals("Evening", now.getItem(now.getCurrentIndex()).title);
        }
        device.destroy(AudioService.class);
    }

    @Test
    public void expandsPlaylistFilesOverHttpAndCancels() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch release = new CountDownLatch(1);
        serve(server, "/list.m3u", 302, "");
        serve(server, "/music/list.m3u", 200,
            "\uFEFF#EXTM3U\n#EXTINF:5,One\none.mp3\n\n/top/two.mp3\nhttp://127.0.0.1:1/three.mp3\n");
        // Entries appear out of order; the result lists File1 before File2, takes Title2 for b,
        // and names a by its file.
        serve(server, "/radio.pls", 200, "[playlist]\nTitle2=B\nFile2=b\nFile1=a\nNumberOfEntries=2\n");
        server.createContext("/slow.m3u", exchange -> {
            try {
                // Holds the request until release counts down or ten seconds pass, so the expander
                // is still waiting when it is cancelled.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Four parallel arrays per track: uris, titles, descriptions and lowercase types.
            Playlist list = new Playlist.Expander("id", "Title").addTracks(
                new String[]{"morning.wav", base + "/list.m3u", base + "/radio.pls"},
                new String[]{"Morning", "List", "Radio"}, new String[]{"", "d", "r"},
                new String[]{"asset", "url", "stream"}).build();
            List<String> got = new ArrayList<>();
            for (int ix = 0; ix < list.size(); ++ix) {
                AudioItem item = list.getItem(ix);
                got.add(item.uri + " " + item.title + " " + item.type);
            }
            assertEquals(Arrays.asList("morning.wav Morning ASSET",
                base + "/music/one.mp3 One URL", base + "/top/two.mp3 two.mp3 URL",
                "http://127.0.0.1:1/three.mp3 three.mp3 URL",
                base + "/a a STREAM", base + "/b B STREAM"), got);

            String[] one = {base + "/missing.m3u"};
            // No context serves /missing.m3u, so the server answers 404 and build returns null.
            assertNull(new Playlist.Expander("id", "T").addTracks(one, one, one, one).build());

            // Cancelled before it starts, and while it waits for the server.
            Playlist.Expander early = new Playlist.Expander("id", "T");
            // Cancelled before any track is added, the expander's build gives null even for a
            // local asset.
            early.cancel();
            assertNull(early.addTracks(new String[]{"morning.wav"}, one, one, one).build());
            String[] slow = {base + "/slow.m3u"};
            Playlist.Expander expander = new Playlist.Expander("id", "T").addTracks(slow, slow, slow, slow);
            // Seeded with a non-null list, so a null here proves build returned null rather than
            // never finishing.
            Playlist[] result = {list};
            Thread worker = new Thread(() -> result[0] = expander.build());
            worker.start();
            // The pause gives the worker time to reach the blocked request before cancel is
            // called.
            Thread.sleep(200);
            expander.cancel();
            release.countDown();
            worker.join(10000);
            assertNull(result[0]);
            assertTrue(expander.isCancelled());
        }
        finally {
            // Counting down again is harmless, and it keeps the handler from waiting its full ten
            // seconds if an assert failed earlier.
            release.countDown();
            server.stop(0);
        }
    }

    /** Serves the body, or for 302 sends the client to the same path under /music. */
    private static void serve(HttpServer server, String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            if (code == 302) {
                exchange.getResponseHeaders().add("Location", "/music" + path);
            }
            // For an empty body, -1 tells HttpServer to send no body; otherwise the exact length
            // is declared.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private Audio540813 start() {
        ActivityController<Audio540813> controller = Robolectric.buildActivity(Audio540813.class).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The broadcasts a manager sends, by name, with the status when they carry one. */
    private List<String> record(String prefix) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // "broadcast." is 10 characters, so "<prefix>broadcast.PLAYLIST_SAVED" is recorded
                // as "PLAYLIST_SAVED", and an error with a status becomes, for example,
                // "ERROR:ERROR_LOADING".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return heard;
    }

    private void send(String action, String filename, Boolean saveAfter) {
        // The prefix picks the service class; actions starting with P813 go to that manager, any
        // other to the Audio540791 one.
        Class<?> manager = action.startsWith(P813) ? Audio540813_PlaylistManager.class
            : Audio540791_PlaylistManager.class;
        // Both managers are given the Audio540813 resource arrays.
        Intent intent = new Intent(action, null, device.app, manager).putExtra(X + "FILENAME", filename)
            .putExtra(X + "FILES_RES_ID", R.array.Audio540813_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio540813_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio540813_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio540813_track_types);
        // The extra is added only when a value is given, so load and save intents carry none.
        if (saveAfter != null) {
            intent.putExtra(X + "SAVE_AFTER_EXPANDING", saveAfter);
        }
        device.app.startService(intent);
    }

    private android.content.SharedPreferences prefs(String prefix) {
        // The preference file is named by the prefix without its trailing dot.
        return device.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
    }

    private String status(String prefix) {
        return prefs(prefix).getString("STATUS", null);
    }

    private File file() {
        return new File(device.app.getFilesDir(), FILE);
    }

    private void age(long millis) {
        // Fails the test if the modified time could not be changed.
        assertTrue(file().setLastModified(System.currentTimeMillis() - millis));
    }

    private List<String> savedTitles() throws Exception {
        // Reads back the "tracks" array of the saved JSON file and collects each title.
        JSONArray tracks = new JSONObject(Playlist.readText(new FileInputStream(file()))).getJSONArray("tracks");
        List<String> titles = new ArrayList<>();
        for (int ix = 0; ix < tracks.length(); ++ix) {
            titles.add(tracks.getJSONObject(ix).getString("title"));
        }
        return titles;
    }

    private List<String> rows(Audio540813 screen) {
        // Gives the screen 100 ms to bind its rows before they are read.
        device.runFor(100);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int ix = 0; ix < recycler.getChildCount(); ++ix) {
            titles.add(((TextView) recycler.getChildAt(ix)).getText().toString());
        }
        return titles;
    }
}

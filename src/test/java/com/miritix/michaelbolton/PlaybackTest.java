/*
 * Plays tracks through the Audio540813 screen and the AudioService taken from a per-test Device,
 * and checks what the listener sees: titles, play and pause buttons, times, the notification,
 * repeat and shuffle, seeking, stopping, scrolling and read errors. The later tests drive the
 * service alone through intents, and the last one steps a Playlist by hand. screen() must run
 * before any helper that reads controller. playRow() taps a row and waits until the service plays
 * that title. play() moves the main looper's clock forward and then steps the device, so delayed
 * updates such as the time blink take place.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the audio screen and the playback service, as the listener drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Device device = new Device();
    /**
     * Taken from this test's Device when the instance is built, before any test method runs; the
     * tests read its state and call its setters directly.
     */
    private final AudioService service = device.service(AudioService.class);
    /**
     * Stays null until screen() runs, so tests that only drive the service leave it null, and
     * closeTheScreen checks for that.
     */
    private ActivityController<Audio540813> controller;

    @Before
    public void holdTheTracks() throws IOException {
        // Runs before every test, including those that never open the screen, because the
        // service-only tests also play asset tracks.
        device.holdAssetMedia();
    }

    /** The screen goes, and with it its receivers, which would hear the next tests' broadcasts. */
    @After
    public void closeTheScreen() {
        if (controller != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order; destroying it
            // without the first two steps would skip its own pause and stop handling.
            controller.pause().stop().destroy();
        }
        // Runs even when no screen was opened, since several tests start the service on their own.
        device.destroy(AudioService.class);
    }

    /** The screen, once its rows Morning, Evening, Night and Dawn are shown. */
    private void screen() {
        controller = Robolectric.buildActivity(Audio540813.class).setup();
        // setup() returns before the rows are bound, so this waits until the RecyclerView holds
        // all four children.
        device.runUntil("rows", () -> rows().getChildCount() == 4);
    }

    private RecyclerView rows() {
        return controller.get().findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    private void menu(int id) {
        // The item comes from the shadow's options menu, so the activity's own handler receives
        // the real MenuItem, as a tap in the menu would deliver it.
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(id));
    }

    /** Taps a row and waits until its track plays. */
    private void playRow(int row, String title) {
        rows().getChildAt(row).performClick();
        // Both conditions are needed: the service can report playing before the screen updates its
        // title, and the title can change before playback starts.
        device.runUntil(title + " playing", () -> service.isPlaying() && title.equals(text(R.id.track_title)));
    }

    /** Lets the playing track run for a while. */
    private void play(long millis) {
        // idleFor advances the main looper's clock and runs each task that falls due in that time;
        // the device step that follows handles whatever those tasks queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.step();
    }

    private String playingTitle() {
        // Fails with a NullPointerException when the service has no current item, so call it only
        // while a track is loaded.
        return service.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItWithItsTitlePauseButtonTimeAndNotification() {
        screen();
        playRow(1, "Evening");
        // The list is not shuffled here, so row 1 and playlist index 1 are the same track.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().state);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:02", text(R.id.time_total));

        // The notification opens the screen (the expanded list names no owner: the app's launcher)
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(open).getSavedIntent();
        assertEquals(Audio540813.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // While a track plays the service stays in the foreground; pausing and stopping below both
        // drop it.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeAndPlayGoesOn() {
        screen();
        playRow(1, "Evening");
        play(1000);
        click(R.id.pause);
        device.runUntil("paused", () -> shown(R.id.play));
        int pausedAt = service.getCurrentPosition();
        // After play(1000) the position has passed one second, so the pause is caught partway
        // through the track.
        assertTrue(service.isPaused() && pausedAt >= 1000);
        assertFalse(shown(R.id.pause));
        assertTrue(shadowOf(service).isForegroundStopped());
        View time = controller.get().findViewById(R.id.time_current);
        // A paused time first hides itself and then shows again: after 500 ms it is invisible and
        // after another 500 ms it is visible, while the position stays at pausedAt.
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, service.getCurrentPosition());

        click(R.id.play);
        device.runUntil("playing again", () -> shown(R.id.pause));
        assertEquals("Evening", playingTitle());
        assertTrue(service.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        screen();
        playRow(1, "Evening");
        click(R.id.next);
        // From Evening at index 1, next moves to Night at index 2, and prev brings it back.
        device.runUntil("Night", () -> "Night".equals(text(R.id.track_title)) && service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        device.runUntil("Evening", () -> "Evening".equals(text(R.id.track_title)) && service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        screen();
        menu(R.id.repeat_mode_single);
        playRow(1, "Evening");
        // Evening's total shows as 0:02, so 2000 ms carries it to its end; single repeat starts it
        // over, which leaves the position under one second.
        play(2000);
        assertEquals("Evening", playingTitle());
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        playRow(3, "Dawn");
        // Dawn is the last of four rows, so the end of it wraps round to Morning at index 0.
        play(2000);
        assertEquals("Morning", playingTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_off);
        playRow(3, "Dawn");
        // With repeat off, the end of the last track stops the service and clears the title.
        play(2000);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleReordersThePlayingListAndStaysOnAfterRecreation() {
        screen();
        playRow(1, "Evening");
        List<String> before = titles(service.getPlaylist());
        click(R.id.indicator_shuffle);
        // A shuffle may leave the order as it was: shuffle again until it changes
        for (int tries = 0; tries < 8 && titles(service.getPlaylist()).equals(before); ++tries) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        Playlist playing = service.getPlaylist();
        assertFalse(titles(playing).equals(before));
        // The shuffled list holds the same titles and the same number of them, and the playing
        // track stays current.
        assertTrue(titles(playing).containsAll(before) && playing.size() == before.size());
        assertEquals("Evening", playing.getCurrentItem().title);
        // The rows show the new order, and a tapped row plays the track it shows
        device.runUntil("rows reordered", () -> rowTitles().equals(titles(playing)));
        // Picks a row that is not Evening: if Evening comes first, row 1 is tapped, otherwise row
        // 0.
        int row = titles(playing).indexOf("Evening") == 0 ? 1 : 0;
        String tapped = titles(playing).get(row);
        playRow(row, tapped);

        // The new activity instance must read the shuffle mode and the playing track back from the
        // service, which outlives it.
        controller.recreate();
        device.runUntil("rows again", () -> rows().getChildCount() == 4);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(tapped, playingTitle());
        assertTrue(service.isPlaying());
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (int ix = 0; ix < rows().getChildCount(); ++ix) {
            // Each row child is read as a TextView, so the rows must be plain text views for this
            // cast to hold.
            titles.add(((TextView) rows().getChildAt(ix)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int ix = 0; ix < playlist.size(); ++ix) {
            titles.add(playlist.getItem(ix).title);
        }
        return titles;
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        screen();
        playRow(1, "Evening");
        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true. 1500 ms then shows as "0:01", so
        // the seconds are cut down, not rounded up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        device.step();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopResetsTheControls() {
        screen();
        playRow(1, "Evening");
        play(1000);
        menu(R.id.stop);
        device.runUntil("stopped", () -> service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goToCurrentTrackScrollsThePlayingRowIntoView() {
        screen();
        menu(R.id.goto_current_track);
        // Before any track plays, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        playRow(3, "Dawn");
        // The list holds one row and shows the first
        rows().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            rows().getChildAt(0).getHeight()));
        rows().scrollToPosition(0);
        // play(100) lets the layout pass run before the visible positions are read.
        play(100);
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        assertEquals(0, layout.findLastVisibleItemPosition());

        menu(R.id.goto_current_track);
        play(100);
        // The menu item scrolls the list until Dawn's row, position 3, is the one shown.
        assertEquals(3, layout.findLastVisibleItemPosition());
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError() throws IOException {
        AssetFileDescriptor afd = device.app.getAssets().openFd("evening.wav");
        // Makes the media player throw an IOException for the data source built from evening.wav's
        // descriptor, offset and length, so Evening cannot be opened.
        ShadowMediaPlayer.addException(
            DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
            new IOException("unreadable"));
        List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.miritix.michaelbolton.broadcast.ERROR");
        // The category is added to the filter, so the receiver hears the error broadcast only when
        // it carries CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.miritix.michaelbolton.extra.ERROR_MESSAGE"));
            }
        }, filter);
        screen();
        rows().getChildAt(1).performClick();
        device.runUntil("error", () -> !errors.isEmpty());
        // Exactly one error arrives, and its message names the track.
        assertEquals(Arrays.asList("Unable to play Evening"), errors);
        assertEquals("Unable to play Evening", text(R.id.track_title));
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aReloadedListTakesThePlayingListsPlaceWithThePlayingTrackCurrent() {
        Playlist playing = list("morning", "evening", "night");
        // The service plays index 1 of this three-track list, which is evening.
        service.setPlaylist(playing);
        device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class)
            .putExtra("com.miritix.michaelbolton.extra.TRACK_INDEX", 1));
        device.step();
        Playlist reloaded = list("dawn", "night", "morning", "evening");
        // In the reloaded list evening sits at index 3, so the service takes this list with index
        // 3 current and keeps playing.
        AudioService.onPlaylistLoaded(reloaded);
        // A list of the same id without the playing track is not taken
        AudioService.onPlaylistExpanded(list("night"));
        device.step();
        // Compared by reference: the service holds this very list object, not a copy of it.
        assertTrue(service.getPlaylist() == reloaded);
        assertEquals(3, reloaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, reloaded.state);
    }

    @Test
    public void filesUrlsAndStreamsPlayByTheirUriFromWhereTheyAreToStart() {
        String file = device.app.getFilesDir() + "/song.mp3";
        String url = "http://127.0.0.1/song.mp3";
        String stream = "http://127.0.0.1/live";
        for (String uri : new String[]{file, url, stream}) {
            // Each of the three uris reports a 5000 ms duration to the media player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        service.setPlaylist(new Playlist("id", "List", Arrays.asList(
            new AudioItem(file, "File", "", AudioItem.Type.FILE),
            new AudioItem(url, "Url", "", AudioItem.Type.URL),
            new AudioItem(stream, "Stream", "", AudioItem.Type.STREAM))));
        // The first track starts at 1500 ms, so its position is at least that and its duration is
        // 5000.
        service.startPosition = 1500;
        send(service.getPlayAction());
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals(5000, service.getDuration());
        // startPosition holds for one track; with restorePosition a track goes on where it was left
        send(service.getNextAction());
        assertEquals("Url", playingTitle());
        // The Url track is a streaming item, and it starts below 1500 ms because startPosition
        // applied to one track only.
        assertTrue(service.isStreaming() && service.getCurrentPosition() < 1500);
        service.setRestorePosition(true);
        // Going back to File with restorePosition on resumes it where it was left, at 1500 ms or
        // later.
        send(service.getPreviousAction());
        assertTrue(service.getCurrentPosition() >= 1500);
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals("Stream", playingTitle());
        // A STREAM item reports a duration of -1.
        assertEquals(-1, service.getDuration());
    }

    private void send(String action) {
        // An explicit intent to AudioService with only the action; step lets the service handle it
        // before the next check.
        device.app.startService(new Intent(action, null, device.app, AudioService.class));
        device.step();
    }

    /** A list of id "id" of the named asset tracks. */
    private static Playlist list(String... names) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String name : names) {
            // Each name becomes the asset "<name>.wav" with the name as its title; list() with no
            // names gives an empty list.
            items.add(new AudioItem(name + ".wav", name, "", AudioItem.Type.ASSET));
        }
        return new Playlist("id", "List", items);
    }

    @Test
    public void theListAdvancesAsItsRepeatModeSays() {
        Playlist playlist = list("a", "b", "c");
        playlist.setCurrentIndex(2);
        // With the list's initial repeat mode, a track ending at the last index does not advance:
        // next returns false and the index stays 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next from the last index wraps to 0, and previous at index 0 stays at 0 while
        // still returning true.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track when it ends, yet a manual next still moves on, here
        // from 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: an ended track at index 2 goes to 0, and previous from 0
        // goes back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        Playlist empty = list();
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        // An empty list cannot advance, and its current index is -1.
        assertEquals(-1, empty.getCurrentIndex());
    }
}

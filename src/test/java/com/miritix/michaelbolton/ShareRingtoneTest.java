/*
 * Drives the audio screen's row context menu and share action, and checks what each choice does.
 * Menu groups 1 to 3 set the default ringtone, notification and alarm sound, and group 4 shares a
 * row. Results arrive as local broadcasts; the receiver that open registers records them in
 * results, and awaitResult takes the oldest. The activity field is shared across helpers: a test
 * may start the screen itself, and open reuses it. savePlaylist must run before the screen starts,
 * because starting loads the saved list. mountStorage creates the device after storage is marked
 * mounted, so each test begins with storage available.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    /**
     * Used both to grant the storage permission up front and as the permission names in a
     * simulated permission answer.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds the last segment of each broadcast action, so "…SetRingtoneService.RINGTONE_SET" is
     * recorded as "RINGTONE_SET".
     */
    private final List<String> results = new ArrayList<String>();
    private Device device;
    private Audio540813 activity;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
    }

    @Test
    public void setsFirstRowAsRingtoneNotificationAndAlarmSound() throws IOException {
        // Granting before the screen opens means that setting a sound starts no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        open();
        // The asset's bytes are compared later with the copy that the media store entry points to.
        byte[] track = activity.getAssets().open("morning.wav").readAllBytes();
        // Group 1, 2 and 3 index element group − 1 of the type and folder arrays in assertSoundIs.
        for (int group = 1; group <= 3; ++group) {
            choose(0, group);
            assertEquals("RINGTONE_SET", awaitResult());
            assertSoundIs(group, "Morning", "morning", track);
        }
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        open();
        choose(0, 1);
        // Without the up-front grant, choosing the item starts a permission request, and this
        // answers it with a refusal.
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // Gives any late broadcast a chance to arrive, so an empty results list shows that nothing
        // was sent.
        device.runFor(300);
        assertEquals(Arrays.asList(), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // A second attempt asks again, and this time a granted answer lets the service set the
        // ringtone.
        choose(0, 1);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("RINGTONE_SET", awaitResult());
    }

    @Test
    public void writeSettingsGrantIsAskedForThenTheSoundIsSet() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With the write-settings op errored, the screen asks the user through a dialog before
        // anything is broadcast.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        byte[] track = savePlaylist();
        open();
        // Row 2 is the saved Dusk file and group 3 is the alarm sound.
        choose(2, 3);
        assertEquals(Arrays.asList(), results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            shadowOf(dialog).getMessage().toString());
        // Pressing the positive button is expected to open the system's write-settings page for
        // this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the device once before the started activity is read.
        device.step();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.miritix.michaelbolton", settings.intent.getDataString());

        // The op is allowed before the result comes back, so the screen finds the right held when
        // it handles that result.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("RINGTONE_SET", awaitResult());
        assertSoundIs(3, "Dusk", "dusk", track);
    }

    @Test
    public void refusals() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        savePlaylist();
        // An answer to a request an earlier screen made (before a rotation), before and after the list loads.
        activity = Robolectric.buildActivity(Audio540813.class).setup().get();
        // Request code 1 is the storage request's code. Answered before the rows load, there is no
        // playlist yet; answered after, no row has been chosen, so each case gives its own error
        // toast.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertToast(activity.getString(R.string.error_no_playlist));
        open();
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertToast(activity.getString(R.string.error_could_not_get_selected_item));

        // Row 1 is the live stream, which cannot become a notification sound.
        choose(1, 2);
        assertToast("Unable to set a live stream as the notification sound");

        // With storage removed, the alarm attempt fails with a toast. Storage is remounted right
        // after so the later steps have it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertToast("Unable to set the alarm sound: no external storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu is built before the phone type is set to none, so its ringtone item still
        // exists when selected. A menu built afterwards has no group 1 item.
        ContextMenuBuilder menu = menu(0);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(item(menu, 1));
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertNull(item(menu(0), 1));
        // None of the refusals above reached the service's broadcasts.
        assertEquals(Arrays.asList(), results);
    }

    @Test
    public void sharesNowSelectedTrackOrRowAsText() throws IOException {
        savePlaylist();
        // Started directly rather than through open, so the first share happens before the rows
        // load and falls back to the generic text.
        activity = Robolectric.buildActivity(Audio540813.class).setup().get();
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        activity.onOptionsItemSelected(share);
        assertShared("Listening to Audio player");
        open();
        activity.onOptionsItemSelected(share);
        // The saved current track is Morning, and its artist, album and year fill the parentheses.
        assertShared("Listening to Morning (Bolton, Greatest, 1990)");
        // Group 4 on row 1 shares that row, the stream, as its title followed by its URI.
        choose(1, 4);
        assertShared("Listening to Radio http://127.0.0.1:1/live");
    }

    /**
     * A list the screen saved earlier: a tagged asset track, the current one, a live stream and a
     * file (evening.wav's bytes, returned).
     */
    private static byte[] savePlaylist() throws IOException {
        // The artist, album and year set here produce the "(Bolton, Greatest, 1990)" share text.
        AudioItem morning = new AudioItem("morning.wav", "Morning", "", AudioItem.Type.ASSET);
        morning.artist = "Bolton";
        morning.album = "Greatest";
        morning.year = "1990";
        AudioItem radio = new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Type.STREAM);
        Context app = RuntimeEnvironment.getApplication();
        byte[] track = app.getAssets().open("evening.wav").readAllBytes();
        // The file row is a copy of evening.wav in the app's files folder, and its bytes are
        // returned for comparison.
        File dusk = new File(app.getFilesDir(), "dusk.wav");
        Files.write(dusk.toPath(), track);
        AudioItem file = new AudioItem(dusk.getPath(), "Dusk", "", AudioItem.Type.FILE);
        Playlist playlist = new Playlist("Audio540813/playlist_1", "Audio", Arrays.asList(morning, radio, file));
        playlist.ownerClass = Audio540813.class.getName();
        // Index 0 makes Morning the track that the share action reports once the list has loaded.
        playlist.setCurrentIndex(0);
        // Saved under the file name that the screen loads when it starts.
        new Playlist.PlaylistFile(playlist).save(app, "Audio540813_playlist.json");
        return track;
    }

    /** Starts the screen, unless the test did, and waits for its rows. */
    private void open() {
        // Reuses a screen the test already built, for example one started before the playlist was
        // read.
        if (activity == null) {
            activity = Robolectric.buildActivity(Audio540813.class).setup().get();
        }
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // More than two children guarantees that rows 0 to 2, the rows the tests touch, are laid
        // out.
        device.runUntil("the rows", () -> recycler.getChildCount() > 2);
        // Listens for both of the service's outcomes. A success shows up as RINGTONE_SET and a
        // failure as ERROR.
        IntentFilter filter = new IntentFilter("com.miritix.michaelbolton.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.michaelbolton.SetRingtoneService.ERROR");
        // An intent matches a filter only if every one of its categories is in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call registers another receiver. If open ran twice in one test, every broadcast
        // would be recorded twice.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Builds the row's context menu the way a long press would. Row is a child index among the
     * laid-out views, not an adapter position.
     */
    private ContextMenuBuilder menu(int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has no such group. The refusals
     * test relies on that null.
     */
    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int ix = 0; ix < menu.size(); ++ix) {
            if (menu.getItem(ix).getGroupId() == group) {
                return menu.getItem(ix);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        activity.onContextItemSelected(item(menu(row), group));
    }

    /** The permission screen's answer to the screen's request for the storage permission. */
    private void answerStoragePermission(int result) {
        // The permission request shows up as an activity started for a result. It must carry
        // request code 1, and it is answered with one result for the one storage permission.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private String awaitResult() {
        // Waits for at least one broadcast. Removing it means the next call waits for a new one.
        device.runUntil("the service's answer", () -> !results.isEmpty());
        return results.remove(0);
    }

    private void assertToast(String text) {
        // Only the most recent toast is checked, so each refusal must be asserted before the next
        // one is triggered.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void assertShared(String text) {
        // Reading the next started activity consumes it, so each call checks a new share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The default sound that menu group 1, 2 or 3 sets is a media store entry, flagged for that
     * use, of a copy of the track (named stem*.wav) in the shared folder of that kind.
     */
    private void assertSoundIs(int group, String title, String stem, byte[] track) throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
        Cursor row = activity.getContentResolver().query(sound, columns, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0), row.getString(0).matches(".*/" + folders[group - 1] + "/" + stem + ".*\\.wav"));
        assertEquals(title, row.getString(1));
        // Flag columns 2 to 4 are checked against the group. For group 2, IS_RINGTONE must be 0,
        // IS_NOTIFICATION 1 and IS_ALARM 0.
        for (int ix = 1; ix <= 3; ++ix) {
            assertEquals(columns[1 + ix], ix == group ? 1 : 0, row.getInt(1 + ix));
        }
        row.close();
        InputStream copy = activity.getContentResolver().openInputStream(sound);
        // The stored copy must match the source track byte for byte.
        assertArrayEquals(track, copy.readAllBytes());
        copy.close();
    }

    private void setWriteSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the write-settings app op for this process's uid and the app's package. The
        // screen's check of that right reads this value.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}

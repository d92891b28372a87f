/*
 * Builds the Audio540813 activity under Robolectric after a Device is in place, so the screen's
 * bind to the playback service reaches it. It then checks the first state the screen shows: the
 * toolbar title, the placeholder track and time texts, and that the options menu holds share,
 * refresh, go-to-track and stop, plus the shuffle and repeat submenus.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void opensWithTitleResetControlsAndMenu() {
        Device device = new Device();
        ActivityController<Audio540813> controller = Robolectric.buildActivity(Audio540813.class).setup();
        Audio540813 activity = controller.get();
        // Lets work posted during setup run before the views are read.
        device.runFor(300);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Audio", toolbar.getTitle().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        assertNotNull(menu.findItem(R.id.stop));
    }
}

/*
 * Builds the audio screen through Robolectric's full activity setup and lets the device run. It
 * then prints the visible texts of the window's view tree and the options menu, and draws the
 * decor view into a PNG file. The texts, menu and picture are all read after that run, so whatever
 * the screen loads during it appears in each of them.
 */
package com.miritix.michaelbolton;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the audio screen as Android would, prints its texts and menu, and writes
 * target/screen.png. Run it with: mvn -q test -Dtest=ScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        Device device = new Device();
        Audio540813 activity = Robolectric.buildActivity(Audio540813.class).setup().get();
        // Runs after setup so that work the screen began while starting can finish before anything
        // is read.
        device.runFor(2000);

        System.out.println("== Screen ==");
        printTexts(activity.getWindow().getDecorView());
        System.out.println("== Options menu ==");
        printMenu(shadowOf(activity).getOptionsMenu(), "");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. At the configured 360 by 640 dp and
        // xhdpi's scale of 2, a full-screen decor view gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int ix = 0; ix < group.getChildCount(); ++ix) {
                printTexts(group.getChildAt(ix));
            }
        }
    }

    private static void printMenu(Menu menu, String indent) {
        for (int ix = 0; ix < menu.size(); ++ix) {
            MenuItem item = menu.getItem(ix);
            System.out.println(indent + item.getTitle());
            // Each submenu level adds two spaces, so an item two levels deep prints with four.
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }
}

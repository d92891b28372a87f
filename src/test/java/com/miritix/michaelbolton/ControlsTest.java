/*
 * Checks three parts of the app's UI setup under Robolectric. First, how AspectRatioImageView
 * measures itself against a 600x400 drawable under different measure specs and its adjust and
 * widthFactor attributes. Second, that the screen's DetachingRecyclerView lets go of its adapter
 * when the activity is destroyed. Third, that Glide's instance starts with ARGB_8888 decoding. The
 * measure helper builds a fresh view and container for each case, so no case sees state from
 * another.
 */
package com.miritix.michaelbolton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Builds the view from attributes, gives it a 600x400 drawable, nests it in a square container
     * with the recycler id and measures it once. A widthFactor also points parentId at that
     * container.
     */
    private static AspectRatioImageView measure(String adjust, String widthFactor, int containerWidth,
            int width, int widthMode, int height, int heightMode) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust);
        if (widthFactor != null) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthFactor, widthFactor);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setId(R.id.recycler);
        container.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, containerWidth));
        container.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
            View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesToItsDrawable() {
        // Height follows a 300 px width: 600x400 gives 200.
        AspectRatioImageView view = measure("1", null, 0, 300, View.MeasureSpec.EXACTLY, 0, View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
        // Width follows a 100 px height.
        view = measure("2", null, 0, 0, View.MeasureSpec.UNSPECIFIED, 100, View.MeasureSpec.EXACTLY);
        // 100 * 600 / 400 = 150.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Both: fits inside 300x150.
        view = measure("3", null, 0, 300, View.MeasureSpec.AT_MOST, 150, View.MeasureSpec.AT_MOST);
        // The height limit binds first: a 300 px width would need 200 px of height, so the width
        // becomes 150 * 600 / 400 = 225.
        assertEquals(225, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Half of a 400 px ancestor lowers the width limit to 200.
        view = measure("3", "0.5", 400, 1000, View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        // The height follows the 200 px width at 3:2: 200 * 400 / 600 = 133.3, truncated to 133.
        assertEquals(133, view.getMeasuredHeight());
        // In a window with no ancestor of that id, the walk ends at the window's root.
        FrameLayout container = (FrameLayout) view.getParent();
        container.setId(View.NO_ID);
        // The container becomes the activity's content, so the view's ancestors now end at a
        // window root and none has the recycler id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(container);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // With no such ancestor the factor does not lower the limit, so the width keeps the full
        // 300 px and the height is 300 * 400 / 600 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void screenListDropsItsAdapterWhenDestroyed() {
        Device device = new Device();
        ActivityController<Audio540813> controller = Robolectric.buildActivity(Audio540813.class).setup();
        // The adapter arrives through looper work after setup, so the test waits for it instead of
        // reading it at once.
        device.runUntil("rows", () -> ((DetachingRecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter() != null);
        DetachingRecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, so it is read by reflection from the instance
        // Glide.get built.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}

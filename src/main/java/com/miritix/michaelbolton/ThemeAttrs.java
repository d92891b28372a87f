package com.miritix.michaelbolton;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource an attribute points at, or 0 when the theme doesn't set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text color, else the given color at half opacity. */
    static int getMutedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(context, android.R.attr.textColorSecondary);
        }
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** A color attribute's value, following a color state list to its default color. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }
}

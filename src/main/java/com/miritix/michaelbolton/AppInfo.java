package com.miritix.michaelbolton;

import android.content.Context;

/**
 * The app's name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        if (nameResId != 0 && nameResId != -1) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

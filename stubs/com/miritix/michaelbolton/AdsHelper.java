/*
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
package com.miritix.michaelbolton;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdsHelper {
    private AdsHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}

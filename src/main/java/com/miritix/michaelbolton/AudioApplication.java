package com.miritix.michaelbolton;

import android.app.Application;

/**
 * The app: hands the helpers that have no Context of their own the application context.
 */
public class AudioApplication extends Application {
    private static AudioApplication instance;

    /** The running app, for code that is given no Context, such as the playlist expander. */
    static AudioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NetworkUtils.init(this);
    }
}

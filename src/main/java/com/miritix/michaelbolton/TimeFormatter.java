package com.miritix.michaelbolton;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

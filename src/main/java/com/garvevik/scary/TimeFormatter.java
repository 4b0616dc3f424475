/*
 * A static helper that rounds down to whole seconds and splits them into hours, minutes and
 * seconds.
 */
package com.garvevik.scary;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss", or "h:mm:ss" from one hour on. 65,000 gives
     * "1:05"; a negative time gives "0:00".
     */
    public static String format(int milliseconds) {
        // For example, 3,725,000 ms is 3725 s, which gives 1:02:05, while 999 ms truncates to
        // 0:00.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

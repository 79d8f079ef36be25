/*
 * Formats a millisecond count as m:ss, or as h:mm:ss from one hour up, dropping any partial
 * second.
 */
package com.mivorio.dev781143.app1039984;

import java.util.Locale;

/**
 * Playback times as the controls show them.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Example: 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour: 3725 s gives 3725 / 60 = 62, and 62 % 60 = 2.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

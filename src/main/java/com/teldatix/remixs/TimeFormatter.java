package com.teldatix.remixs;

import java.util.Locale;

/**
 * Formats track times for the controls.
 */
public class TimeFormatter {

    /** Return ms as minutes and seconds, "m:ss" (minutes are not wrapped into hours). */
    static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

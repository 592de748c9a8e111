/*
 * Turns a byte count into one short string in the largest fitting binary unit.
 */
package com.obtazo.swiftlink.util;

import java.util.Locale;

/**
 * Formats byte counts for people: 512 B, 1.5 KB, 3.2 MB, 1.1 GB.
 */
public class SpaceFormatUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String toString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // Divides until the value is under 1024 or the unit is TB. For example, 1572864 becomes
        // 1536 KB and then 1.5 MB. Anything larger stays in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}

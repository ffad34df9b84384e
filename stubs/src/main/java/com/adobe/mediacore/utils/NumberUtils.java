// Stand-in for Adobe TVSDK's NumberUtils: a whole number from text ("30", "30.5" gives 30), or the
// default when the text is no number.
package com.adobe.mediacore.utils;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static long parseNumber(String text, long defaultValue) {
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }
}

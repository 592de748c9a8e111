package com.obtazo.swiftlink.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short times for chat lists.
 */
public class TimeUtil {
    /**
     * "HH:mm" for today, "MM-dd" for earlier days of this year, "yyyy-MM-dd" before that. With a
     * mode other than 0, the time of day is added to the older forms.
     */
    public static String getSimpleChatTimeString(long time, int mode) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd";
        } else {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        }
        if (mode != 0) {
            pattern += " HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}

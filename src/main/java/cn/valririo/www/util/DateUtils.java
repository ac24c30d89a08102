package cn.valririo.www.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Whole minutes from a "yyyy-MM-dd HH:mm:ss" time until now; 0 for a missing or unreadable
     * time, so such a number is not dropped.
     */
    public static long getPassTimeMinutes(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return 0;
        }
        try {
            // Parsed in the device's default time zone. A time later than now gives a negative
            // count.
            Date date = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(dateTime);
            // Integer division truncates: 119 seconds gives 1 minute, and 59 seconds gives 0.
            return (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}

package cn.com.talrolor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
    /** MySQL DATETIME text. */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** The date as yyyy-MM-dd HH:mm:ss; null for a null date. */
    public static String date2Str(Date date) {
        return date2Str(date, DATE_TIME);
    }

    /** The date in the given SimpleDateFormat pattern; null for a null date. */
    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter per call: SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** True for null or "" (no trimming). */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null or ""; the text "null" is not empty. */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

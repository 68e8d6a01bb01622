package cn.com.talrolor.util;

import java.util.Date;

public class DateUtils {
    /** Whole seconds from start to end (positive when start is earlier). */
    public static int getDifferenceSeconds(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / 1000);
    }
}

/*
 * String and index constants for the channel signature test job: a queue index, two check modes, a
 * sent-marker key name and three query-result strings.
 */
package cn.com.talrolor.util;

public class CronTabChannelSignTestConstant {
    //渠道队列
    public static final Integer CHANNEL_QUEUE_INDEX = 3;

    public static final String CHECK_ALL_SIGN = "all";
    public static final String CHECK_MARK_SIGN = "mark";
    //已经发送标记
    public static final String ALREADY_SEND_SIGN_KEY = "mld_send_sign";
    /**
     * A String result lets "error" be told apart from "true" and "false".
     */
    public static final String DB_QUERY_RESULT_ERROR = "error";
    public static final String DB_QUERY_RESULT_EXIST = "true";
    public static final String DB_QUERY_RESULT_NOT_EXIST = "false";
}

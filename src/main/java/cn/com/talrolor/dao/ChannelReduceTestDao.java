/*
 * Reads reduce-test settings and per-channel delivery records from the database and returns them
 * as plain strings or string maps. Each method gets its own connection from DbUtil, runs one
 * prepared query, converts the rows, and closes the statement and connection in finally; under
 * JDBC, closing the statement also closes its result set. All three methods return null when no
 * connection is obtained and when any exception is caught, so callers must check for null. No
 * state is kept between calls.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChannelReduceTestDao extends BaseDAO {

    public ChannelReduceTestDao() {
        super();
    }

    /**
     * 获取扣量检测配置
     */
    public Map<String, String> getChannelReduceTestConfig() {
        Connection conn = null;
        PreparedStatement stmt = null;
        // Only the first row is read (limit 1). An empty table gives an empty map rather than
        // null, so an empty map and a null result mean different things.
        Map<String, String> result = new HashMap<String, String>();

        try {
            conn = DbUtil.getConnection();
            if (null == conn) {
                return null;
            }
            String sql = "select alarm_type,email,phone,alarm_content,test_content,historyTestFlag,historyInterval,historyDay,"
                    + "historyChannelIds,errorCodes,readyChannelIds,historyAlarmContent from channel_reduce_config limit 1";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Text columns are stored only when non-null and non-empty, so a missing key means
                // the column was NULL or blank.
                String alarmType = rs.getString(1);
                if (alarmType != null && alarmType.length() > 0) {
                    result.put("alarmType", alarmType);
                }

                String email = rs.getString(2);
                if (email != null && email.length() > 0) {
                    result.put("email", email);
                }

                String phone = rs.getString(3);
                if (phone != null && phone.length() > 0) {
                    result.put("phone", phone);
                }

                String alarmContent = rs.getString(4);
                if (alarmContent != null && alarmContent.length() > 0) {
                    result.put("alarmContent", alarmContent);
                }

                String testContent = rs.getString(5);
                if (testContent != null && testContent.length() > 0) {
                    result.put("testContent", testContent);
                }

                // getInt returns a primitive 0 for SQL NULL, so after boxing these three values
                // are never null. The keys historyTestFlag, historyInterval and historyDay are
                // therefore present whenever a row exists, with "0" standing for NULL.
                Integer historyTestFlag = rs.getInt(6);
                if (historyTestFlag != null) {
                    result.put("historyTestFlag", String.valueOf(historyTestFlag));
                }

                Integer historyInterval = rs.getInt(7);
                if (historyInterval != null) {
                    result.put("historyInterval", String.valueOf(historyInterval));
                }

                Integer historyDay = rs.getInt(8);
                if (historyDay != null) {
                    result.put("historyDay", String.valueOf(historyDay));
                }

                String historyChannelIds = rs.getString(9);
                if (historyChannelIds != null && historyChannelIds.length() > 0) {
                    result.put("historyChannelIds", historyChannelIds);
                }

                String errorCodes = rs.getString(10);
                if (errorCodes != null && errorCodes.length() > 0) {
                    result.put("errorCodes", errorCodes);
                }

                String readyChannelIds = rs.getString(11);
                if (readyChannelIds != null && readyChannelIds.length() > 0) {
                    result.put("readyChannelIds", readyChannelIds);
                }

                String historyAlarmContent = rs.getString(12);
                if (historyAlarmContent != null && historyAlarmContent.length() > 0) {
                    result.put("historyAlarmContent", historyAlarmContent);
                }
            }
            return result;
        } catch (Exception e) {
            // The exception is only logged; control then falls through to the final return null.
            logger.error("获取扣量检测 历史记录配置异常:" + e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取被检测通道的历史送达失败数据
     */
    public List<String> getHistoryArriveFailData(Integer channelId, List<String> errorCodes, String currentHour, String lastHour) {
        logger.info("getHistoryArriveFailData, channelID:" + channelId + ",errorCodes:" + errorCodes + ",currentHour:" + currentHour + ",lastHour:" + lastHour);
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new LinkedList<String>();
        try {
            conn = DbUtil.getConnection();
            if (null == conn) {
                return null;
            }
            // Only RESULT = 1 rows of the given channel are kept. When errorCodes is empty, no
            // stat_desc filter is added, so every code matches. A null errorCodes list throws
            // inside the try and the method returns null.
            StringBuilder sql = new StringBuilder("select MDN,CHANNELID,CREATE_TIME from sms_arrive where RESULT = 1 and CHANNELID = ?");
            if (errorCodes.size() > 0) {
                sql.append("  and stat_desc in ").append("(");
                StringBuilder codes = new StringBuilder();
                // One ? is appended per code and the trailing comma is dropped. For codes [A, B]
                // the clause is " and stat_desc in (?,?)" and the parameters become 1 channel, 2
                // A, 3 B, 4 currentHour, 5 lastHour.
                for (String code : errorCodes) {
                    codes.append("?").append(",");
                }
                codes.deleteCharAt(codes.length() - 1);
                sql.append(codes).append(")");
            }
            // Both bounds are parsed with the MySQL pattern %Y%m%d%H, so each hour string maps to
            // the start of that hour. lastHour is the lower and currentHour the upper inclusive
            // bound, so rows later than the first instant of currentHour are not matched.
            sql.append(" and CREATE_TIME <= STR_TO_DATE(?,'%Y%m%d%H') and CREATE_TIME >= STR_TO_DATE(?,'%Y%m%d%H')");
            stmt = conn.prepareStatement(sql.toString());
            // parameters follow placeholder order: channel, error codes, time range
            int index = 1;
            // A null channelId fails on unboxing here; the exception is caught and the method
            // returns null.
            stmt.setInt(index++, channelId);
            for (String code : errorCodes) {
                stmt.setString(index++, code);
            }
            stmt.setString(index++, currentHour);
            stmt.setString(index, lastHour);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                StringBuilder builder1 = new StringBuilder();
                // Each row becomes the text "MDN,CHANNELID,CREATE_TIME"; a NULL column is appended
                // as the word null.
                builder1.append(rs.getString(1)).append(",")
                        .append(rs.getString(2)).append(",")
                        .append(rs.getString(3));
                list.add(builder1.toString());
            }
            return list;
        } catch (Exception e) {
            logger.error("获取直连通道到达失败数据异常:" + e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取待检测通道当前小时的成功数据
     */
    public List<Map<String, String>> getReadyChannelArriveSuccessData(Integer channelId, String currentHour, String lastHour) {
        logger.info("getHistoryArriveFailData, channelID:" + channelId + ",currentHour:" + currentHour + ",lastHour:" + lastHour);
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        try {
            conn = DbUtil.getConnection();
            if (null == conn) {
                return null;
            }
            // Selects RESULT = 0 rows. lastHour is bound as the lower and currentHour as the upper
            // inclusive bound, the same window as getHistoryArriveFailData with the parameters in
            // the opposite order.
            String sql = "select MDN,TASKID,CREATE_TIME,CHANNELID from sms_arrive where CHANNELID = ? and RESULT = 0 and CREATE_TIME >= STR_TO_DATE(?,'%Y%m%d%H') and CREATE_TIME <= STR_TO_DATE(?,'%Y%m%d%H')";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, channelId);
            stmt.setString(2, lastHour);
            stmt.setString(3, currentHour);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // One map per row, with keys mdn, taskId, sendTime (CREATE_TIME as text) and
                // channelId; a value is null where its column is NULL.
                Map<String, String> map = new HashMap<String, String>();
                map.put("mdn", rs.getString(1));
                map.put("taskId", rs.getString(2));
                map.put("sendTime", rs.getString(3));
                map.put("channelId", rs.getString(4));
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            logger.error("获取当前小时的成功数据异常:" + e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}

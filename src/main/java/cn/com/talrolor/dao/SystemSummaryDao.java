/*
 * Builds a two-month delivery summary by running one SQL query that adds up successful and failed
 * arrivals from the SMS and MMS summary tables, per calendar month, and returns each month as a
 * JSON object. The window covers the previous month and the current month, both computed in the
 * database from curdate(). Connections come from DbUtil and are closed in the finally block on
 * every path.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SystemSummaryDao extends BaseDAO {

    private static Logger log = Logger.getLogger(SystemSummaryDao.class);

    /**
     * Returns one JSON object per month with string values "succ", "fail" and "time" (the month as
     * yyyy-mm), so the array has at most two entries. It returns an empty array when neither table
     * has rows in the window, and null when any exception occurs.
     */
    public static JSONArray getSummaryList() {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            JSONArray rows = new JSONArray();
            // The window starts on day 1 of the month before today (inclusive) and ends on day 1
            // of next month (exclusive). Each inner select sums one table per month, union all
            // keeps both, and the outer group by merges SMS and MMS into one total per month.
            String sql = "select sum(a.succ) succ,sum(a.fail) fail,a.time from " +
                    "(select sum(IFNULL(arrive_succ,0)) succ ,sum(IFNULL(arrive_fail,0)) fail ,DATE_FORMAT(stat_time,'%Y-%m') time from sms_sp_summary " +
                    " where stat_time >= STR_TO_DATE(concat(date_format(DATE_SUB(curdate(), INTERVAL 1 MONTH),'%Y-%m'),'-01'),'%Y-%m-%d')   " +
                    "and   stat_time < STR_TO_DATE(CONCAT(date_format(DATE_SUB(curdate(), INTERVAL -1 MONTH),'%Y-%m'),'-01'),'%Y-%m-%d')  " +
                    " group by DATE_FORMAT(stat_time,'%Y-%m') " +
                    " union all" +
                    " select sum(IFNULL(arrive_succ,0)) succ ,sum(IFNULL(arrive_fail,0)) fail ,DATE_FORMAT(stat_time,'%Y-%m') time from mms_sp_summary " +
                    " where stat_time >= STR_TO_DATE(concat(date_format(DATE_SUB(curdate(), INTERVAL 1 MONTH),'%Y-%m'),'-01'),'%Y-%m-%d')   " +
                    "and   stat_time < STR_TO_DATE(CONCAT(date_format(DATE_SUB(curdate(), INTERVAL -1 MONTH),'%Y-%m'),'-01'),'%Y-%m-%d')   " +
                    " group by DATE_FORMAT(stat_time,'%Y-%m') " +
                    " ) a  group by time";

            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            if (resultSet != null) {
                while (resultSet.next()) {
                    JSONObject row = new JSONObject();
                    row.put("succ", resultSet.getString(1));
                    row.put("fail", resultSet.getString(2));
                    row.put("time", resultSet.getString(3));
                    rows.add(row);
                }
            }
            // Returning inside the try still runs the finally block, so the statement and
            // connection are closed before the caller gets the array.
            return rows;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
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

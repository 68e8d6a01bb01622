/*
 * Produces a billing summary per enterprise and day over a caller-supplied time range. One query
 * sums successful arrivals and their amount (arrivals times sp_price) from both the SMS and MMS
 * province summary tables, and drops enterprises and SP accounts whose names end in 不统计. It
 * returns the rows as string maps, ordered by arrival count from highest to lowest.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TianYiReportDAO extends BaseDAO {

    /**
     * startTime is inclusive and endTime exclusive, and both are bound as strings, so the database
     * converts them for comparison with stat_time. Each map holds fullName, statTime (yyyy-mm-dd),
     * submitSum (the arrival count) and amontSum. On failure the error is logged and the rows
     * collected so far, possibly none, are returned and not null.
     */
    public static List<Map<String, String>>getBilSumInfo(String startTime, String endTime) {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String, String>> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();

            // The inner selects group by the raw stat_time but output it formatted to the day, so
            // the outer GROUP BY merges several timestamps on one day, and the SMS and MMS rows as
            // well, into one row per enterprise per day. Because of the LEFT JOIN, an SP with no
            // enterprise has a null full_name, and NOT LIKE on null is never true, so the WHERE
            // clause drops such rows.
            String sql = "SELECT" +
                    " full_name," +
                    " sum( ifnull( arrive_sum, 0 ) ) arrive_count," +
                    " sum( ifnull( amontSum, 0 ) ) amont_sum," +
                    " stat_time" +
                    " FROM(" +
                    " SELECT" +
                    " se.full_name," +
                    " sum( ifnull( sps.arrive_succ, 0 ) ) arrive_sum," +
                    " sum(ifnull(sps.arrive_succ, 0 ) * ifnull(sps.sp_price, 0 ) ) amontSum," +
                    " DATE_FORMAT( sps.stat_time, '%Y-%m-%d' ) AS stat_time" +
                    " FROM" +
                    " sms_sp_province_summary sps" +
                    " INNER JOIN sms_sp_info sp ON sps.spid = sp.id" +
                    " LEFT JOIN sms_enterprise se ON sp.eid = se.id" +
                    " WHERE" +
                    " se.full_name NOT LIKE '%不统计'" +
                    " AND sp.sp_name NOT LIKE '%不统计'" +
                    " AND sps.stat_time >= ?" +
                    " AND sps.stat_time < ?" +
                    " GROUP BY" +
                    " se.full_name," +
                    " sps.stat_time" +
                    " UNION ALL" +
                    " SELECT" +
                    " se.full_name," +
                    " sum( ifnull( sps.arrive_succ, 0 ) ) arrive_sum," +
                    " sum( ifnull( sps.arrive_succ, 0 ) * ifnull( sps.sp_price, 0 ) ) amontSum," +
                    " DATE_FORMAT( sps.stat_time, '%Y-%m-%d' ) AS stat_time" +
                    " FROM" +
                    " mms_sp_province_summary sps" +
                    " INNER JOIN sms_sp_info sp ON sps.spid = sp.id" +
                    " LEFT JOIN sms_enterprise se ON sp.eid = se.id" +
                    " WHERE" +
                    " se.full_name NOT LIKE '%不统计'" +
                    " AND sp.sp_name NOT LIKE '%不统计'" +
                    " AND sps.stat_time >= ?" +
                    " AND sps.stat_time < ?" +
                    " GROUP BY" +
                    " se.full_name," +
                    " sps.stat_time" +
                    " ) list" +
                    " GROUP BY" +
                    " full_name," +
                    " stat_time" +
                    " ORDER BY" +
                    " arrive_count DESC";
            stmt = conn.prepareStatement(sql);
            // The range appears twice in the SQL: parameters 1 and 2 bound the SMS branch and 3
            // and 4 bound the MMS branch, so all four must be set in this order.
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            stmt.setString(3, startTime);
            stmt.setString(4, endTime);
            ResultSet rs = stmt.executeQuery();
            Map<String, String> map;
            while (rs.next()){
                map = new HashMap<>();
                // A null enterprise name is stored as "", while the sums and the date are stored
                // exactly as the driver returns them.
                String fullName = rs.getString(1) == null ? "" : rs.getString(1);
                String statTime = rs.getString(4);
                String amontSum = rs.getString(3);
                String submitSum = rs.getString(2);
                map.put("submitSum", submitSum);
                map.put("statTime", statTime);
                map.put("fullName", fullName);
                map.put("amontSum", amontSum);
                list.add(map);
            }
        }catch (Exception e){
            logger.error("TianYiReportDAO|getBilSumInfo|查询账单失败！", e);
        }finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


}

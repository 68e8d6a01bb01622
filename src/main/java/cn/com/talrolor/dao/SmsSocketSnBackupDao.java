/*
 * Moves one time window of sms_socket_sn rows into a per-month table. backupSocketSnList copies
 * rows with start <= time < end into sms_socket_sn_ followed by monthStr, and deleteSocketSn
 * removes the same window from sms_socket_sn. The two methods use separate connections and are not
 * tied together here, so callers must run the backup first and pass identical bounds to both. Both
 * methods log and rethrow SQL errors, which lets a caller skip the delete when the copy fails.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SmsSocketSnBackupDao extends BaseDAO {

    public int backupSocketSnList(String startdateStr, String enddateStr, String monthStr) throws Exception {
        // monthStr becomes part of the table name. The target table must already exist with
        // columns matching sms_socket_sn, because the copy uses select *.
        String sql = "insert into sms_socket_sn_" + monthStr + " select * from sms_socket_sn where time>=? and time<?";
        Connection conn = null;
        PreparedStatement ps = null;
        int count = 0;
        try {
            conn = DbUtil.getConnection();
            ps = conn.prepareStatement(sql);
            // The window is half-open, start inclusive and end exclusive, so back-to-back windows
            // never copy a row twice.
            ps.setString(1, startdateStr);
            ps.setString(2, enddateStr);
            count = ps.executeUpdate();

            // Returns the number of rows inserted, which a caller can compare with the count
            // deleteSocketSn returns for the same bounds.
            return count;
        } catch (Exception e) {
            logger.error(sql + "_" + e.getMessage(), e);
            throw e;
        } finally {
            closeDb(null, ps, conn);
        }
    }

    public int deleteSocketSn(String startdateStr, String enddateStr) throws SQLException {
        Connection conn = null;
        PreparedStatement psDel = null;

        int count = 0;
        String delSql = "delete from sms_socket_sn where time>=? and time<?";
        try {
            conn = DbUtil.getConnection();
            psDel = conn.prepareStatement(delSql);
            psDel.setString(1, startdateStr);
            psDel.setString(2, enddateStr);
            count = psDel.executeUpdate();

            return count;
        } catch (SQLException e) {
            logger.error(delSql + "_" + e.getMessage(), e);
            throw e;
        } finally {
            closeDb(null, psDel, conn);
        }
    }

    /**
     * 关闭数据库连接
     *
     * @param rs
     * @param ps
     * @param conn
     */
    private void closeDb(ResultSet rs, PreparedStatement ps, Connection conn) {
        // Closes the result set, then the statement, then the connection, skipping null arguments.
        // A close error is logged and not thrown.
        try {
            if (rs != null)
                rs.close();

            if (ps != null)
                ps.close();

            if (conn != null)
                conn.close();
        } catch (SQLException e) {
            logger.error("关闭数据库资源异常", e);
        }
    }
}

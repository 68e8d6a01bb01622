/*
 * Maintenance deletes for partitioned monitor tables and for the long_report table. Each of the
 * seven partition methods passes its fixed table name and the caller's day to dropPartition, which
 * builds and runs one ALTER TABLE statement and rethrows any SQLException after logging it, so the
 * caller learns when, for instance, the partition does not exist. deleteLongReport works the other
 * way: it logs and swallows any error and returns 0.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops daily partitions (p + yyyyMMdd) of the speed monitor and cmpp report tables, and clears
 * old long_report rows.
 */
public class ChannelSpeedMonitorDAO {
	private static final Logger logger = LoggerFactory.getLogger(ChannelSpeedMonitorDAO.class);

	/**
	 * day is the yyyyMMdd text of the partition; the statement becomes ALTER TABLE channel_speed
	 * DROP PARTITION p followed by day.
	 */
	public static int deleteChannelSpeedMonitorPartition(String day) throws SQLException {
		return dropPartition("channel_speed", day);
	}

	public static int deleteCmppSpeedMonitorPartition(String day) throws SQLException {
		return dropPartition("cmpp_speed", day);
	}

	public static int deleteChannelReportSpeedPartition(String day) throws SQLException {
		return dropPartition("channel_report_speed", day);
	}

	public static int deleteHttpBillSpeedPartition(String day) throws SQLException {
		return dropPartition("sms_http_bill_speed", day);
	}

	public static int deleteCmppReportPartition(String day) throws SQLException {
		return dropPartition("cmpp_report", day);
	}

	public static int deleteCmppReportRespPartition(String day) throws SQLException {
		return dropPartition("cmpp_report_resp", day);
	}

	public static int deleteCmppReplyPartition(String day) throws SQLException {
		return dropPartition("cmpp_reply", day);
	}

	/**
	 * Deletes long_report rows created before day (yyyy-MM-dd). Returns the number of rows
	 * deleted, 0 on failure.
	 */
	public static int deleteLongReport(String day) {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		String sql = "delete from long_report where create_time < ?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			// Bound as a string and compared by the database against create_time, so day has to be
			// in a form the database reads as a date.
			stmt.setString(1, day);
			// executeUpdate returns the rows affected; on failure count keeps its initial 0, so 0
			// means either that nothing matched or that the delete failed.
			count = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(sql + "_" + day + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}

	/**
	 * The partition name cannot be a parameter; day comes from the caller's yyyyMMdd format.
	 */
	private static int dropPartition(String table, String day) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		String sql = "ALTER TABLE " + table + " DROP PARTITION p" + day;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			// Under JDBC, executeUpdate returns 0 for a statement that returns nothing, such as
			// this DDL, so the partition methods return 0 on success and report failure only
			// through the exception.
			count = stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error(sql + "_" + e.getMessage(), e);
			// Rethrown after logging; the finally block still closes the connection and statement
			// before the exception leaves the method.
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}
}

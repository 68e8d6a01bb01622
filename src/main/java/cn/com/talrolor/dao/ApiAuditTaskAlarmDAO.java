package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts on sms_api_audit_task. STATUS: 0 awaiting audit, 1 approved, 2 rejected; a task that has
 * been sent moves on to another status.
 */
public class ApiAuditTaskAlarmDAO {
	private static final Logger logger = LoggerFactory.getLogger(ApiAuditTaskAlarmDAO.class);

	/**
	 * API tasks awaiting audit. Returns 0 when the query fails.
	 */
	public static int hasApiAuditTask() {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			String sql = "select count(1) from sms_api_audit_task where STATUS = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, 0);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("hasApiAuditTask error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}

	/**
	 * API tasks approved or rejected before time (yyyy-MM-dd HH:mm:ss) that are still not sent.
	 * Returns 0 when the query fails.
	 */
	public static int hasApiAuditNoSendTask(String time) {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			String sql = "select count(1) from sms_api_audit_task where STATUS in (?,?) and AUDIT_TIME < ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, 1);
			stmt.setInt(2, 2);
			stmt.setString(3, time);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("hasApiAuditNoSendTask error, time:" + time + "," + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}
}

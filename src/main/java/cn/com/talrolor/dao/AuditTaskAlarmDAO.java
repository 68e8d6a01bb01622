package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System settings kept in sms_system_config, platform tasks awaiting audit and the alarm mobiles.
 */
public class AuditTaskAlarmDAO {
	private static final Logger logger = LoggerFactory.getLogger(AuditTaskAlarmDAO.class);

	/**
	 * Value of one sms_system_config entry; null when the key is absent or the query fails.
	 */
	public static String getSystemConfig(String key) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String value = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select `value` from sms_system_config where config_key = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				value = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("getSystemConfig error, key:" + key + "," + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return value;
	}

	/**
	 * Counts send tasks awaiting audit (status 0). Returns 0 when the query fails.
	 */
	public static int hasAuditTask() {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			String sql = "select count(1) from sms_send_task where status = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, 0);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("hasAuditTask error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}

	/**
	 * Mobiles that receive the audit alarms. Never null; on failure holds the rows read so far.
	 */
	public static List<String> getAllPhone() {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select phone from sms_alarm_phone order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.error("getAllPhone error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

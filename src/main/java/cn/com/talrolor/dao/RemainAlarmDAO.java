/*
 * Reads two kinds of data for alerts: the sps whose remaining send count has fallen to their alarm
 * threshold, with the email and mdn to notify, and the sender mailboxes of a given type. Each
 * method opens a DbUtil connection for one query and releases it in finally. They differ on
 * failure: AlertMail logs and rethrows, while getAlertMail logs and returns an empty list.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemainAlarmDAO {
	private static Logger log = Logger.getLogger(RemainAlarmDAO.class);

	/**
	 * 余量告警
	 * Sps whose leftover count (sms_sp_charge) is at or below the alarm threshold set for them in
	 * sms_remain_alarm. Keys spId, spName, leftNumber, email, mdn; all values are strings.
	 */
	public static List<Map<String, String>> AlertMail() throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// The inner join keeps only sps found in all three tables with an alarm of status 1,
			// and the comparison is inclusive, so an sp with leftover 100 and alarm_num 100 is
			// reported.
			String sql = "select c.sp_id,sp.sp_name,c.leftover_num,a.email,a.mdn from sms_remain_alarm a, sms_sp_charge c, sms_sp_info sp"
					+ " where a.sp_id = c.sp_id and c.sp_id = sp.id and a.status = 1 and c.leftover_num <= a.alarm_num order by c.sp_id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("spId", rs.getString(1));
				map.put("spName", rs.getString(2));
				map.put("leftNumber", rs.getString(3));
				map.put("email", rs.getString(4));
				map.put("mdn", rs.getString(5));
				list.add(map);
			}
		} catch (Exception e) {
			log.error("AlertMail error:" + e.getMessage(), e);
			// Rethrown after logging, so the caller sees the failure instead of an empty list that
			// would read as no alarms.
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 获取发件邮箱
	 * Sender mailboxes of the given type from sms_alert_mail, keys sendEmail, serverHost,
	 * mailPassword. Never null; empty on failure.
	 */
	public static List<Map<String, String>> getAlertMail(int type) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select send_email,server_host,mail_password from sms_alert_mail where type = ? and send_email is not null and send_email != '' order by id";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, type);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sendEmail", rs.getString(1));
				map.put("serverHost", rs.getString(2));
				map.put("mailPassword", rs.getString(3));
				list.add(map);
			}
		} catch (Exception e) {
			log.error("getAlertMail error,type:" + type + ", error:" + e.getMessage(), e);
			// Clearing drops any rows read before the error, so a failed read looks the same to
			// the caller as no mailbox configured for that type.
			list.clear();
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mailboxes the alarm mails go out through, one row of sms_alarm_email each.
 */
public class AlarmLogDAO {
	private static final Logger logger = LoggerFactory.getLogger(AlarmLogDAO.class);

	public AlarmLogDAO() {
		super();
	}

	/**
	 * One map per row, keys server_host, send_email, receive_email, mail_password, subject. Never
	 * null; on failure holds the rows read so far.
	 */
	public static List<Map<String, String>> getAlarmEmail() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select server_host,send_email,receive_email,mail_password,subject from sms_alarm_email order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_host", rs.getString(1));
				map.put("send_email", rs.getString(2));
				map.put("receive_email", rs.getString(3));
				map.put("mail_password", rs.getString(4));
				map.put("subject", rs.getString(5));
				list.add(map);
			}
		} catch (Exception e) {
			logger.error("getAlarmEmail error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

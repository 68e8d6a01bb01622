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
 * SMS channel ids whose send queues may need clearing.
 */
public class ChannelOfflineClearDAO {
	private static final Logger logger = LoggerFactory.getLogger(ChannelOfflineClearDAO.class);

	/**
	 * Channels that are not enabled (status other than 1). Mutable and never null.
	 */
	public static List<String> getChannelOffline() {
		return getChannelIds("select id from sms_send_channel_info where status != ?", 1);
	}

	/**
	 * Enabled channels that are not HTTP channels (protocol_type 4 is HTTP). Never null.
	 */
	public static List<String> getNoHttpChannelOnline() {
		return getChannelIds("select id from sms_send_channel_info where status = 1 and protocol_type != ?", 4);
	}

	private static List<String> getChannelIds(String sql, int value) {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, value);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.error(sql + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

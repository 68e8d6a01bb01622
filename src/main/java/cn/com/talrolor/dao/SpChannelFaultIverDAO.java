/*
 * Loads every channel failover rule from sms_sp_channel_fault_over as comma-joined text lines in
 * id order, using one DbUtil connection per call that is released in finally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SpChannelFaultIverDAO {
	private static Logger log = Logger.getLogger(SpChannelFaultIverDAO.class);

	/**
	 * 获取sp下通道故障转移配置
	 * One "spId,channelId,newChannelId" line per sms_sp_channel_fault_over row: the sp's sends on
	 * channelId move to newChannelId. Returns null on failure.
	 */
	public static List<String> getSpChannel() {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select sp_id,channel_id,new_channel_id from sms_sp_channel_fault_over order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// A NULL column shows up as the text null in its position, for example
				// "12,null,7".
				list.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3));
			}
		} catch (Exception e) {
			log.error("getSpChannel error:" + e.getMessage(), e);
			// Null rather than an empty list marks a failed read; an empty list means the table
			// has no rules.
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

/*
 * Reads the phone pool from sms_phone_pool into a list of string maps, one per row whose phone is
 * neither NULL nor empty, in id order. Each call opens its own connection from DbUtil, runs one
 * query and hands the connection and statement to DbUtil.closeDbConnection in finally, whether the
 * read succeeds or fails.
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

public class PhonePoolDAO {
	private static Logger log = Logger.getLogger(PhonePoolDAO.class);

	public PhonePoolDAO() {
		super();
	}

	/**
	 * 获取号池号码
	 * One map per sms_phone_pool row, keys phone, gid, city, otype and channel_id. Returns null on
	 * failure.
	 */
	public static List<Map<String, String>> getPhonePool() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select phone,gid,city,otype,channel_id from sms_phone_pool where phone is not null and phone != '' order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", rs.getString(1));
				map.put("gid", rs.getString(2));
				map.put("city", rs.getString(3));
				map.put("otype", rs.getString(4));
				map.put("channel_id", rs.getString(5));
				list.add(map);
			}
		} catch (Exception e) {
			log.error("getPhonePool error:" + e.getMessage(), e);
			// Returning null rather than the rows read so far marks the read as failed, so callers
			// must check for null before use.
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

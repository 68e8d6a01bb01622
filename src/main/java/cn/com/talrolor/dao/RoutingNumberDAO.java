/*
 * Loads every number-portability record from sms_routing_number as string maps in id order, using
 * one DbUtil connection per call that is released in finally.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingNumberDAO {
	private static final Logger logger = LoggerFactory.getLogger(RoutingNumberDAO.class);

	public RoutingNumberDAO() {
		super();
	}

	/**
	 * 获取携号转网号码
	 * One map per sms_routing_number row, keys mdn, otype and new_otype. Never null; on failure it
	 * holds the rows read so far.
	 */
	public static List<Map<String, String>> getRoutingNumberList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// No filter is applied, so a row with a NULL column is kept, and that key maps to
			// null.
			String sql = "select mdn,otype,new_otype from sms_routing_number order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mdn", rs.getString(1));
				map.put("otype", rs.getString(2));
				map.put("new_otype", rs.getString(3));
				list.add(map);
			}
		} catch (Exception e) {
			// The error is only logged and the list is still returned, so a caller cannot tell a
			// failed read from a short table.
			logger.error("getRoutingNumberList error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

/*
 * Loads the whitelist from sms_white_object as "spID,mdn" text lines in id order, skipping rows
 * whose mdn is NULL. Although the class extends BaseDAO, it works through DbUtil directly, with
 * one connection per call released in finally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WhiteObjectDAO extends BaseDAO {
	private static Logger log = Logger.getLogger(WhiteObjectDAO.class);

	/**
	 * 获取白名单列表
	 * One "spID,mdn" line per sms_white_object row, in id order. Returns null on failure.
	 */
	public static List<String> getAllWhiteObjectInfo() {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select wo.spID,wo.mdn from sms_white_object wo where wo.mdn is not null order by wo.id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1) + "," + rs.getString(2));
			}
		} catch (Exception e) {
			log.error("getAllWhiteObjectInfo error:" + e.getMessage(), e);
			// Null marks a failed read, which keeps it distinct from an empty whitelist.
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

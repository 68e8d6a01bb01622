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
 * Upstream and downstream receipt status codes per channel (channel_back_code_config).
 */
public class BackCodeDao {
	private static final Logger logger = LoggerFactory.getLogger(BackCodeDao.class);

	/**
	 * One map per row with keys id, type, code, paId, sendTime, resendPa, null_error_code (String
	 * values). Returns null when the query fails, as NetworkAlarmDao does.
	 */
	public static List<Map> getBackCodeList() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			List<Map> listMap = new ArrayList<Map>();
			String sql = "select id,code_type,back_code,pa_id,send_time,resend_pa,null_error_code from channel_back_code_config";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("type", rs.getString(2));
				map.put("code", rs.getString(3));
				map.put("paId", rs.getString(4));
				map.put("sendTime", rs.getString(5));
				map.put("resendPa", rs.getString(6));
				map.put("null_error_code", rs.getString(7));
				listMap.add(map);
			}
			return listMap;
		} catch (Exception e) {
			logger.error("getBackCodeList error:" + e.getMessage(), e);
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

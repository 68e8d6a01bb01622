/*
 * Loads every row of sms_api_socket_sp into a list of string maps, one map per row, with every
 * value read as a string. Any failure is printed and rethrown, and the statement and connection
 * are closed in either case.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocketSpDAO {

	public static List<Map<String, String>> getSocketSp() throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			// Columns are read by position below, so this select order must stay in step with the
			// getString indexes.
			String sql = "select t.clientid,t.user_id,t.reporttype,t.spid,t.password,callmdn, t.max_speed from sms_api_socket_sp t";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<>();
				String clientId = rs.getString(1);
				String user_id = rs.getString(2);
				String reporttype = rs.getString(3);
				String spId = rs.getString(4);
				String password = rs.getString(5);
				String callmdn = rs.getString(6);
				String max_speed = rs.getString(7);
				// Three map keys differ from the column names (clientId, spId, maxSpeed), and
				// consumers must use these exact keys.
				map.put("clientId", clientId);
				map.put("user_id", user_id);
				map.put("reporttype", reporttype);
				map.put("spId", spId);
				map.put("password", password);
				map.put("callmdn", callmdn);
				map.put("maxSpeed", max_speed);
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Under JDBC, closing the statement also closes the result set it produced.
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;

	}

}

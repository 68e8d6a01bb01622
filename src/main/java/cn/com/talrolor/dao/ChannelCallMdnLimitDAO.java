/*
 * Reads two channel lookup tables over JDBC into plain lists. One gives per-channel call numbers
 * as "channelId,callmdn" strings; the other gives channel-to-spid mappings with mobile prefixes as
 * JSON objects. Each method takes its own connection from DbUtil and closes the statement, then
 * the connection, in finally. On a failed query each returns null instead of throwing, so callers
 * must tell a null result apart from an empty list.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChannelCallMdnLimitDAO {
	public static List<String> getChannelList() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			List<String> listMap = new ArrayList<String>();
			// In SQL, NULL != '' is not true, so rows with a NULL channelid are dropped as well
			// and channelId is never null below; a null callmdn becomes empty, e.g. channel 7 with
			// no number yields "7,".
			String sql = "select channelid,callmdn from sms_channel_extend_limit where channelid !=''";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet != null) {
				while (resultSet.next()) {
					StringBuffer sb = new StringBuffer();
					String channelId = resultSet.getString(1);
					String callmdn = resultSet.getString(2) == null ? ""
							: resultSet.getString(2);
					sb.append(channelId).append(",").append(callmdn);
					listMap.add(sb.toString());
				}
			}

			return listMap;
		} catch (Exception e) {
			// After the stack trace is printed, control runs the finally block and then falls
			// through to the null return.
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * 获取通道和运营商的映射关系
	 * @return
	 */
	public static List<JSONObject> getChannelMapping() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			List<JSONObject> listMap = new ArrayList<JSONObject>();
			// UNION merges id/prefix pairs from the SMS and MMS channel tables and drops duplicate
			// pairs; only mappings with status 0 are joined in, and a null prefix is stored as an
			// empty string.
			String sql = "select b.channel_id,b.spid,a.MOBILE_PREFIX from sp_direct_channel_mapping b, (SELECT id,MOBILE_PREFIX FROM sms_send_channel_info UNION SELECT id,MOBILE_PREFIX FROM mms_send_channel_info ) a where a.id = b.channel_id AND status =0";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet != null) {
				while (resultSet.next()) {
					JSONObject json = new JSONObject();
					String channelId = resultSet.getString(1);
					String spid = resultSet.getString(2);
					String mobilePrefix = resultSet.getString(3) == null ? ""
							: resultSet.getString(3);
					json.put("channelId", channelId);
					json.put("spid", spid);
					json.put("mobilePrefix", mobilePrefix);	
					listMap.add(json);
				}
			}

			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

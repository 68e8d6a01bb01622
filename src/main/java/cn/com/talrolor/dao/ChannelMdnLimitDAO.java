/*
 * Reads per-channel number limit rules from sms_channel_mdn_limit and flattens each row into a
 * string for callers to parse. getChannelList builds a comma-separated record of daily, multi-day
 * and send-window limits. getChannelLimitData builds a JSON object of time-window and day-limit
 * settings. Each call opens and closes its own DbUtil connection, and both return null instead of
 * throwing when the query fails.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelMdnLimitDAO {
	public static List<String> getChannelList() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			List<String> listMap = new ArrayList<String>();
			// AND binds tighter than OR, so a row is returned when channelid is non-empty and
			// send_time_type is not 1, or whenever limit_channel is null or empty, whatever its
			// channelid.
			String sql = "select channelid,oneday,threeday,nday,ntimes,begin_send_time,end_send_time,label,hy_oneday,hy_threeday,"
					+ "hy_nday,hy_ntimes from sms_channel_mdn_limit where channelid !=''  and send_time_type != 1  or limit_channel is null or limit_channel = ''";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet != null) {
				while (resultSet.next()) {
					StringBuffer sb = new StringBuffer();
					String channelId = resultSet.getString(1);
					String oneday = resultSet.getString(2) == null ? ""
							: resultSet.getString(2);
					String threeday = resultSet.getString(3) == null ? ""
							: resultSet.getString(3);
					String nday = resultSet.getString(4) == null ? ""
							: resultSet.getString(4);
					String ntimes = resultSet.getString(5) == null ? ""
							: resultSet.getString(5);
					String begin_send_time = resultSet.getString(6) == null ? ""
							: resultSet.getString(6);
					String end_send_time = resultSet.getString(7) == null ? ""
							: resultSet.getString(7);
					String label = resultSet.getString(8) == null ? ""
							: resultSet.getString(8);
					String hy_oneday = resultSet.getString(9) == null ? ""
							: resultSet.getString(9);
					String hy_threeday = resultSet.getString(10) == null ? ""
							: resultSet.getString(10);
					String hy_nday = resultSet.getString(11) == null ? ""
							: resultSet.getString(11);
					String hy_ntimes = resultSet.getString(12) == null ? ""
							: resultSet.getString(12);
					// Twelve fields in fixed order joined by eleven commas; nulls become empty so
					// positions stay put, e.g. channel 5 with oneday 3 and nothing else gives
					// "5,3" followed by ten commas. A null channelid is appended as the text null.
					sb.append(channelId).append(",").append(oneday).append(",")
							.append(threeday).append(",").append(nday)
							.append(",").append(ntimes);
					sb.append(",").append(begin_send_time).append(",")
							.append(end_send_time).append(",").append(label);
					sb.append(",").append(hy_oneday).append(",")
							.append(hy_threeday).append(",").append(hy_nday)
							.append(",").append(hy_ntimes);
					listMap.add(sb.toString());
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

	/**
	 * 取出每个通道对mdn限制的数据
	 * 1: 时间段限制：send_time_type=1 且 limit_channel 非空时，begin_send_time, end_send_time, limit_channel 放入 sendTime
	 * 2: 通道限制：dayLimit 上限与 limit_channel 放入 dayLimit，day_limit_type 放入 limitType
	 */
	public static List<String> getChannelLimitData() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> listMap = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			String sql = "select channelid,begin_send_time, end_send_time, send_time_type, dayLimit, day_limit_type, limit_channel,wordnumber,new_channelid "
					+ "from sms_channel_mdn_limit where channelid !=''";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet != null) {
				while (resultSet.next()) {
					// Columns are read by name here, so their order in the SELECT does not matter.
					String channelId = resultSet.getString("channelid");
					String beginSendTime = resultSet.getString("begin_send_time") == null ? ""
							: resultSet.getString("begin_send_time");
					String endSendTime = resultSet.getString("end_send_time") == null ? ""
							: resultSet.getString("end_send_time");
					String sendTimeType = resultSet.getString("send_time_type") == null ? ""
							: resultSet.getString("send_time_type");
					String dayLimit = resultSet.getString("dayLimit") == null ? ""
							: resultSet.getString("dayLimit");
					String dayLimitType = resultSet.getString("day_limit_type") == null ? ""
							: resultSet.getString("day_limit_type");
					String limitChannel = resultSet.getString("limit_channel") == null ? ""
							: resultSet.getString("limit_channel");
					String wordnumber = resultSet.getString("wordnumber") == null ? ""
							: resultSet.getString("wordnumber");
					String newChannelid = resultSet.getString("new_channelid") == null ? "" 
							: resultSet.getString("new_channelid");
					
					Map<String, String> data = new HashMap<String, String>();
					// The send window is kept only for type "1" rows that name a limit channel,
					// e.g. 08:00, 20:00 and channel 12 give "08:00,20:00,12"; other rows have no
					// sendTime key.
					if("1".equals(sendTimeType) && !StringUtil.isEmpty(limitChannel)) {
						data.put("sendTime", beginSendTime + "," + endSendTime + "," + limitChannel);	
					}
					// dayLimit is always present, even when both parts are empty, so a limit of
					// 100 with no limit channel is stored as "100,".
					data.put("dayLimit", dayLimit + "," + limitChannel);
					data.put("limitType", dayLimitType);
					data.put("channelId", channelId);
					data.put("wordnumber", wordnumber);
					data.put("newChannelid", newChannelid);
					
					// Each map is serialised to its own JSON string; key order in the string
					// follows HashMap iteration and is not fixed.
					listMap.add(JSONObject.toJSONString(data));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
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
		return listMap;
	}
}

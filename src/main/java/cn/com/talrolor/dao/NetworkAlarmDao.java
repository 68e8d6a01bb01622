/*
 * Reads the network-alarm settings of every channel whose send-channel row has STATUS '1', with
 * the email and phone from the channel alarm config, and returns one map per result row. The
 * connection is opened per call and closed in the finally block. The method returns null on any
 * error, so callers must treat null differently from an empty list.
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

public class NetworkAlarmDao extends BaseDAO{

	/**
	 * 获取网络组配置
	 * @return
	 */
	public static List<Map> getListNetwork(){
		Connection conn = null;
		PreparedStatement stmt =null;
		try {
			conn = DbUtil.getConnection();
			List<Map> listMap = new ArrayList<Map>();
			// Filtering on b.STATUS in WHERE drops alarm rows with no matching send-channel row,
			// so that LEFT JOIN acts like an inner join. A channel with several
			// channel_alarm_config rows yields several maps, and one with none gets null email and
			// phone.
			String sql = "select a.channel_id,a.alarm_content,a.alarm_object_type,a.continuous_num,a.network_interval_time,alarm_flag,ca.email,ca.phone from alarm_channel_network a LEFT JOIN sms_send_channel_info b on  a.channel_id = b.ID left join channel_alarm_config ca on a.channel_id=ca.channelid where b.`STATUS` = '1'";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					Map map = new HashMap();
					// getInt turns a NULL channel_id into 0. The keys mix camel and snake case,
					// and callers must use them exactly as written here, including alarmObjecType.
					map.put("channelId",resultSet.getInt(1));
					map.put("alarmContent",resultSet.getString(2));
					map.put("alarmObjecType",resultSet.getString(3));
					map.put("continuousNum",resultSet.getString(4));
					map.put("network_interval_time",resultSet.getString(5));
					map.put("alarm_flag",resultSet.getString(6));
					map.put("email",resultSet.getString(7));
					map.put("phone",resultSet.getString(8));
					listMap.add(map);
				}
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
}

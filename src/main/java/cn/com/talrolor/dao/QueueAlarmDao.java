/*
 * Reads the queue-size alarm settings of every channel whose send-channel row has STATUS '1' and
 * returns one map per row. Every value is read as a string, including channelId, which differs
 * from the Integer used by the network alarm query. The method returns null on any error and an
 * empty list when nothing matches.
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

public class QueueAlarmDao extends BaseDAO{
	
	
	/**
	 * 获取队列配置
	 * @return
	 */
	public static List<Map> getListQueue(){
		Connection conn = null;
		PreparedStatement stmt =null;
		try {
			conn = DbUtil.getConnection();
			List<Map> listMap = new ArrayList<Map>();
			// The STATUS filter in WHERE drops alarm rows that have no send-channel row, even
			// though the join is written as LEFT JOIN.
			String sql = " select a.alarm_content,a.alarm_interval_time,a.alarm_object_type,a.alarm_queue_size,a.channel_id,alarm_flag,data_scan_time " + 
					"  from alarm_channel_queue_size a LEFT JOIN sms_send_channel_info b  on a.channel_id = b.ID where b.`STATUS` = '1'";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					Map map = new HashMap();
					// The key names mix camel and snake case, and callers have to read them
					// exactly as written here.
					map.put("alarmContent",resultSet.getString(1));
					map.put("alarmIntervalTime",resultSet.getString(2));
					map.put("alarmObjectType",resultSet.getString(3));
					map.put("alarmQueueSize",resultSet.getString(4));
					map.put("channelId",resultSet.getString(5));
					map.put("alarm_flag",resultSet.getString(6));
					map.put("data_scan_time",resultSet.getString(7));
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

/*
 * Moves pending rows of chatbot_long_sms_resend onto Redis resend queues, guarded by a Redis lock
 * so that only one process runs a pass at a time. sync takes the lock with setnx and a five-minute
 * expiry. getData then reads rows with status 0 that are older than one minute. Each content is
 * pushed onto an "mmspm_" or "pm_" list keyed by channel id in Redis database 3, and updateStatus
 * marks the pushed ids with status 1. The finally block deletes the lock whether or not the pass
 * succeeds.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChatbotLongSmsResentSync implements SyncInterface{
	private static Logger log = Logger.getLogger(ChatbotLongSmsResentSync.class);
	/**
	 * Redis database index passed to every lpush below.
	 */
	private static int CHANNEL_QUEUE_INDEX = 3;
	private static String lockKey = "lock_chatbot_long_sms_resend";
	@Override
	public void sync() {
		boolean flag = false;
		try {
			/*---------------添加分布式锁START--------------*/
			flag = JedisUtil.setnx(lockKey, "1");
			// setnx returns false when the key already exists, meaning another holder has the
			// lock, so this run skips the pass entirely.
			if(flag == false){
				return;
			}
			// The 300-second expiry lets the lock lapse if a holder dies before its finally block
			// deletes the key.
			JedisUtil.expire(lockKey, 5 * 60);
			log.info("添加分布式锁："+lockKey);
			/*---------------添加分布式锁END--------------*/
		} catch (Exception e) {
			// Only a lock this run actually acquired is released. If setnx itself threw, flag is
			// still false and an existing key is left alone.
			if(flag){
				JedisUtil.del(lockKey);
				log.info("系统异常，清除分布式锁："+lockKey);
			}
			log.error("ChatbotLongSmsResentSync set lockKey  error:"+e.getMessage(), e);
			return;
		}

		try {
			log.info("sync chatbot_long_sms_resend from db start");
			List<Map<String,String>> mapList = this.getData();
			if(mapList.size()>0){
				String ids = "";
				for(Map<String,String> map : mapList){
					String id = map.get("id");
					String content = map.get("content");
					String channelId = map.get("channelId");
					String type = map.get("type");
					//redis插入
					if(!StringUtil.isNullOrEmpty(type) && "mms".equals(type)){
						Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX,"mmspm_"+channelId,content);// 重发彩信队列
						log.info(channelId+",topic:mmspm_"+channelId+",len:"+queue_size+",lpush:"+content);
					}else{
						Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX,"pm_"+channelId,content);// 重发短信队列
						log.info(channelId+",topic:pm_"+channelId+",len:"+queue_size+",lpush:"+content);
					}
					// Example: ids 5 and 9 build "5,9,", and the trailing comma is trimmed below
					// to "5,9" for the IN list.
					ids+=id+",";
				}
				if(!StringUtil.isNullOrEmpty(ids)){
					if(ids.endsWith(",")){
						ids = ids.substring(0,ids.length()-1);
					}
					// The status update runs only after every push has returned. If a push throws,
					// the catch skips this update, the rows keep status 0, and a later pass
					// selects them again.
					this.updateStatus(ids);
				}
				log.info("sync chatbot_long_sms_resend from db end, data:"+mapList);
			}
		} catch (Exception e) {
			log.error("sync chatbot_long_sms_resend error:"+e.getMessage(), e);
		}finally {
			JedisUtil.del(lockKey);
			log.info("执行结束，清除分布式锁："+lockKey);
		}
	}

	private List<Map<String,String>> getData(){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
			conn = DbUtil.getConnection();
			// The one-minute age filter leaves newly created rows for a later pass.
			String sql = "select id, content,channelid,`type` from chatbot_long_sms_resend where `status` = 0 and create_time < NOW() - INTERVAL 1 MINUTE";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String,String> map = new HashMap<>();
				// The int id is stored as text so it can be joined into the comma-separated id
				// list.
				map.put("id",rs.getInt(1)+"");
				map.put("content",rs.getString(2));
				map.put("channelId",rs.getString(3));
				map.put("type",rs.getString(4));
				mapList.add(map);
			}
			log.info("get chatbot_long_sms_resend data,sql:"+sql+",size:"+mapList.size());
			return mapList;
		} catch (Exception e) {
			log.error("get chatbot_long_sms_resend data error!" + e.getMessage(), e);
			return null;
		}finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	private void updateStatus(String ids){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// ids goes into the IN clause as is, so it must be a comma-separated list of integers,
			// as sync builds it.
			String sql = "update chatbot_long_sms_resend set `status` = 1 where id in("+ids+")";
			stmt = conn.prepareStatement(sql);
			int i = stmt.executeUpdate();
			log.info("update chatbot_long_sms_resend data,sql:"+sql+",i:"+i);
		} catch (Exception e) {
			log.error("update chatbot_long_sms_resend data error!" + e.getMessage(), e);
		}finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

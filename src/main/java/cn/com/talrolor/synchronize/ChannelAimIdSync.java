/*
 * Exports the channel_aim_id table into one file per channel under the sync_file_path setting.
 * getData reads every row in a single query and groups the rows by channel_id. Each row becomes a
 * map of aimContent, aimId and mmsTemplateId. sync then writes each channel's rows to
 * <channel>/aimInfo.tmp, one JSON object per line, and passes that file with aimInfo and
 * aimInfo.done to CopyFileUtil.copyFile. If the query fails or the table is empty, no file is
 * written or copied.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChannelAimIdSync implements SyncInterface{
	private static Logger logger = Logger.getLogger(ChannelAimIdSync.class);
	/**
	 * Ends with a separator, so a channel id is appended directly to form that channel's
	 * directory.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_aim_id" + File.separator;
	private String aimInfo = "aimInfo";
	private String aimInfo_tmp = "aimInfo.tmp";
	private String aimInfo_done = "aimInfo.done";
	
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			logger.info("sync channel_aim_id from db start");
			Map<String,List<Map<String,String>>> map = getData();
			// A null map means getData hit an exception; both null and empty skip all file work.
			if(map != null && map.size() > 0){
				for(Iterator<Map.Entry<String, List<Map<String, String>>>> it = map.entrySet().iterator();it.hasNext();){
					writer = null;
					Map.Entry<String, List<Map<String, String>>> entry = it.next();
					// The channel id is used raw as a directory name, so rows with a null
					// channel_id, grouped under the null key, land in a directory named "null".
					String channel_file_tmp = file_path + entry.getKey() + "/" + aimInfo_tmp;
					File file_tmp = new File(channel_file_tmp);
					if(!file_tmp.getParentFile().exists()){
						file_tmp.getParentFile().mkdirs();
					}
					// FileOutputStream truncates an existing temp file, so each run rewrites a
					// channel's file from scratch.
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
					String str = null;
					List<Map<String, String>> list = entry.getValue();
					for(Map<String, String> tmpMap : list){
						// Key order in each JSON line follows HashMap iteration, not the column
						// order of the query.
						str = JSONObject.toJSONString(tmpMap);
						str = str + "\n";
						writer.write(str);
					}
					writer.flush();
					// The temp file is closed before it is handed to copyFile, so its full content
					// is on disk first.
					writer.close();
					String channel_file = file_path + entry.getKey() + "/"  + aimInfo;
					String channel_file_done = file_path + entry.getKey() + "/" + aimInfo_done;
					File file = new File(channel_file);
					File file_done = new File(channel_file_done);
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					logger.info("sync channel_aim_id from db end, channelid:" + entry.getKey());
				}
			}
	    }catch (Exception e) {
	    	// Any exception stops the loop, so channels later in the map keep their previous
	    	// files; the error is logged at info level.
	    	logger.info("sync channel_aim_id error:" + e.getMessage(),e);
	    }
	}
	
	/**
	 * Returns channel id mapped to that channel's rows in result-set order, or null if any step
	 * throws.
	 */
	private Map<String,List<Map<String,String>>> getData() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "SELECT channel_id AS channelId,aim_content AS aimContent,aim_id AS aimId,mms_template_id AS mmsTemplateId FROM channel_aim_id";
	        stmt = conn.prepareStatement(sql);
	        ResultSet rs = stmt.executeQuery();
	        String channelId = null,aimContent = null,aimId = null,mmsTemplateId = null;
	        List<Map<String,String>> list = null;
			Map<String,String> tmpMap = null;
			// A HashMap, so the order in which sync visits channels is unspecified.
			Map<String,List<Map<String,String>>> map = new HashMap<String,List<Map<String,String>>>();
	        while (rs.next()) {
	        	channelId = rs.getString("channelId");
	        	aimContent = rs.getString("aimContent");
	        	aimId = rs.getString("aimId");
	        	mmsTemplateId = rs.getString("mmsTemplateId");
	        	list = map.get(channelId);
	        	if(list == null){
	        		list = new ArrayList<Map<String,String>>();
	        		map.put(channelId, list);
	        	}
	        	tmpMap = new HashMap<String,String>();
	        	tmpMap.put("aimContent", aimContent);
	        	tmpMap.put("aimId", aimId);
	        	tmpMap.put("mmsTemplateId", mmsTemplateId);
	        	list.add(tmpMap);
	        }
	        // Logs the entire grouped result, not only its size.
	        logger.info("sql:"+ sql +",result："+ map);
	        return map;
		} catch (Exception e) {
			logger.error("get channel_aim_id data error!" + e.getMessage(),e);
		} finally {
			// Runs on both the success and the failure path, before either return takes effect.
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}
}

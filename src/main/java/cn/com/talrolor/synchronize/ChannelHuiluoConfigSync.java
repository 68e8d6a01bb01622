/*
 * Exports the channel_huiluo_config table into one file per channel, following the same
 * temp-then-copy pattern as the aim id export. getData groups rows by channel_id into maps of
 * chatbot, templateId, smsTemplateId, aimTemplateId and mmsTemplateId. sync writes each group to
 * <channel>/config.tmp, one JSON object per line, and hands config.tmp, config and config.done to
 * CopyFileUtil.copyFile. Because the query orders by createtime descending, each channel's file
 * lists its newest rows first. A failed query returns null, so no files are written.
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

public class ChannelHuiluoConfigSync implements SyncInterface{
	private static Logger logger = Logger.getLogger(ChannelHuiluoConfigSync.class);
	/**
	 * Base directory ending in a separator; each channel id becomes a subdirectory of it.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_huiluo_config" + File.separator;
	private String config = "config";
	private String config_tmp = "config.tmp";
	private String config_done = "config.done";
	
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			logger.info("sync channel_huiluo_config from db start");
			Map<String,List<Map<String,String>>> map = getData();
			// Skips all output when getData failed (null) or found no rows.
			if(map != null && map.size() > 0){
				for(Iterator<Map.Entry<String, List<Map<String, String>>>> it = map.entrySet().iterator();it.hasNext();){
					writer = null;
					Map.Entry<String, List<Map<String, String>>> entry = it.next();
					// Paths for one channel, e.g. channel "5" gives <base>/5/config.tmp,
					// <base>/5/config and <base>/5/config.done.
					String channel_file_tmp = file_path + entry.getKey() + "/" + config_tmp;
					File file_tmp = new File(channel_file_tmp);
					// Creates the channel directory the first time that channel appears.
					if(!file_tmp.getParentFile().exists()){
						file_tmp.getParentFile().mkdirs();
					}
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
					String str = null;
					List<Map<String, String>> list = entry.getValue();
					for(Map<String, String> tmpMap : list){
						// One line per row; a map whose five columns are all null still produces a
						// line.
						str = JSONObject.toJSONString(tmpMap);
						str = str + "\n";
						writer.write(str);
					}
					writer.flush();
					// Closed before copyFile so the temp file is complete when it is handed over.
					writer.close();
					String channel_file = file_path + entry.getKey() + "/"  + config;
					String channel_file_done = file_path + entry.getKey() + "/" + config_done;
					File file = new File(channel_file);
					File file_done = new File(channel_file_done);
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					logger.info("sync channel_huiluo_config from db end, channelid:" + entry.getKey());
				}
			}
	    } catch (Exception e) {
	    	// One exception aborts the remaining channels, which keep their earlier files.
	    	logger.info("sync channel_huiluo_config error:" + e.getMessage(),e);
	    }
	}
	
	/**
	 * Builds channel id mapped to that channel's rows, keeping the descending createtime order
	 * within each list; null if any step throws.
	 */
	private Map<String,List<Map<String,String>>> getData() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select chatbot,channel_id channelId,template_id templateId,sms_template_id smsTemplateId,aim_template_id aimTemplateId,mms_template_id mmsTemplateId from channel_huiluo_config order by createtime desc";
	        stmt = conn.prepareStatement(sql);
	        ResultSet rs = stmt.executeQuery();
	        String channelId = null,chatbot = null,templateId = null,smsTemplateId = null,aimTemplateId = null,mmsTemplateId = null;
	        List<Map<String,String>> list = null;
			Map<String,String> tmpMap = null;
			Map<String,List<Map<String,String>>> map = new HashMap<String,List<Map<String,String>>>();
	        while (rs.next()) {
	        	channelId = rs.getString("channelId");
	        	chatbot = rs.getString("chatbot");
	        	templateId = rs.getString("templateId");
	        	smsTemplateId = rs.getString("smsTemplateId");
	        	aimTemplateId = rs.getString("aimTemplateId");
	        	mmsTemplateId = rs.getString("mmsTemplateId");
	        	// Rows for a channel may be scattered through the createtime order; appending to
	        	// the existing list keeps their relative order.
	        	list = map.get(channelId);
	        	if(list == null){
	        		list = new ArrayList<Map<String,String>>();
	        		map.put(channelId, list);
	        	}
	        	tmpMap = new HashMap<String,String>();
	        	tmpMap.put("chatbot", chatbot);
	        	tmpMap.put("templateId", templateId);
	        	tmpMap.put("smsTemplateId", smsTemplateId);
	        	tmpMap.put("aimTemplateId", aimTemplateId);
	        	tmpMap.put("mmsTemplateId", mmsTemplateId);
	        	list.add(tmpMap);
	        }
	        // Logs only the number of channels, not the number of rows.
	        logger.info("sql:"+ sql +",result："+ map.size());
	        return map;
		} catch (Exception e) {
			logger.error("get channel_huiluo_config data error!" + e.getMessage(),e);
		} finally {
			// Closes connection and statement before either return value is delivered.
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

}

/*
 * Exports audited, active rows of kp_template_remote as text. getTemplateInfo builds a map keyed
 * by local id and channel id with the remote id as value. sync writes one "key:remoteId" line per
 * entry to a .tmp file under the configured sync directory. It then passes the tmp, final and
 * .done files to CopyFileUtil.copyFile. getTemplateInfo returns null on a database error, which
 * sync treats like an empty result: it returns without writing anything. sync logs and swallows
 * any other failure.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class AimRemoteTemplateSync implements SyncInterface{
	
	private static Logger log = Logger.getLogger(AimRemoteTemplateSync.class); 
	/**
	 * The directory comes from the sync_file_path setting and ends with a separator, so the file
	 * names below can be appended directly.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"aim_template_remote"+File.separator;
	private String template_file = "aim_template_remote";
	private String template_tmp = "aim_template_remote.tmp";
	private String template_done = "aim_template_remote.done";
	
	@Override
	public void sync() {
		try{
			log.info("sync aim_template_remote from db start");
			
			//1,查询出所有远程模板数据
			Map<String, String> map = getTemplateInfo();
			// Null means the query failed and an empty map means no matching rows; in both cases
			// the existing files stay as they are.
			if(map==null || map.size()<=0)
				return;
			
			File file_tmp = null;
			BufferedWriter writer = null;
			String channel_file_tmp = file_path+template_tmp;
			file_tmp = new File(channel_file_tmp);
			// Creates the output directory on the first run; mkdirs' result is not checked, so a
			// failure shows up as an exception from FileOutputStream.
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file_tmp), "utf-8"));
			
			// HashMap iteration order is unspecified, so the order of lines in the file can change
			// between runs.
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String localId_channelId = it.next().toString();
				String remoteId = map.get(localId_channelId);
				
				// Example: local id 12 on channel 3 with remote id abc is written as "12_3:abc".
				writer.write(localId_channelId+":"+remoteId);
				writer.newLine();
			}
			
			writer.flush();
			writer.close();
			
			String channel_file = file_path+template_file;
			String channel_file_done = file_path+template_done;
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			
			log.info("sync aim_template_remote from db end, template:"+map.size());
		}catch(Exception e){
			log.error("sync aim_template_remote error:"+e.getMessage(), e);
		}
	}
	
	private Map<String, String> getTemplateInfo(){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select local_id,remote_id,channel_id from kp_template_remote where state = 0 and audit = 1";
			stmt = conn.prepareStatement(sql);
			
			ResultSet rs = stmt.executeQuery();
			Map<String,String> map = new HashMap<String,String>();
			while (rs.next()) {
				String localId = rs.getString(1);
				String remoteId = rs.getString(2);
				String channelId = rs.getString(3);
				
				// Rows with the same local id and channel id share a key, so only the last one
				// read is kept.
				map.put(localId+"_"+channelId, remoteId);
			}
			return map;
		} catch (Exception e) {
			log.error("get aim_template_remote data error!" + e.getMessage(),
					e);
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

/*
 * Exports resource ids from aim_resource_report rows with status 1. getTemplateResource keys each
 * resource_id by local id, channel id and original id, and returns null on a database error, in
 * which case sync writes nothing. sync writes one "key:resourceId" line per entry into a .tmp
 * file. It then passes the tmp, final and .done files to CopyFileUtil.copyFile. Other failures are
 * logged and swallowed.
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

public class AimTemplateResourceSync implements SyncInterface{
	
	private static Logger log = Logger.getLogger(AimTemplateResourceSync.class); 
	/**
	 * AimTemplateResourceFileUrlSync uses the same file names, so only this directory keeps the
	 * two outputs apart.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"aim_resource_report"+File.separator;
	private String template_file = "aim_resource_report";
	private String template_tmp = "aim_resource_report.tmp";
	private String template_done = "aim_resource_report.done";
	
	@Override
	public void sync() {
		try{
			log.info("sync aim_resource_report from db start");
			
			//1,查询出所有资源数据
			Map<String, String> map = getTemplateResource();
			// A failed query (null) and an empty result both leave the existing files untouched.
			if(map==null || map.size()<=0)
				return;
			
			File file_tmp = null;
			BufferedWriter writer = null;
			String channel_file_tmp = file_path+template_tmp;
			file_tmp = new File(channel_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file_tmp), "utf-8"));
			
			// The writer is closed on every path; when a write fails, the copy below does not run.
			try{
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String template = it.next().toString();
				String resource = map.get(template);
				
				// Example: local id 5, channel 2, original id f00 and resource id 77 give the line
				// "5_2_f00:77".
				writer.write(template+":"+resource);
				writer.newLine();
			}
			
			writer.flush();
			}finally{
				writer.close();
			}
			
			String channel_file = file_path+template_file;
			String channel_file_done = file_path+template_done;
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			
			log.info("sync aim_resource_report from db end, template:"+map.size());
		}catch(Exception e){
			log.error("sync aim_resource_report error:"+e.getMessage(), e);
		}
	}
	
	private Map<String, String> getTemplateResource(){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select original_id, resource_id,channel_id,local_id from aim_resource_report where status = 1";
			stmt = conn.prepareStatement(sql);
			
			ResultSet rs = stmt.executeQuery();
			Map<String,String> map = new HashMap<String,String>();
			while (rs.next()) {
				String md5 = rs.getString(1);
				String resourceId = rs.getString(2);//资源id
				String channelId = rs.getString(3);
				String localId = rs.getString(4);
				
				// Rows with a repeated key overwrite earlier ones, so the written count can be
				// lower than the row count.
				map.put(localId+"_"+channelId+"_"+md5, resourceId);
			}
			return map;
		} catch (Exception e) {
			log.error("get aim_resource_report data error!" + e.getMessage(),
					e);
			return null;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

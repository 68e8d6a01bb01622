/*
 * Exports the chatbot MMS templates whose remote template has status 2 into a single template
 * file. getAllTemplateId groups the query rows by template_id. sync writes one line per template:
 * the id, the literal separator %,%, and a JSON array of that template's rows. Output goes to
 * template.tmp first, then the tmp, template and template.done paths go to CopyFileUtil.copyFile;
 * a null or empty map skips the whole write.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;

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

public class MmsChatbotTemplateSync implements SyncInterface{


	private static Logger log = Logger.getLogger(MmsChatbotTemplateSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_chatbot_template" + File.separator;
	/**
	 * These are bare names joined directly to file_path, which already ends with a separator.
	 */
	private String template_file = "template";
	private String template_tmp = template_file + ".tmp";
	private String template_done = template_file + ".done";
	@Override
	public void sync() {
		try {
			log.info("sync mms_channel_chatbot_template from db start");
			Map<String, List<Map<String, String>>> map = getAllTemplateId();
			// getAllTemplateId returns null on any error, so the null check must come before the
			// size check.
			if (map != null && map.size()>0) {
				String channel_file_tmp = file_path + template_tmp;
				File file_tmp = new File(channel_file_tmp);
				if(!file_tmp.getParentFile().exists()){
					file_tmp.getParentFile().mkdirs();
				}
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
				// HashMap iteration order is unspecified, so the order of lines can differ between
				// runs.
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String template = it.next().toString();
					List<Map<String,String>> list = map.get(template);
					if (list!= null) {
						// An example line is T1%,%[{"content":"hi","type":"1",...}]; readers split
						// each line at the first %,% to separate the id from the array.
						writer.write(template + "%,%"+JSONArray.toJSONString(list));
						writer.newLine();
					}
				}

				writer.flush();
				writer.close();
				String channel_file = file_path + template_file;
				String channel_file_done = file_path + template_done;
				File file = new File(channel_file);
				File file_done = new File(channel_file_done);
				CopyFileUtil.copyFile(file_tmp, file, file_done);
				log.info("sync mms_channel_chatbot_template from db end, template:"+map.size());
			}
		} catch (Exception e) {
			log.error("sync mms_channel_chatbot_template error:" + e.getMessage(), e);
		}
	}

	/**
	 * Runs one query that restricts templates to those listed in template_remote with status 2,
	 * then groups the rows. It returns null on any exception, including a null connection, because
	 * conn.prepareStatement then throws.
	 */
	private Map<String, List<Map<String,String>>> getAllTemplateId(){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "SELECT template_id,content,`type`,up_file_path,up_file_size,up_file_type,up_thumbnail_path,up_thumbnail_size,up_thumbnail_type,`subject`,tid,file_path,`index`,endtime,thumbnail_path FROM mms_channel_chatbot_template WHERE template_id in(select remote_templateid from template_remote where status=2)";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			Map<String, List<Map<String, String>>> map = new HashMap<>();
			while (rs.next()) {
				// Column positions follow the SELECT list, so adding or reordering columns in the
				// SQL means shifting these indexes too.
				String template_id = rs.getString(1);
				// Rows that share a template_id go into one list in result-set order; for example,
				// two rows with id T1 give {T1: [row1, row2]}.
				List<Map<String, String>> list = map.get(template_id);
				if (list == null) {
					list = new ArrayList<>();
					map.put(template_id, list);
				}
				// Every column is read as a string, and each key matches its column name without
				// the backticks.
				Map<String, String> tmpMap = new HashMap<>();
				tmpMap.put("content", rs.getString(2));
				tmpMap.put("type", rs.getString(3));
				tmpMap.put("up_file_path", rs.getString(4));
				tmpMap.put("up_file_size", rs.getString(5));
				tmpMap.put("up_file_type", rs.getString(6));
				tmpMap.put("up_thumbnail_path", rs.getString(7));
				tmpMap.put("up_thumbnail_size", rs.getString(8));
				tmpMap.put("up_thumbnail_type", rs.getString(9));
				tmpMap.put("subject", rs.getString(10));
				tmpMap.put("tid", rs.getString(11));
				tmpMap.put("file_path", rs.getString(12));
				tmpMap.put("index", rs.getString(13));
				tmpMap.put("endtime", rs.getString(14));
				tmpMap.put("thumbnail_path", rs.getString(15));
				list.add(tmpMap);
			}
			// Logs the full SQL and the number of distinct template ids, not the number of rows.
			log.info("sql:" + sql + ",mapSize:" + map.size());
			return map;
		} catch (Exception e) {
			log.error("get mms_channel_chatbot_template data error!"+e.getMessage(), e);
			return null;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

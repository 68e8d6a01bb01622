/*
 * Writes every active SP's domain as one spId%_%domain line to sp_domain.tmp. It then passes that
 * file with the final and .done paths to CopyFileUtil.copyFile. getTemplateResourceFileUrl reads
 * the rows from sms_domain into a map, and sync writes the file only when the map is non-empty. On
 * a query failure or an empty result, the existing sp_domain file is left untouched.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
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

public class SpDomainSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SpDomainSync.class);

	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_domain" + File.separator;
	private String template_file = "sp_domain";
	private String template_tmp = "sp_domain.tmp";
	private String template_done = "sp_domain.done";

	@Override
	public void sync() {
		try {
			log.info("sync sp_domain from db start");
			Map<String, String> map = getTemplateResourceFileUrl();
			// A null map (query failure) or an empty one skips writing and copying completely.
			if (null != map && map.size() > 0) {
				String channel_file_tmp = file_path + template_tmp;
				File file_tmp = new File(channel_file_tmp);
				if (!file_tmp.getParentFile().exists())
					file_tmp.getParentFile().mkdirs();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
				try {
					Iterator it = map.keySet().iterator();
					while (it.hasNext()) {
						String spId = it.next().toString();
						String domain = map.get(spId);
						// Each line is the SP id and its domain joined by the literal separator
						// %_%, the form consumers split on.
						writer.write(spId + "%_%" + domain);
						writer.newLine();
					}
					// The inner finally closes the writer even if a write fails, before the outer
					// catch logs the error.
					writer.flush();
				} finally {
					writer.close();
				}
				String channel_file = file_path + template_file;
				String channel_file_done = file_path + template_done;
				File file = new File(channel_file);
				File file_done = new File(channel_file_done);
				CopyFileUtil.copyFile(file_tmp, file, file_done);
				log.info("sync sp_domain from db end, template:" + map.size());
			}
		} catch (Exception e) {
			log.error("sync sp_domain error:" + e.getMessage(), e);
		}
	}

	private Map<String, String> getTemplateResourceFileUrl() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs;
		try {
			conn = DbUtil.getConnection();
			// Only rows with status 1 are exported.
			String sql = "select `domain`, sp_id from sms_domain where status = 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			
			Map<String, String> map = new HashMap<String, String>();
			while(rs.next()) {
				String domain = rs.getString(1);
				String spId = rs.getString(2);
				// Rows missing either the SP id or the domain are dropped.
				if(StringUtil.isNullOrEmpty(spId) || StringUtil.isNullOrEmpty(domain)) {
					continue;
				}
				// If an SP id appears more than once, the row read last wins; because a HashMap is
				// used, the line order in the file is not fixed.
				map.put(spId, domain);
			}
			log.info("sql:"+sql + ",map:" + map.size());
			return map;
		} catch (Exception e) {
			log.error("get sp_domain data error!" + e.getMessage(),e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		// Reached only after an exception; the null return tells sync to skip the file update.
		return null;
	}
	
}

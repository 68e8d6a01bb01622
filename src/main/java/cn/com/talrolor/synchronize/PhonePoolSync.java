/*
 * Writes the phone pool rows from PhonePoolDAO.getPhonePool as comma-separated lines (phone, gid,
 * city, otype, channel_id) into mdn.tmp. It then passes the tmp, target and done files to
 * CopyFileUtil.copyFile. An empty or null result returns at once and writes no file, so the
 * existing target is left as it was. Exceptions are logged and not rethrown.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.PhonePoolDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PhonePoolSync implements SyncInterface {
	private static Logger log = Logger.getLogger(PhonePoolSync.class);
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"loop_mdn"+File.separator;
	private String phonepool = file_path+ "mdn";
	private String phonepool_tmp = file_path+ "mdn.tmp";
	private String phonepool_done = file_path+ "mdn.done";

	@Override
	public void sync()  {
		BufferedWriter writer = null;
		try {
			log.info("sync PhonePoolSync from db start");
			new PhonePoolDAO();
			List<Map<String,String>> list = PhonePoolDAO.getPhonePool();
			if (CollectionUtil.isEmpty(list)) {
				return;
			}
			File file_tmp = new File(phonepool_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file_tmp.toPath()), StandardCharsets.UTF_8));
			// Each row becomes a single line, and the rows keep the order the DAO returned them
			// in.
			for(Map<String,String> map : list) {
				String channelId =map.get("channel_id");
				// A missing channel_id becomes an empty last field. A missing phone, gid, city or
				// otype is instead written as the text "null" by string concatenation.
				if (channelId==null){
					channelId = "";
				}
				// For example, phone=p, gid=g, city=c, otype=o with no channel_id gives
				// "p,g,c,o,".
				String phone=map.get("phone")+","+map.get("gid")+","+
			          map.get("city")+","+
			          map.get("otype")+","+channelId+"\n";
			          if (!StringUtils.isBlank(phone)) {
					writer.write(phone);
				}
			}

			// The writer is flushed and closed before the copy so that the tmp file is complete
			// when it is copied.
			if (writer != null) {
				writer.flush();
				writer.close();
			}

			File file = new File(phonepool);
			File file_done = new File(phonepool_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync PhonePoolSync from db end,");
		} catch (Exception e) {
			// Any failure in the query, the write or the copy ends the run here, at info level,
			// before the copy step.
			log.info("PhonePoolSync sync exception:"+e.getMessage(),e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.info("PhonePoolSync close exception:"+e.getMessage(),e);
				}
			}
		}

	}

}

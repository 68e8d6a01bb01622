/*
 * Writes each channel's MMS sign id value from ChannelTemplateDAO.getMmsSignIdAll into
 * sync_file_path/mms_signid/<channel key>/. The value goes to sign.tmp first, then
 * CopyFileUtil.copyFile receives sign.tmp, sign and sign.done. Each map entry has its own try
 * block, so a failure on one channel only logs and the loop moves on.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelTemplateDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SignIdSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SignIdSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_signid" + File.separator;
	private String channel_sign = "sign";
	private String channel_sign_tmp = "sign.tmp";
	private String channel_sign_done = "sign.done";
	@Override
	public void sync() {
		try {
			log.info("sync channel_template from db start");
			Map<String,String> map = ChannelTemplateDAO.getMmsSignIdAll();	
			// An empty map writes nothing; the log line on entry mentions channel_template, but
			// only sign ids are read.
			if(map.size()>0){
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					BufferedWriter writer = null;
					Map.Entry<String, String> entry = it.next();
					// Each channel gets its own subdirectory, named by the map key.
					String channel_file_tmp = file_path + entry.getKey() + "/" + channel_sign_tmp;
					File file_tmp = new File(channel_file_tmp);
					if (!file_tmp.getParentFile().exists()) {
						file_tmp.getParentFile().mkdirs();
					}
					try {
						writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
						// A blank value still produces an empty sign.tmp, and that empty file is
						// copied on like any other.
						if(!StringUtils.isBlank(entry.getValue())){
							writer.write(entry.getValue());
							writer.flush();
						}
						// Closed before copyFile so the whole value is on disk first.
						writer.close();
						String channel_file = file_path + entry.getKey() + "/" + channel_sign;
						String channel_file_done = file_path + entry.getKey() + "/" + channel_sign_done;
						File file = new File(channel_file);
						File file_done = new File(channel_file_done);			
						CopyFileUtil.copyFile(file_tmp, file, file_done);
						log.info("sync mmsSignId from db end, channelid:" + entry.getKey());
					} catch (Exception e) {
						e.printStackTrace();
						log.info(e.getMessage());
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (Exception e) {
								log.info(e.getMessage());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e.getMessage());
		} 
	}

}

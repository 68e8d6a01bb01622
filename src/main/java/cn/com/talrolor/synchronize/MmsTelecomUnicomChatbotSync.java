/*
 * Writes one chatbot file for each key of the map from ChannelChatbotDAO.getMmsTelecomChatbotAll.
 * Each key names a subdirectory under the configured sync path, and its value is written into
 * chatbot.tmp there. The tmp, chatbot and chatbot.done paths then go to CopyFileUtil.copyFile. The
 * try wraps the whole loop, so an exception on one key is logged and every later key is skipped.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelChatbotDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MmsTelecomUnicomChatbotSync implements SyncInterface {
	private static Logger log = Logger.getLogger(MmsTelecomUnicomChatbotSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_telecom_unicom_chatbot"
            + File.separator;
	private String channel_chatbot = "chatbot";
	private String channel_chatbot_tmp = "chatbot.tmp";
	private String channel_chatbot_done = "chatbot.done";
	
	@Override
	public void sync() {
		
		try {
			log.info("sync mms_channel_sign_telecom_unicom_chatbot from db start");
			Map<String, String> map = ChannelChatbotDAO.getMmsTelecomChatbotAll();
			// A null map throws here, and the catch logs it.
			if (map.size() > 0) {
				Set<Entry<String, String>> entrySet = map.entrySet();
				Iterator<Entry<String, String>> it = entrySet.iterator();
				while (it.hasNext()) {
					BufferedWriter writer = null;
					Entry<String, String> entry = it.next();
					String channel_file_tmp = file_path + entry.getKey()+"/"+channel_chatbot_tmp;
					File file_tmp = new File(channel_file_tmp);
		            if (!file_tmp.getParentFile().exists()) {
		                file_tmp.getParentFile().mkdirs();
		            }
		            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
		            try {
		            // A blank value leaves chatbot.tmp empty, and the empty file is still copied.
		            if (!StringUtils.isBlank(entry.getValue())) {
		            	writer.write(entry.getValue());
	                    writer.flush();
					}
		            } finally {
		            writer.close();
		            }
		            String channel_file = file_path + entry.getKey()+"/"+channel_chatbot;
		            String channel_file_done = file_path + entry.getKey()+"/"+channel_chatbot_done;
		            File file = new File(channel_file);
		            File file_done = new File(channel_file_done);
		            CopyFileUtil.copyFile(file_tmp, file, file_done);
		            log.info("sync mms_channel_sign_telecom_unicom_chatbot from db end, channelid:"+entry.getKey());
				}
			}
		} catch (Exception e) {
			log.info("sync mms_channel_sign_telecom_unicom_chatbot error:"+e.getMessage(), e);
		}
	}

}

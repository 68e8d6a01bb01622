/*
 * Writes one chatbot file per channel from ChannelChatbotDAO.getMmsChatbotAll, whose keys become
 * subdirectories of mms_chatbot and whose values become the file content. For each entry it writes
 * key/chatbot.tmp, closes it, and passes that key's tmp, chatbot and chatbot.done paths to
 * CopyFileUtil.copyFile. An exception ends the loop, so later channels are not refreshed in that
 * run.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MmsChatbotSync implements SyncInterface{

	private static Logger log = Logger.getLogger(MmsChatbotSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_chatbot" + File.separator;
	/**
	 * These are bare names placed under file_path plus the map key; for example, key "C01" gives
	 * .../mms_chatbot/C01/chatbot.tmp.
	 */
	private String channel_chatbot = "chatbot";
	private String channel_chatbot_tmp = channel_chatbot + ".tmp";
	private String channel_chatbot_done = channel_chatbot + ".done";
	@Override
	public void sync() {
		try {
			log.info("sync mms_channel_sign_chatbot from db start");
			Map<String, String> map = ChannelChatbotDAO.getMmsChatbotAll();
			if (map.size() > 0) {
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					BufferedWriter writer = null;
					Map.Entry<String, String> entry = it.next();
					String channel_file_tmp = file_path + entry.getKey() + "/" + channel_chatbot_tmp;
					File file_tmp = new File(channel_file_tmp);
					if(!file_tmp.getParentFile().exists()){
						file_tmp.getParentFile().mkdirs();
					}
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
					// A blank value still creates an empty tmp file, which is then copied like any
					// other.
					if (!StringUtils.isBlank(entry.getValue())) {
						writer.write(entry.getValue());
						writer.flush();
					}
					// Closed before the copy so that the content is on disk when CopyFileUtil
					// reads the tmp file.
					writer.close();
					String channel_file = file_path + entry.getKey() + "/" + channel_chatbot;
					String channel_file_done = file_path + entry.getKey() + "/" + channel_chatbot_done;
					File file = new File(channel_file);
					File file_done = new File(channel_file_done);
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					log.info("sync mms_channel_sign_chatbot from db end, channelid:"+entry.getKey());
				}
			}
		} catch (Exception e) {
			log.info("sync mms_channel_sign_chatbot error:" + e.getMessage(), e);
		}
	}

}

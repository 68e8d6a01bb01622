/*
 * Takes a map from ChannelChatbotDAO in which each key names a channel directory and each value is
 * that channel's chatbot text. Each value is written in UTF-8 to
 * <sync_file_path>/sms_telecom_unicom_chatbot/<key>/chatbot.tmp. The file then goes to
 * CopyFileUtil.copyFile together with chatbot and chatbot.done in the same directory. Entries are
 * handled one after another, and an exception on one stops the rest of the run.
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

/**
 * 同步电信/联通签名串接信息数据-chatbot
 * 
 */
public class SmsTelecomUnicomChatbotSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SmsTelecomUnicomChatbotSync.class);
	private String file_path = SystemMessage.getString("sync_file_path")
			+ File.separator + "sms_telecom_unicom_chatbot" + File.separator;
	private String channel_chatbot = "chatbot";//数据
	private String channel_chatbot_tmp = "chatbot.tmp";//临时文件
	private String channel_chatbot_done = "chatbot.done";//标识文件
	@Override
	public void sync() {
		try {
			log.info("sync sms_channel_sign_telecom_unicom_chatbot from db start");
			Map<String, String> map=ChannelChatbotDAO.getSmsTelecomChatbotAll();
			// An empty map writes nothing and leaves all existing channel files in place.
			if(map.size()>0) {
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					BufferedWriter writer=null;
					Map.Entry<String, String> entry = it.next();
					String channel_file_tmp = file_path + entry.getKey() + "/"
							+ channel_chatbot_tmp;
					File file_tmp = new File(channel_file_tmp);
					if (!file_tmp.getParentFile().exists()) {
						file_tmp.getParentFile().mkdirs();
					}
					// FileOutputStream truncates the tmp file. A blank value therefore leaves it
					// empty, and the empty file is still copied below.
					writer = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
					try {
						if(!StringUtils.isBlank(entry.getValue())) {
							writer.write(entry.getValue());
							writer.flush();
						}
					} finally {
						// Closed before the copy so all buffered text is on disk when CopyFileUtil
						// reads the tmp file.
						writer.close();
					}
					String channel_file = file_path + entry.getKey() + "/"
							+ channel_chatbot;
					String channel_file_done = file_path + entry.getKey() + "/"
							+ channel_chatbot_done;
					File file = new File(channel_file);
					File file_done = new File(channel_file_done);
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					log.info("sync sms_channel_sign_telecom_unicom_chatbot from db end, channelid:" + entry.getKey());
				}

			}
		} catch (Exception e) {
			log.info("sync sms_channel_sign_telecom_unicom_chatbot error:" + e.getMessage(), e);
		}
	}
}

/*
 * Copies each channel's SMS chatbot value from ChannelChatbotDAO.getSmsChatbotAll into a file.
 * Each value is written to chatbot.tmp in a directory named by the channel key, under
 * sync_file_path/sms_chatbot. The tmp, final chatbot and chatbot.done files are then handed to
 * CopyFileUtil.copyFile. A channel whose write fails is logged and skipped, and the remaining
 * channels still run. Any other exception ends the whole run through the outer catch.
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
 * SMS twin of MmsChatbotSync: writes each channel's chatbot value to its own directory, named by
 * the map key, under sms_chatbot.
 */
public class SmsChatbotSync implements SyncInterface{

	private static Logger log = Logger.getLogger(SmsChatbotSync.class);
	/**
	 * Ends with a separator, so the channel key can be appended directly as a directory name.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sms_chatbot" + File.separator;
	private String channel_chatbot = "chatbot";
	private String channel_chatbot_tmp = channel_chatbot + ".tmp";
	private String channel_chatbot_done = channel_chatbot + ".done";
	@Override
	public void sync() {
		try {
			log.info("sync sms_channel_sign_chatbot from db start");
			Map<String, String> map = ChannelChatbotDAO.getSmsChatbotAll();
			// An empty map writes nothing, so the files of every existing channel stay as they
			// are.
			if (map.size() > 0) {
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					BufferedWriter writer = null;
					Map.Entry<String, String> entry = it.next();
					// The channel key is used unchanged as a path segment, joined with "/" rather
					// than File.separator.
					String channel_file_tmp = file_path + entry.getKey() + "/" + channel_chatbot_tmp;
					File file_tmp = new File(channel_file_tmp);
					// On the first run for a channel, this creates both sms_chatbot and the
					// channel's directory.
					if(!file_tmp.getParentFile().exists()){
						file_tmp.getParentFile().mkdirs();
					}
					try {
						writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
						// A blank value still leaves the tmp file truncated to zero bytes, and
						// that empty file is copied like any other.
						if (!StringUtils.isBlank(entry.getValue())) {
							writer.write(entry.getValue());
							writer.flush();
						}
						writer.close();
					} catch (Exception e) {
						log.info("sync sms_channel_sign_chatbot error, channelid:" + entry.getKey() + ", " + e.getMessage(), e);
						// Skips the copy, so this run leaves that channel's chatbot and
						// chatbot.done files untouched.
						continue;
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (Exception e) {
								log.info("close sms_channel_sign_chatbot writer error:" + e.getMessage(), e);
							}
						}
					}
					String channel_file = file_path + entry.getKey() + "/" + channel_chatbot;
					String channel_file_done = file_path + entry.getKey() + "/" + channel_chatbot_done;
					File file = new File(channel_file);
					File file_done = new File(channel_file_done);
					// Runs only after the tmp file has been written and closed without an
					// exception.
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					log.info("sync sms_channel_sign_chatbot from db end, channelid:"+entry.getKey());
				}
			}
		} catch (Exception e) {
			log.info("sync sms_channel_sign_chatbot error:" + e.getMessage(), e);
		}
	}

}

/*
 * Assigns this install an internal id once. If the id file already exists, nothing happens.
 * Otherwise the Redis counter system_id is incremented and its new value is written to the file as
 * UTF-8 text, so later runs find the file and stop early.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetInternalIDSync implements SyncInterface {

	private static final Logger log = LoggerFactory.getLogger(GetInternalIDSync.class);

	/**
	 * The path always ends with a separator, so s_file is a file inside the getInternalId folder
	 * and getParentFile below is never null.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "getInternalId" + File.separator;
	
	private String s_file = file_path + "getInternalID";

	private final static String s_tmp_table = SystemMessage.getString("sms_arrive_,sms_submit_");

	@Override
	public void sync() {
		createUniqueSerialNumbers();
	}

	private void createUniqueSerialNumbers() {
		File file = new File(s_file);
		// The file's existence is the only marker that an id was issued, so deleting it makes the
		// next run take a new counter value.
		if (file.exists()) {
			log.info("getInternalID file exist");
			return;
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		String systemIdKey = "system_id";
		// The counter increment happens before the write. If the write then fails, that value is
		// used up and the next run takes the following one.
		Long getInternalID = JedisUtil.incr(systemIdKey);

		log.info("getInternalID:" + getInternalID);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(s_file), "utf-8"));
			writer.write(getInternalID + "");
			writer.flush();
		} catch (Exception e) {
			log.error("getInternalID error", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					log.error("getInternalID close error", e);
				}
			}
		}

	}

}

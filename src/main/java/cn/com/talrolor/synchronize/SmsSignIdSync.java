/*
 * Writes each channel's signature into its own folder: for every entry of the map from
 * ChannelTemplateDAO.getSmsSignIdAll, the key becomes a subfolder of sms_signid and the value
 * becomes sign.tmp, which CopyFileUtil.copyFile then turns into sign plus sign.done. Channels are
 * handled one after another, and an exception stops the remaining channels and is only logged.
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

public class SmsSignIdSync implements SyncInterface{

	private static Logger log = Logger.getLogger(SmsSignIdSync.class);

	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sms_signid" + File.separator;

	//通道签名
	private String channel_sign = "sign";
	/**
	 * These are bare file names, joined to the per-channel folder inside the loop.
	 */
	private String channel_sign_tmp = "sign.tmp";
	private String channel_sign_done = "sign.done";


	@Override
	public void sync() {
		try {
			log.info("sync sms sign_id from db start");

			Map<String, String> map = ChannelTemplateDAO.getSmsSignIdAll();

			// map.size() is called directly, so the DAO has to return a map, not null.
			if(map.size() > 0){
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while(it.hasNext()) {
					BufferedWriter writer = null;

					Map.Entry<String, String> entry = it.next();

					// For key "12" this gives <sync path>/sms_signid/12/sign.tmp; "/" is used
					// here, while file_path is built with File.separator.
					String channel_file_tmp = file_path+entry.getKey()+"/"+channel_sign_tmp;
					File file_tmp = new File(channel_file_tmp);
					if (!file_tmp.getParentFile().exists()) {
						file_tmp.getParentFile().mkdirs();
					}
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
					// A blank signature still leaves an empty tmp file that is copied, unlike
					// SmsReplyKeywordSync, which skips empty tmp files.
					if(!StringUtils.isBlank(entry.getValue())){
						writer.write(entry.getValue());
						writer.flush();
					}
					writer.close();

					String channel_file = file_path+entry.getKey()+"/"+channel_sign;
					String channel_file_done = file_path+entry.getKey()+"/"+channel_sign_done;

					File file = new File(channel_file);
					File file_done = new File(channel_file_done);

					//将tmp复制到需要生成的文件,并写入done文件
					CopyFileUtil.copyFile(file_tmp, file, file_done);
					log.info("sync smsSignId from db end, channelid:" + entry.getKey());
				}
			}
		} catch (Exception e) {
			log.info("sync sms sign_id error!" + e.getMessage(), e);
		}
	}

}

/*
 * Exports signs whose channel is not registered, taken from
 * SignChannelDAO.getSignNotRegisterChannel, as UTF-8 lines into
 * sync_file_path/sign_notregister_channel/. It writes a .tmp file and hands it to
 * CopyFileUtil.copyFile with the final and .done files, like the sign_channel export but without a
 * lock.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SignChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class SignNotRegisterChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SignNotRegisterChannelSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sign_notregister_channel" + File.separator;
	private String s_file = file_path + "sign_channel";//签名对应通道
	private String s_file_tmp = file_path + "sign_channel" + ".tmp";
	private String s_file_done = file_path + "sign_channel" + ".done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync sign_notregister_channel from db to file start");
			File file_tmp = new File(s_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			// The .tmp file is opened, and so emptied, before the query; a null list therefore
			// still leads to an empty file being copied on.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			List<String> list = SignChannelDAO.getSignNotRegisterChannel();	
			if(list != null){
				log.info("sign_notregister_channel list size:" + list.size());
				for (int j = 0; j < list.size(); j++) {
					String sp_template = list.get(j);
					// Line breaks are removed and tabs become spaces, so one entry is one output
					// line.
					sp_template = sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
					writer.write(sp_template);
					writer.write("\n");
				}
			}
			// Closed before the copy so the file is complete when copyFile reads it.
			writer.close();
			File file = new File(s_file);
			File file_done = new File(s_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync sign_notregister_channel from db to file end");
		} catch (Exception e) {
			// Any failure before the copy skips it; the exception is only printed.
			e.printStackTrace();
		} finally {
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}

/*
 * Exports phone channel records from PhoneChannelDAO to a text file under the configured
 * sync_file_path, one record per line. Records go to phone_channel.tmp first; after the writer is
 * closed, the temp, final and done paths are passed to CopyFileUtil.copyFile.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.PhoneChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class PhoneChannelSync implements SyncInterface {

	private static Logger log = Logger.getLogger(PhoneChannelSync.class);
	
	/**
	 * The tmp, final and done paths share this directory, which sync creates if it is missing.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_phone_channel" + File.separator;
	private String s_file = file_path + "phone_channel";
	private String s_file_tmp = file_path + "phone_channel.tmp";
	private String s_file_done = file_path + "phone_channel.done";
	
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync phone_channel from db to file start");
			
			File file_tmp = new File(s_file_tmp);
		    if (!file_tmp.getParentFile().exists()) { 
		    	file_tmp.getParentFile().mkdirs(); 
			}
			writer =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			
			List<String> list = PhoneChannelDAO.getPhoneChannel();
			// A null list still leaves an empty temp file, which is then copied like a full one.
			if (list != null) {
				log.info("phone_channel list size:" + list.size());
				for (int j = 0; j < list.size(); j++) {
					String sp_template = list.get(j);
					// Line breaks are removed and tabs turned into spaces so each record occupies
					// exactly one line.
					sp_template = sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
					writer.write(sp_template);
					writer.write("\n");
				}
			}
			
			// Closing here flushes the buffered data before the file is copied; the finally block
			// only matters when an exception skips this line.
			writer.close();
			
			File file = new File(s_file); 
			File file_done = new File(s_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);  
			
			log.info("sync phone_channel from db to file end");
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

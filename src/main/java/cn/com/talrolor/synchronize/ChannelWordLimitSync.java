/*
 * Exports the lines returned by ChannelWordLimitDAO.getChannelList to a UTF-8 text file, one entry
 * per line. It writes to a ".tmp" file first, then passes the tmp, target and ".done" paths to
 * CopyFileUtil.copyFile. Any exception is printed and the run ends. The finally block closes the
 * writer again, and a second close on a BufferedWriter has no effect.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelWordLimitDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelWordLimitSync implements SyncInterface{
	private static Logger log = Logger.getLogger(ChannelWordLimitSync.class);

	/**
	 * The folder is the sync_file_path setting plus "channel_word", and the three paths below all
	 * share it, so the tmp, target and done files sit side by side.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"channel_word"+File.separator;
	private String channel_file = file_path + "word";
	private String channel_file_tmp = file_path + "word.tmp";
	private String channel_file_done = file_path + "word.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync channel_mdn_limit from db start");
			
			File file_tmp = new File(channel_file_tmp);
			// mkdirs creates every missing parent before the FileOutputStream opens the tmp file.
			// Without the folder, that open would throw FileNotFoundException.
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			
			List<String> list = ChannelWordLimitDAO.getChannelList();
			
			int total = 0;
			// A null or empty list still leaves an empty tmp file, which is handed to copyFile
			// like a full one.
			if(list!=null && list.size() > 0){		
				log.info("channel_mdn_limit list size:"+list.size());
				total+=list.size();
				for(int i=0;i<list.size();i++)
				{
					String param = (String) (list.get(i));
					StringBuilder sb = new StringBuilder();
					sb.append(param).append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
			}
			// Closing before the copy ensures every buffered byte is on disk when copyFile reads
			// the tmp file.
			writer.close();
			
			File file = new File(channel_file);			
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			
			log.info("sync channel_mdn_limit from db end, size:"+total);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}

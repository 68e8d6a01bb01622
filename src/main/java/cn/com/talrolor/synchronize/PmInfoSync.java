/*
 * Builds channel_batch_size.txt under the pm_path setting from the HTTP channel list followed by
 * the MMS HTTP channel list. Each row is written as an "id,batchsize" line. Output goes to a .tmp
 * file, and CopyFileUtil.copyFile then receives the tmp, target and done files. Exceptions are
 * printed and swallowed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PmInfoSync implements SyncInterface{
	private static Logger log = Logger.getLogger(PmInfoSync.class);
	private String file_path = SystemMessage.getString("pm_path")+File.separator;
	private String channel_file = file_path+ "channel_batch_size.txt";
	private String channel_file_tmp = file_path+ "channel_batch_size.txt.tmp";
	private String channel_file_done = file_path+ "channel_batch_size.txt.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;

		try {
			log.info("sync channel_connect from db start");
			File file_tmp = new File(channel_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			// The tmp file is truncated before any query runs, so a failure at that point leaves
			// it empty and skips the copy.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			List<Map<String, String>> list = ChannelInfoDAO.getHttpChannelList();
			List<Map<String, String>> list1 = ChannelInfoDAO.getMmsHttpChannelList();
			// The MMS rows are appended to the list the DAO returned, so they come after all HTTP
			// rows. Both results must be non-null at this point; a null one throws here, before
			// the null check below.
			list.addAll(list1);
			int total = 0;
			if (list != null && list.size() > 0) {
				log.info("channel_connect list size:"+list.size());
				total+=list.size();

				for (int i = 0; i < list.size(); i++) {
					Map<String, String> param = (Map<String, String>) list.get(i);
					StringBuilder sb= new StringBuilder();
					// A row with id 12 and batchsize 100 becomes the line "12,100". Missing values
					// appear as "null".
					sb.append(param.get("id")).append(",").append(param.get("batchsize"));
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
			}
			// Closing flushes everything to disk before the copy reads the tmp file.
			writer.close();
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync channel_connect from db end, size:" + total);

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

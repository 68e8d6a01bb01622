/*
 * Writes each string from ChannelCallMdnLimitDAO.getChannelList as one line of limit.tmp in the
 * channel_callmdn_limit sync directory. It then passes limit.tmp, limit and limit.done to
 * CopyFileUtil.copyFile. The temp file is created before the query, so a null or empty list still
 * produces an empty temp file, which is copied as usual.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelCallMdnLimitDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelCallMdnLimitSync implements SyncInterface{
	private static Logger logger = Logger.getLogger(ChannelCallMdnLimitSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_callmdn_limit" + File.separator;
	private String channel_file = file_path + "limit";
	private String channel_file_tmp = file_path + "limit.tmp";
	private String channel_file_done = file_path + "limit.done";
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			logger.info("sync channel_callmdn_limit from db start");
			File file_tmp = new File(channel_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			List<String> list = ChannelCallMdnLimitDAO.getChannelList();
			StringBuilder sb = null;
			int total = 0;
			if(list != null && list.size() > 0){	
				logger.info("channel_callmdn_limit list size:" + list.size());
				// total counts every returned string and is used only in the final log line.
				total += list.size();
				String param = null;
				for(int i=0; i<list.size();i++){
					param = list.get(i);
					sb = new StringBuilder();
					sb.append(param).append("\n");
					writer.write(sb.toString());
					// Flushes after every line, not once at the end.
					writer.flush();
				}
				writer.close();
			} 
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			logger.info("sync channel_callmdn_limit from db end, size:" + total);
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if(writer != null){
				try {
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}

/*
 * Exports the channel ids returned by ChannelInfoDAO.getPhoenPoolChannelList to a UTF-8 text file,
 * one "channlId=<id>" line per row. The lines go first into phone_pool.tmp, and the tmp, target
 * and done paths are then passed together to CopyFileUtil.copyFile. Any exception is only printed,
 * so sync() always returns normally.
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

public class PhonePoolChannelSync implements SyncInterface{
	private static Logger log = Logger.getLogger(PhonePoolChannelSync.class);
	/**
	 * The paths are resolved once per instance from the sync_file_path setting, so a changed
	 * setting takes effect only in a new instance.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"phone_pool_channel"+File.separator;
	private String phone_pool_channel_file = file_path+ "phone_pool";
	private String phone_pool_channel_file_tmp = file_path+ "phone_pool.tmp";
	private String phone_pool_channel_file_done = file_path+ "phone_pool.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync phone_pool_channel from db start");
			File file_tmp = new File(phone_pool_channel_file_tmp);
			// The parent directory is created here because FileOutputStream cannot create missing
			// directories.
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			// The tmp file is opened and truncated before the query, so an empty or null list
			// still produces an empty file that gets copied.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			List<Map<String, String>> list = ChannelInfoDAO.getPhoenPoolChannelList();
			int total = 0;
			if (list != null && list.size() > 0) {
				log.info("phone_pool_channel list size:"+list.size());
				total+=list.size();
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> param = (Map<String, String>) list.get(i);
					StringBuilder sb= new StringBuilder();
					// A row with id 7 becomes the line "channlId=7".
					sb.append("channlId=").append(param.get("id"));
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
			}
			// Closing before the copy puts all buffered lines on disk; the second close in finally
			// is then harmless.
			writer.close();
			File file = new File(phone_pool_channel_file);
			File file_done = new File(phone_pool_channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync phone_pool_channel from db end, size:" + total);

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

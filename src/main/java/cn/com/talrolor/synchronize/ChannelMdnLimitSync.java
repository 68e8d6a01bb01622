/*
 * Produces two limit files in the channel_mdn_limit sync directory. syncChannel writes the strings
 * from ChannelMdnLimitDAO.getChannelList to limit.tmp and copies it to limit and limit.done.
 * syncLimit writes getChannelLimitData to limit_channels.tmp and copies it to limit_channels and
 * limit_channels.done. Each method catches its own exceptions, so a failure in the first does not
 * stop the second.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelMdnLimitDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelMdnLimitSync implements SyncInterface {
	private static Logger logger = Logger.getLogger(ChannelMdnLimitSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_mdn_limit" + File.separator;
	private String channel_file = file_path + "limit";
	private String channel_file_tmp = file_path + "limit.tmp";
	private String channel_file_done = file_path + "limit.done";
	/**
	 * Second output set, used only by syncLimit; it shares the directory with the limit files.
	 */
	private String limit_file = file_path + "limit_channels";
	private String limit_file_tmp = file_path + "limit_channels.tmp";
	private String limit_file_done = file_path + "limit_channels.done";

	@Override
	public void sync() {
		// Runs in sequence; the two files are written independently, not as one unit.
		syncChannel();
		syncLimit();

	}

	private void syncChannel() {
		BufferedWriter writer = null;
		try {
			logger.info("sync channel_mdn_limit from db start");
			File file_tmp = new File(channel_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			List<String> list = ChannelMdnLimitDAO.getChannelList();
			StringBuilder sb = null;
			int total = 0;
			// With a null or empty list nothing is written, but the empty temp file is still
			// copied and total stays 0.
			if (list != null && list.size() > 0) {
				logger.info("channel_mdn_limit list size:"+list.size());
				total += list.size();
				String param = null;
				for (int i = 0; i < list.size(); i++) {
					param = list.get(i);
					sb = new StringBuilder();
					sb.append(param).append("\n");
					writer.write(sb.toString());
					// Flushes after each line rather than once at the end.
					writer.flush();
				}
				writer.close();
			}
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			logger.info("sync channel_mdn_limit from db end, size:"+total);
		} catch (Exception e) {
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
	
	private void syncLimit() {
		BufferedWriter writer = null;
		try {
			logger.info("开始短信通道发送时间限制和日发送量限制的数据同步");
			File file_tmp = new File(limit_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			// No null check here: a null list throws at size(), the catch prints it, and no copy
			// takes place.
			List<String> channelLimitData = ChannelMdnLimitDAO.getChannelLimitData();
			logger.info("通道发送时间和日发送量限制配置共:"+channelLimitData.size()+"条");
			for(String params:channelLimitData){
				writer.write(params);
				// newLine writes the platform line separator, while syncChannel always writes
				// "\n".
				writer.newLine();
			}
			writer.flush();
			// Closed before the copy so limit_channels.tmp is complete when it is handed over.
			writer.close();
			File file = new File(limit_file);
			File file_done = new File(limit_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			logger.info("短信通道发送时间限制和日发送量限制的数据同步完成,共计:"+channelLimitData.size()+"条");
		}catch (Exception e) {
			// Errors are printed to standard error and do not reach the logger.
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

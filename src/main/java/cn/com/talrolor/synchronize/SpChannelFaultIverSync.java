/*
 * Writes each string from SpChannelFaultIverDAO.getSpChannel as one line to
 * fault_over_channel/sp_channel.tmp under sync_file_path. CopyFileUtil.copyFile then publishes it
 * to sp_channel with sp_channel.done. When the query yields nothing, the tmp file stays empty and
 * the existing sp_channel is kept.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SpChannelFaultIverDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * file-server
 * 指定sp下的指定下发通道转移到另外的通道上
 *
 */
public class SpChannelFaultIverSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SpChannelFaultIverSync.class);
	private String file_path = SystemMessage.getString("sync_file_path")
			+ File.separator + "fault_over_channel" + File.separator;
	private String s_file = file_path + "sp_channel";
	private String s_file_tmp = file_path + "sp_channel.tmp";
	private String s_file_done = file_path + "sp_channel.done";

	@Override
	public void sync() {
		BufferedWriter writer=null;
		try {
			log.info("sync fault_over_channel from db to file start");
			File file_tmp = new File(s_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

			//同步数据
			List<String> list = SpChannelFaultIverDAO.getSpChannel();
			// A null list writes nothing, so the tmp file stays empty and is not copied.
			if(list != null) {
				log.info("fault_over_channel list size:" + list.size());
				for(int j=0;j< list.size();j++) {
					String sp_template = list.get(j);
					// Removes line breaks and turns tabs into spaces, so each entry stays on
					// exactly one line.
					sp_template=sp_template.replaceAll("\r\n", "")
							.replaceAll("\n", "").replaceAll("\r", "")
							.replaceAll("\t", " ");
					writer.write(sp_template);
					writer.write("\n");
				}
			}
			// Closed before the length check so that buffered bytes count toward
			// file_tmp.length().
			writer.close();

			File file = new File(s_file);
			File file_done = new File(s_file_done);
			//空文件不更新
			if(file_tmp!=null&&file_tmp.length()!=0) {
				CopyFileUtil.copyFile(file_tmp, file, file_done);
			}
			log.info("sync fault_over_channel from db to file end");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}

/*
 * Dumps the MMS CMPP channel list from ChannelInfoDAO.getMMSCMPPChannel to
 * mms_cmpp_channel/mmsCmppChannel.tmp, one JSON object per line. It then passes the tmp,
 * mmsCmppChannel and mmsCmppChannel.done paths to CopyFileUtil.copyFile. The tmp file is opened
 * before the query, so a null result still leaves an empty file, and that file is copied.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class MmsCMPPChannelIdSync implements SyncInterface{

	private static Logger log = Logger.getLogger(MmsCMPPChannelIdSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_cmpp_channel" + File.separator;
	private String channel_file = file_path + "mmsCmppChannel";
	private String channel_file_tmp = file_path + "mmsCmppChannel.tmp";
	private String channel_file_done = file_path + "mmsCmppChannel.done";
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync MmsCMPPChannelIdSync from db start");
			File file_tmp = new File(channel_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			// Opening the stream truncates any earlier tmp file before the DAO is queried.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			List<JSONObject> list = ChannelInfoDAO.getMMSCMPPChannel();
			int total = 0;
			if (list != null){
				log.info("mms_channel_connect list size:" + list.size());
				total += list.size();
				for (int i = 0; i < list.size(); i++) {
					JSONObject param =  list.get(i) ;
					StringBuilder sb = new StringBuilder();
					// JSONObject.toString gives compact JSON text, so each channel lands on its
					// own line, e.g. {"id":"1"} followed by a newline.
					sb.append(param.toString());
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
				// Skipped when list is null; the writer then stays open through the copy and is
				// closed in finally.
				writer.close();
			}
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync MmsCMPPChannelIdSync from db end, size:"+total);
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

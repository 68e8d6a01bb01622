/*
 * Writes MMS HTTP channel parameters from ChannelInfoDAO.getMmsHttpChannelList to
 * http_channel/mms_channel_parameter.tmp, one line per channel. It then passes the tmp,
 * mms_channel_parameter and .done paths to CopyFileUtil.copyFile. The tmp file is created before
 * the query, so a null or empty list still produces an empty file, and that file is copied.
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

public class MmsHttpChannelSync implements SyncInterface{

	private static Logger log = Logger.getLogger(MmsHttpChannelSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "http_channel" + File.separator;
	private String channel_file = file_path + "mms_channel_parameter";
	private String channel_file_tmp = file_path + "mms_channel_parameter.tmp";
	private String channel_file_done = file_path + "mms_channel_parameter.done";
	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync mms_channel_connect from db start");
			File file_tmp = new File(channel_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			List<Map<String, String>> list = ChannelInfoDAO.getMmsHttpChannelList();
			int total = 0;
			if (list != null && list.size() > 0){
				log.info("mms_channel_connect list size:" + list.size());
				total += list.size();
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> param =  list.get(i) ;
					StringBuilder sb = new StringBuilder();
					String http_response = param.get("http_response");
					if (http_response == null) {
						// A null response becomes an empty third field, e.g. "7;key;".
						http_response = "";
					} else {
						// Line breaks become form feeds so that each channel stays on one line.
						// The "\r\n" pair is replaced first; otherwise the "\n" pass would leave a
						// stray "\r". For example, "a\r\nb\nc" becomes "a\fb\fc".
						http_response = http_response.replaceAll("\r\n","\f").replaceAll("\n", "\f");
					}
					// The format is id;access_key;http_response, and the values are written as
					// they are, with no escaping of ';'.
					sb.append(param.get("id")).append(";")
					.append(param.get("access_key")).append(";")
					.append(http_response);
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
				// Skipped for a null or empty list; the writer then stays open through the copy
				// and is closed in finally.
				writer.close();
			}
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync mms_channel_connect from db end, size:"+total);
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

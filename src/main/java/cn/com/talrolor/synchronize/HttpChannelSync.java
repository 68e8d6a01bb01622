/*
 * Exports HTTP channel rows from ChannelInfoDAO to a text file. sync writes each row as one
 * "id;access_key;http_response" line into a .tmp file under the configured sync directory. It then
 * passes the tmp, target and .done files to CopyFileUtil.copyFile. Exceptions are printed, and the
 * writer is closed in finally.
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

public class HttpChannelSync implements SyncInterface {

	private static Logger log = Logger.getLogger(HttpChannelSync.class);

	/**
	 * The paths are built once per instance from the sync_file_path setting, and all three files
	 * share this directory.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "http_channel"
			+ File.separator;

	private String channel_file = file_path + "channel_parameter";
	private String channel_file_tmp = file_path + "channel_parameter.tmp";
	private String channel_file_done = file_path + "channel_parameter.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync channel_connect from db start");

			File file_tmp = new File(channel_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			// Opening the stream truncates any earlier tmp file, so an empty result still leaves
			// an empty file for the copy.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

			List<Map<String, String>> list = ChannelInfoDAO.getHttpChannelList();

			int total = 0;
			if (list != null && list.size() > 0) {
				log.info("channel_connect list size:" + list.size());
				total += list.size();

				for (int i = 0; i < list.size(); i++) {
					Map<String, String> param = list.get(i);
					StringBuilder sb = new StringBuilder();
					String http_response = param.get("http_response");
					if (http_response == null) {
						http_response = "";
					} else {
						// Line breaks inside the response become form feeds, so each record stays
						// on one line. \r\n is replaced first so it turns into a single \f rather
						// than "\r\f".
						http_response = http_response.replaceAll("\r\n", "\f").replaceAll("\n", "\f");
					}
					// A null id or access_key is appended as the text "null".
					sb.append(param.get("id")).append(";").append(param.get("access_key")).append(";")
							.append(http_response);

					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
				// Closing here completes the data before the copy; the second close in finally has
				// no effect on a writer that is already closed.
				writer.close();
			}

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
					log.error("close channel_parameter.tmp writer failed", e);
				}
			}
		}
	}
}

/*
 * Writes one line per channel connection from ChannelInfoDAO.getChannelList into
 * channel_connect.tmp, keeping only rows meant for this server. Each line joins 27 fields with
 * "%#%" in a fixed order. It then passes channel_connect.tmp, channel_connect and
 * channel_connect.done to CopyFileUtil.copyFile. The temp file is opened before the query, so a
 * null or empty list yields an empty file that is still copied.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.util.ChannelConnectionParameter;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChannelInfoSync implements SyncInterface {
	private static Logger logger = Logger.getLogger(ChannelInfoSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel" + File.separator;
	private String channel_file = file_path + "channel_connect";
	private String channel_file_tmp = file_path + "channel_connect.tmp";
	private String channel_file_done = file_path + "channel_connect.done";
	/**
	 * Read once when the object is built; it drives the per-row server filter below.
	 */
	private String local_server_id = SystemMessage.getString("local_server_id");

	@Override
	public void sync() { 
		BufferedWriter writer = null;
		try {
			logger.info("sync channel_connect from db start");
			File file_tmp = new File(channel_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			List<ChannelConnectionParameter> list = ChannelInfoDAO.getChannelList(); 
			StringBuilder sb = null;
			int total = 0;
			if (list != null && list.size() > 0) {
				logger.info("channel_connect list size:" + list.size());
				// Counts every row from the DAO, including rows the server filter drops, so the
				// logged size can exceed the lines written.
				total += list.size();
				ChannelConnectionParameter param = null;
				for (int i = 0; i < list.size(); i++) {
					param = list.get(i);
					String serverId = param.getServerId();
					// A row is kept when local_server_id is the empty string, when serverId is
					// blank, or when one of serverId's comma-separated ids is local_server_id, so
					// local_server_id "2" matches serverId "1,2" but not "12". When
					// local_server_id is null, only rows with a blank serverId are kept.
					if ("".equals(local_server_id) || StringUtils.isBlank(serverId) || 
							(local_server_id!=null&&serverId!=null&&(Arrays.asList(serverId.split(",")).contains(local_server_id)||serverId.equals(local_server_id)))) {
						sb = new StringBuilder();
						// Field order is the line format: a reader splitting on "%#%" finds the
						// channel id at position 0 and gsm7Code at position 26, and inserting a
						// field shifts every later position.
						sb.append(param.getChannelId()).append("%#%");
						sb.append(param.getIp()).append("%#%");
						sb.append(param.getPort()).append("%#%");
						sb.append(param.getLogin()).append("%#%");
						sb.append(param.getPassword()).append("%#%");
						sb.append(param.getAccessNumber()).append("%#%");
						// These eight fields print as empty strings when null; the other getters
						// are appended as-is, so a null among them would print as "null".
						sb.append(param.getServiceType()==null?"":param.getServiceType()).append("%#%");
						sb.append(param.getCorpId()==null?"":param.getCorpId()).append("%#%");
						sb.append(param.getFeeType()==null?"":param.getFeeType()).append("%#%");
						sb.append(param.getFee()==null?"":param.getFee()).append("%#%");
						sb.append(param.getSendSpeed()==null?"":param.getSendSpeed()).append("%#%");
						sb.append(param.getSign()==null?"":param.getSign()).append("%#%");
						sb.append(param.getSocketNum()==null?"":param.getSocketNum()).append("%#%");
						sb.append(param.getVersion()==null?"":param.getVersion()).append("%#%");
						sb.append(param.getProtocol()).append("%#%");
						sb.append(param.getServerPort()).append("%#%");
						sb.append(param.getSignflag()).append("%#%");
						sb.append(param.getIs_only_expand()).append("%#%");
						sb.append(param.getFeeUserType()).append("%#%");
						sb.append(param.getFeeTerminalId()).append("%#%");
						sb.append(param.getOverspeed_resend()).append("%#%");
						sb.append(param.getConn_speed()).append("%#%");
						sb.append(param.getSrc_note_id()).append("%#%");
						sb.append(param.getWindowSizeFlag()).append("%#%");
						sb.append(param.getWindowSize()).append("%#%");
						sb.append(param.getInter_mdn_0()).append("%#%");
						// The last field has no trailing separator; "\n" ends the record.
						sb.append(param.getGsm7Code());
						sb.append("\n");
						writer.write(sb.toString());
						writer.flush();
					}
				}
			}
			// Closes before copyFile so the temp file holds every line; the close in finally then
			// has no effect.
			writer.close();
			File file = new File(channel_file);
			File file_done = new File(channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			logger.info("sync channel_connect from db end, size:" + total); 
		} catch (Exception e) {
			// Failures, including any from copyFile, are printed to standard error and do not
			// reach the logger.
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

/*
 * Exports the channel-mapping rows from ChannelCallMdnLimitDAO, writing each row as one JSON line
 * to a temporary file under sync_file_path/sp_direct_channel. It then hands the temporary file,
 * the final mapping file and a mapping.done file to CopyFileUtil.copyFile, so readers take the
 * finished file and not a partly written one.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelCallMdnLimitDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class SpDirectChannelMappingSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SpDirectChannelMappingSync.class);

	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_direct_channel" + File.separator;
	private String sp_direct_channel_file = file_path + "mapping";
	private String sp_direct_channel_file_tmp = file_path + "mapping.tmp";
	private String sp_direct_channel_file_done = file_path + "mapping.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync sp_direct_channel_mapping from db start");

			File file_tmp = new File(sp_direct_channel_file_tmp);
			if (!file_tmp.getParentFile().exists())
				file_tmp.getParentFile().mkdirs();
			// Opening the stream creates or truncates mapping.tmp, so the tmp file exists even
			// when the query returns nothing.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			List<JSONObject> list = ChannelCallMdnLimitDAO.getChannelMapping();

			int total = 0;
			// With a null or empty list, the empty tmp file is still copied, which leaves the
			// mapping file empty.
			if (null != list && list.size() > 0) {
				log.info("sp_direct_channel_mapping list size:" + list.size());
				total += list.size();
				JSONObject param;
				for (int i = 0; i < list.size(); i++) {
					param = list.get(i);
					writer.write(param.toJSONString());
					writer.newLine();
					// Each line is flushed as soon as it is written.
					writer.flush();
				}
				// The writer is closed here so the data is complete before the copy; the close in
				// finally runs a second time on the closed writer.
				writer.close();
			}
			File file = new File(sp_direct_channel_file);
			File file_done = new File(sp_direct_channel_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);

			log.info("sync sp_direct_channel_mapping from db end, size:" + total);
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

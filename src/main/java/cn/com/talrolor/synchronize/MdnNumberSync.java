/*
 * Writes every non-blank MDN region string from MdnNumberDao into mdn_region/mdnRegionDy.tmp as
 * UTF-8. It then passes the tmp, mdnRegionDy and mdnRegionDy.done paths to CopyFileUtil.copyFile.
 * When the DAO returns an empty list, nothing is written or copied and the existing files are left
 * untouched.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MdnNumberDao;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MdnNumberSync implements SyncInterface{

	private static Logger log = Logger.getLogger(MdnNumberSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mdn_region" + File.separator;
	/**
	 * These are bare file names; each is joined to file_path with "/" where it is used.
	 */
	private String channel_template = "mdnRegionDy";
	private String channel_template_tmp = channel_template + ".tmp";
	private String channel_template_done = channel_template + ".done";
	@Override
	public void sync() {
		try {
			log.info("sync MdnNumberSync from db start");
			List<String> list = MdnNumberDao.getMdnNumberAll();
			// A null list would throw here and be caught below, so neither a null nor an empty
			// list leads to a write.
			if (list.size() > 0) {
				BufferedWriter writer = null;

					String channel_file_tmp = file_path + "/" + channel_template_tmp;
					File file_tmp = new File(channel_file_tmp);
					if(!file_tmp.getParentFile().exists()){
						file_tmp.getParentFile().mkdirs();
					}
					try {
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

					for (String mdnRegion : list) {
						if (!StringUtils.isBlank(mdnRegion)) {
							// Strings are written with no separator, so each must carry its own
							// line ending.
							writer.write(mdnRegion);
						}
					}

					writer.flush();
					} finally {
						if (writer != null) {
							writer.close();
						}
					}
				String channel_file = file_path + "/" + channel_template;
				String channel_file_done = file_path + "/" + channel_template_done;
				File file = new File(channel_file);
				File file_done = new File(channel_file_done);
				// The copy runs only after the finally block has closed the writer, so the tmp
				// file is complete.
				CopyFileUtil.copyFile(file_tmp, file, file_done);
				log.info("sync MdnNumber from db end, list.size:"+list.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e.getMessage());
		}
	}

	
}

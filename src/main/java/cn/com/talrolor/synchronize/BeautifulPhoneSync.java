/*
 * Exports the beautiful phone list from the database to sync_file_path/beautiful/beautiful_phone,
 * one number per line. It writes a .tmp file, closes it, and passes the tmp, live and .done paths
 * to CopyFileUtil.copyFile. Failures are printed and logged at info level, not rethrown.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.BeautifulPhoneDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class BeautifulPhoneSync implements SyncInterface {

	private static Logger log = Logger.getLogger(BeautifulPhoneSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "beautiful" + File.separator;
	private String white_object = file_path + "beautiful_phone";
	private String white_object_tmp = file_path + "beautiful_phone.tmp";
	private String white_object_done = file_path + "beautiful_phone.done";

	@Override
	public void sync() {
		log.info("sync beautiful_phone from db to file start");

		File tmdFile = new File(white_object_tmp);
		if (!tmdFile.getParentFile().exists()) {
			tmdFile.getParentFile().mkdirs();
		}

		try {
			BufferedWriter writer = null;

			int total = 0;
			List<String> list = BeautifulPhoneDAO.getAllBeautifulPhone();
			// A null list throws here. With no rows, the temp file is rewritten empty, so the
			// live file is emptied too.
			writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(tmdFile), "utf-8"));
			if (list.size() > 0) {
				log.info("beautiful phone size:" + list.size());
				// total only feeds the end log. It equals list.size(), because the list is read
				// once.
				total = total + list.size();
				for (int i = 0; i < list.size(); i++) {
					String beautifulPhone = list.get(i);
					StringBuilder sb = new StringBuilder();
					sb.append(beautifulPhone);
					sb.append("\n");
					writer.write(sb.toString());
					// Flushing after every number pushes each line to the file as it is written
					// rather than at close.
					writer.flush();
				}
			}
			// Closing before the copy makes sure the temp file holds every line.
			writer.close();

			File file = new File(white_object);
			File fileDone = new File(white_object_done);

			// FileOutputStream created the temp file above, so this check passes whenever
			// execution reaches it.
			if (tmdFile.exists()) {
				CopyFileUtil.copyFile(tmdFile, file, fileDone);
			}
			log.info("sync beautiful phone from db to file end,sp size:" + total);

		} catch (Exception e) {
			e.printStackTrace();
			log.info("error:"+e);
		}

	}

}

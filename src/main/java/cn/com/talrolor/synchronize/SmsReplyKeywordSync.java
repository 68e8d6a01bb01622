/*
 * Dumps every reply keyword returned by SmsReplyKeywordDao into a UTF-8 text file, one keyword per
 * line, under a reply_keyword folder below the configured sync path. sync writes a .tmp file first
 * and, only when that file is non-empty, passes the tmp, target and .done files to
 * CopyFileUtil.copyFile. Exceptions are printed and logged, never thrown. The nested
 * WorkFileFilter accepts plain files whose name contains ".tmp".
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SmsReplyKeywordDao;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class SmsReplyKeywordSync implements SyncInterface{

	private static Logger log = Logger.getLogger(SmsReplyKeywordSync.class);

	/**
	 * The path ends with a separator, so the three file names below are appended to it directly.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "reply_keyword" + File.separator;

	private String reply_keyword_object = file_path + "reply_keyword_object";
	private String reply_keyword_object_tmp = file_path + "reply_keyword_object.tmp";
	private String reply_keyword_object_done = file_path + "reply_keyword_object.done";


	@Override
	public void sync() {
		try {
			log.info("sync reply_keyword_object from db to file start");

			File file_tmp = new File(reply_keyword_object_tmp);
			// Creates the folder on a first run so that opening the tmp file for writing does not
			// fail.
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}

			// 获得表中所有的关键字
			int total = 0;
			List<String> list = SmsReplyKeywordDao.getAllReplyKeywordList();
			if (list != null && list.size() > 0){
				log.info("reply_keyword_object size:" + list.size());

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file_tmp), "utf-8"));

				// total stays 0 when the list is null or empty, which is the count logged at the
				// end.
				total += list.size();
				for (int i = 0; i < list.size(); i++) {
					String whiteObject = list.get(i);
					StringBuilder sb = new StringBuilder();
					sb.append(whiteObject);
					sb.append("\n");
					// Each keyword gets its own "\n", so three keywords give a three-line file.
					writer.write(sb.toString());
					writer.flush();
				}

				writer.close();

			}
			File file = new File(reply_keyword_object);
			File file_done = new File(reply_keyword_object_done);
			// With an empty list the tmp is not rewritten, so a non-empty tmp left by an earlier
			// run is still copied; a missing or empty tmp file is skipped.
			if(file_tmp!=null&&file_tmp.length()!=0)
			{
				CopyFileUtil.copyFile(file_tmp, file, file_done);
			}

			log.info("sync reply_keyword_object from db to file end,sp size:" + total);

		} catch (Exception e) {
			e.printStackTrace();
			log.info("error:"+e);
		}
	}


	class WorkFileFilter implements FileFilter {

		@Override
		public boolean accept(File path) {
			if (path.isDirectory())
				return false;

			String filename = path.getName();
			if (filename == null)
				return false;

			// The match is anywhere in the name, so "a.tmp.bak" is accepted as well as "a.tmp".
			if (filename.contains(".tmp")) {
				return true;
			} else {
				return false;
			}

		}
	}
	public static void main(String[] args ){}

}

/*
 * Exports the country list from `PhoneChannelDAO` to a text file with one entry per line in UTF-8.
 * The file is written under `sync_file_path`/CountryCode as country.tmp. The temp file, the
 * country file and the country.done file are then passed to `CopyFileUtil`. The paths are built
 * from configuration when each instance is created.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.PhoneChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class CountryCodeSync implements SyncInterface {
	
	private static Logger log = Logger.getLogger(CountryCodeSync.class);
	
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "CountryCode" + File.separator;
	private String s_file = (file_path + "country");
	private String s_file_tmp = (file_path + "country.tmp");
	private String s_file_done = (file_path + "country.done");

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try {
			log.info("sync country from db to file start");
			File file_tmp = new File(s_file_tmp);
			// Creates the directory on the first run, so that opening the stream does not fail.
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			List<String> list = PhoneChannelDAO.getCountry();
			// A null list means no file is written and no copy is made. An empty list still
			// produces an empty temp file and still copies it.
			if (list != null) {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
				log.info("country list size:" + list.size());
				for (String country : list) {
					writer.write(country);
					writer.write("\n");
				}
				// Closing flushes the buffered lines to disk before `CopyFileUtil` reads the temp
				// file.
				writer.close();
				File file = new File(s_file);
				File file_done = new File(s_file_done);
				
				CopyFileUtil.copyFile(file_tmp, file, file_done);
				log.info("sync country from db to file end");
			}
		} catch (Exception e) {
			// Any failure is logged together with the exception.
			log.error("country sync error", e);
 		} finally {
			// Releases the stream when an exception interrupted the writing loop.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				log.error("country file close error");
			}
		}
	}
	
}

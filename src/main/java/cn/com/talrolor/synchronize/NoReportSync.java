/*
 * Exports all records without a status report from NoReportDao.getNoReportList to a timestamped
 * text file under arrive_fail_path, one record per line. Errors are printed and logged at info
 * level.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.NoReportDao;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 未收到状态报告导出文件
 */
public class NoReportSync implements SyncInterface {
	private static Logger log = Logger.getLogger(NoReportSync.class);
	private String path = SystemMessage.getString("arrive_fail_path");
	public FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void sync() {
		log.info("sync NoReportSync from db start");
		BufferedWriter writer = null;
		try {
			new NoReportDao();
			List<String> list = NoReportDao.getNoReportList();
			File file_tmp = new File(path);
			if (!file_tmp.exists()) {
				file_tmp.mkdirs();
			}
			// With an empty list no file is created, though the directory above it still is.
			String file = path + "/arrive_fail_noreport_" + fast.format(new Date()) + ".txt";
			for (String sms : list) {
				// 只在第一条记录时打开文件, 后续记录追加到同一个writer
				if (writer == null) {
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
				}
				writer.write(sms);
				writer.write("\n");
			}
			// Closing here flushes the data. The close in finally then has no effect; it only
			// matters when an exception interrupts writing.
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					log.info(e.getMessage());
				}
			}
		}
	}

}

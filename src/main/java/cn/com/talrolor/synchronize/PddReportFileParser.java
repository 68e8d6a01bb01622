package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 处理pdd回执文件: reads every receipt file in pdd_report_path, one JSON report per line, stores
 * each report through MongoDBManager.sendReport, then moves the file into the done folder below.
 */
public class PddReportFileParser {
	private static Logger log = Logger.getLogger(PddReportFileParser.class);

	private String file_path = SystemMessage.getString("pdd_report_path");

	public void processFiles() {
		if (StringUtils.isBlank(file_path)) {
			log.error("pdd_report_path is not configured");
			return;
		}
		File dir = new File(file_path);
		File doneDir = new File(dir, "done");
		if (!doneDir.exists()) {
			doneDir.mkdirs();
		}
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			log.info("no pdd report file in " + dir.getPath());
			return;
		}
		for (File file : files) {
			// A file that fails to read stays in place, so the next run picks it up again.
			int count = 0;
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isBlank(line)) {
						continue;
					}
					try {
						MongoDBManager.getInstance().sendReport(JSONObject.parseObject(line.trim()));
						count++;
					} catch (Exception e) {
						// One bad line is logged and skipped; the rest of the file goes on.
						log.error("pdd report line error, file:" + file.getName() + ", line:" + line, e);
					}
				}
			} catch (Exception e) {
				log.error("read pdd report file error:" + file.getPath(), e);
				continue;
			}
			File done = new File(doneDir, file.getName());
			if (done.exists()) {
				done.delete();
			}
			if (file.renameTo(done)) {
				log.info("pdd report file:" + file.getName() + " reports:" + count + ", moved to " + done.getPath());
			} else {
				log.error("move pdd report file error:" + file.getPath());
			}
		}
	}

}

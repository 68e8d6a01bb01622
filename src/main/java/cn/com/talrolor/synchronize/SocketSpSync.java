package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SocketSpDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 同步socket SP信息数据
 * 
 * 
 */
public class SocketSpSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SocketSpSync.class);
	private String file_path = SystemMessage.getString("sync_file_path")
			+ File.separator + "user" + File.separator;
	private String sp_file = file_path + "user_file";
	private String sp_file_tmp = file_path + "user_file.tmp";
	private String sp_file_done = file_path + "user_file.done";

	@Override
	public void sync() {
		BufferedWriter writer=null;
		try {
			log.info("sync socket sp from db start");
			File file_tmp = new File(sp_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			
			List<Map<String, String>> list = SocketSpDAO.getSocketSp();
			int total = 0;
			// With a null or empty list, the tmp file is still created empty, because
			// FileOutputStream truncates it, and it is still copied over user_file.
			if (list != null && list.size() > 0) { // 每行格式为 key=value，以tab分隔
				log.info("socket sp list size:" + list.size());
				total += list.size();
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> spInfo = list.get(i);
					Iterator<String> it = spInfo.keySet().iterator();
					StringBuilder sb = new StringBuilder();
					int index = 0;
					while (it.hasNext()) {
						String key = it.next();
						String value = spInfo.get(key);
						if (index > 0) {
							sb.append("\t");
						}
						if (value != null) {
							// Line breaks are removed and tabs become spaces so a value cannot
							// split a line or a field. A null value is written as an empty string
							// after "=".
							value = value.replaceAll("\r\n", "")
									.replaceAll("\n", "").replaceAll("\r", "")
									.replaceAll("\t", " ");
						}
						sb.append(key).append("=")
								.append(value == null ? "" : value);
						index++;
					}
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}
				// Closed here so the copy below reads a complete file. The second close in finally
				// has no further effect on an already closed writer.
				writer.close();
			}

			File file = new File(sp_file);
			File file_done = new File(sp_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync socket sp from db end, size:" + total);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Copies every IP type string from IpTypeDAO into a UTF-8 file. It writes ip_file.tmp first, then
 * hands the tmp, ip_file and ip_file.done paths to CopyFileUtil.copyFile; any exception is logged
 * and ends the run without being rethrown.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.IpTypeDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class IpTypeSync implements SyncInterface {

	private static Logger log = Logger.getLogger(IpTypeSync.class);

	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "ipType" + File.separator;
	private String sp_file = file_path + "ip_file";
	private String sp_file_tmp = file_path + "ip_file.tmp";
	private String sp_file_done = file_path + "ip_file.done";
	
	@Override
	public void sync() {
		try {
			log.info("sync iptype from db to file start");
			new IpTypeDAO();
			// getIpTypeAll is static, and its strings are written back to back with no separator,
			// so each string must already carry any line break it needs.
			List<String> list = IpTypeDAO.getIpTypeAll();
			File file_tmp = new File(sp_file_tmp);
			// Creates the ipType directory on the first run so that FileOutputStream does not fail
			// on a missing parent.
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			try {
				for(String st : list) {
					writer.write(st);
				}
				writer.flush();
			} finally {
				// Closing in finally releases the file even when a write fails; the exception then
				// skips the copy step.
				writer.close();
			}
			File file = new File(sp_file);
			File file_done = new File(sp_file_done);
			if(file_tmp.exists()){
				CopyFileUtil.copyFile(file_tmp, file, file_done);
			}
		} catch (Exception e) {
			log.error("sync iptype from db to file failed", e);
		}
	}

}

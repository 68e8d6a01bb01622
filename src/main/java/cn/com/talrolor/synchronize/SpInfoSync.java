/*
 * Dumps every API SP record from SpInfoCommonDAO into sp_file.tmp, one record per line as
 * tab-separated key=value pairs. It then copies the file into sp_file with a sp_file.done marker
 * through CopyFileUtil. The output directory comes from sync_file_path and is created if it is
 * missing.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SpInfoCommonDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpInfoSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SpInfoSync.class);
	
	private String file_path=SystemMessage.getString("sync_file_path") + File.separator + "sp" + File.separator;
	private String sp_file = file_path + "sp_file";
	private String sp_file_tmp = file_path + "sp_file.tmp";
	private String sp_file_done = file_path + "sp_file.done";
	
	public void sync(){
		try{
			log.info("sync spInfo from db to file start");
			File file_tmp = new File(sp_file_tmp);
			if(!file_tmp.getParentFile().exists())
				file_tmp.getParentFile().mkdirs();
			int total = 0;
			List<Map<String,String>> list = SpInfoCommonDAO.getAllApiSpInfos();
			// With no records, nothing is written; the copy below still runs if a sp_file.tmp
			// remains from an earlier run.
			if(null != list && list.size() > 0) {
				log.info("sp list size:"+list.size());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
				try {
				// total counts records for the final log line only.
				total =total+ list.size();
				for(int i=0;i<list.size();i++) {
					Map<String,String> spInfo = list.get(i);
					Iterator<String> it = spInfo.keySet().iterator();
					StringBuilder sb = new StringBuilder();
					int index=0;
					while(it.hasNext()) {
						String key = it.next();
						String value = spInfo.get(key);
						// A tab goes before every pair except the first, so fields are
						// tab-delimited.
						if(index>0)
							sb.append("\t");
						if(null!=value) 
							value = value.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
						// A null value is written as an empty string after the equals sign.
						sb.append(key).append("=").append((value==null) ?"":value);
						index++;
					}
					sb.append("\n");
					writer.write(sb.toString());
					writer.flush();
				}

				} finally {
					writer.close();
				}
			}
			File file = new File(sp_file);
			File file_done = new File(sp_file_done);
			// The copy is guarded by existence because the tmp file is only created when there are
			// records.
			if(file_tmp.exists())
				CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync spInfo from db to file end,sp size:"+total);
		}catch(Exception e){
			e.printStackTrace();
			log.info("error:"+e);
		}
	}
	
	/**
	 * Accepts only regular files whose names contain ".tmp" anywhere; directories are always
	 * rejected.
	 */
	class WorkFileFilter implements FileFilter{
		public boolean accept(File path) {
			if(path.isDirectory())
				return false;
			String filename = path.getName();
			if(null != filename && filename.contains(".tmp"))
				return true;
			return false;
		}
	}
	public static void main(String[] args) {
	}

}

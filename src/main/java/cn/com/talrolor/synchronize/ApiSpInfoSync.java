/*
 * Dumps the SP records from SpInfoCommonDAO.getSpMap into a text file. Each map becomes one line
 * of tab-separated key=value fields, written to a .tmp file. The tmp, final and .done files then
 * go to CopyFileUtil.copyFile, but only when the tmp file exists. The nested WorkFileFilter
 * accepts regular files whose name contains ".tmp". main configures DbUtil and runs one sync
 * directly.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SpInfoCommonDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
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

public class ApiSpInfoSync implements SyncInterface{
	
	private static Logger log = Logger.getLogger(ApiSpInfoSync.class); 
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"apisp"+File.separator;
	
	private String sp_file = file_path+"sp_file";
	private String sp_file_tmp = file_path+"sp_file.tmp";
	private String sp_file_done = file_path+"sp_file.done";
	
	@Override
	public void sync() {
		try{
			log.info("sync spInfo from db to file start");
			
			File file_tmp = new File(sp_file_tmp);
			if(!file_tmp.getParentFile().exists()){
				file_tmp.getParentFile().mkdirs();
			}
			// Counts the records written, for the closing log line; it stays 0 when nothing is
			// returned.
			int total = 0;
			
			List<Map<String,String>> list = SpInfoCommonDAO.getSpMap();
			// On a null or empty list no tmp file is written here, so the copy below depends only
			// on whether a tmp file already exists.
			if(list!=null && list.size()>0){
				log.info("sp list size:"+list.size());
				StringBuilder sb = null;
				
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file_tmp), "utf-8"));
				try{
				total += list.size();
				for(int i=0;i<list.size();i++){
					Map<String,String> spInfo = list.get(i);
					Iterator<String> it = spInfo.keySet().iterator();
					sb = new StringBuilder();
					
					int index = 0;
					while(it.hasNext()){
						String key = it.next();
						String value = spInfo.get(key);
						// Puts a tab between fields but not before the first one.
						if(index>0){
							sb.append("\t");
						}
						
						if(value!=null){
							// Removes line breaks and turns tabs into spaces so a value cannot
							// split a line or a field; "a\tb\r\nc" becomes "a bc".
							value = value.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
						}
						// A null value is written as an empty field, for example "name=".
						sb.append(key).append("=").append(value==null?"":value);
						
						index++;
					}
					sb.append("\n");
					
					writer.write(sb.toString());
					// Flushes after each record, so records already written reach the tmp file
					// even if a later one fails.
					writer.flush();
				}
				
				}finally{
					writer.close();
				}
			}
			
			File file = new File(sp_file);
			File file_done = new File(sp_file_done);
			
			//只有临时文件存在时才替换正式文件
			if(file_tmp.exists()){
				CopyFileUtil.copyFile(file_tmp, file, file_done);
			}
			
			log.info("sync spInfo from db to file end,sp size:"+total);
		}catch(Exception e){
			
			e.printStackTrace();
			log.info("error:"+e);
		}
		
	}
	
	/**
	 * 文件过滤
	 * 
	 * 
	 */
	class WorkFileFilter implements FileFilter {

		@Override
		public boolean accept(File path) {
			// Directories are rejected even when their name contains ".tmp".
			if (path.isDirectory()) {
				return false;
			}
			String filename = path.getName();
			if (filename != null) {
				if (filename.contains(".tmp")) {
					return true;
				}
			}
			return false;
		}
	}
	
	public static void main(String[] args){
		DbUtil.configure();
		ApiSpInfoSync apiSpInfoSync = new ApiSpInfoSync();
		apiSpInfoSync.sync();
	}
}

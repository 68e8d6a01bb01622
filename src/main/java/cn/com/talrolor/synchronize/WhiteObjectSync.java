/*
 * Exports every white-object string from WhiteObjectDAO as one UTF-8 line each into
 * sync_file_path/white. Lines go to white_object.tmp first. Only after the writer closes is that
 * file handed, with the final and .done paths, to CopyFileUtil.copyFile. Any exception is logged
 * and ends the run at that point.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.WhiteObjectDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class WhiteObjectSync implements SyncInterface {
	private static Logger log = Logger.getLogger(WhiteObjectSync.class);
	
	/**
	 * Built per instance from sync_file_path; the temp, final and .done files share this one
	 * directory.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"white"+File.separator;
	
	private String white_object = file_path+"white_object";

	private String white_object_tmp = file_path+"white_object.tmp";
	
	private String white_object_done = file_path+"white_object.done";
	
	@Override
	public void sync() {
		try{
			log.info("sync white_object from db to file start");
			File file_tmp = new File(white_object_tmp);
			// Creates the directory on the first run so that FileOutputStream can open the temp
			// file.
			if(!file_tmp.getParentFile().exists()) {file_tmp.getParentFile().mkdirs();}
			int total = 0;
			List<String> list = WhiteObjectDAO.getAllWhiteObjectInfo();
			// Opened even when the list is null or empty, so such a result still produces an empty
			// temp file, and that file is copied.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			if(null != list && list.size()>0) {
				log.info("white_object size:"+list.size());
				total += list.size();
				for(int i=0;i<list.size();i++){
					String whiteObject = list.get(i);
					StringBuilder sb = new StringBuilder();
					sb.append(whiteObject);
					sb.append("\n");
					writer.write(sb.toString());
					// Flushing after every line pushes each record to the file immediately instead
					// of letting it wait in the buffer.
					writer.flush();
				}
			}
			
			writer.close();
			File file = new File(white_object);
			File file_done = new File(white_object_done);
			if(file_tmp.exists()) {CopyFileUtil.copyFile(file_tmp, file, file_done);}
			
			log.info("sync white_object from db to file end,sp size:"+total);
		}catch(Exception e){
			log.error("sync white_object from db to file failed", e);
		}
	}
	
	/**
	 * Accepts plain files whose name contains ".tmp" anywhere and rejects every directory.
	 */
	class WorkFileFilter implements FileFilter{  
		  
	    @Override  
	    public boolean accept(File path) {  
	        if(path.isDirectory()){//子目录不管    
	            return false;  
	        }else{  
	            String filename = path.getName();  
	            if(filename != null && filename.contains(".tmp")){  
	                return true;  
	            }else{  
	                return false;  
	            }  
	        }  
	    }  
	}

	public static void main(String[] args) {
		
	}

}

/*
 * Dumps the template channel list from TemplateChannelDAO into a text file, one record per line,
 * in a sp_template_channel folder under the sync_file_path setting. Lines are written to a .tmp
 * file first. After the writer is closed, the tmp, final and .done paths are handed to
 * CopyFileUtil.copyFile.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.TemplateChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class TemplateChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(TemplateChannelSync.class);
	/**
	 * Built once per instance from the configuration. A missing sync_file_path key yields whatever
	 * SystemMessage returns, joined into the path.
	 */
	private String file_path=SystemMessage.getString("sync_file_path")+File.separator+"sp_template_channel"+File.separator;
	private String s_file=file_path+"template_channel";
	private String s_file_tmp=file_path+"template_channel.tmp";
	private String s_file_done=file_path+"template_channel.done";
	public void sync() {
		BufferedWriter writer=null;
		try {
			log.info("sync template_channel from db to file start");
			File file_tmp =new File(s_file_tmp);  
		    // Creates the folder on first run, since FileOutputStream fails if the parent does not
		    // exist.
		    if  (!file_tmp.getParentFile().exists()) {
		    	file_tmp.getParentFile().mkdirs();
		    }
			// Opening the stream truncates any old tmp content, so each run starts from an empty
			// file.
			writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
			List<String> list=TemplateChannelDAO.getTemplatesChannel();
			// A null list still leaves an empty tmp file, and the copy step below still runs.
			if(list!=null){
				log.info("template_channel list size:"+list.size());
			    for(int j=0;j<list.size();j++){
					String sp_template=list.get(j);
					// one record per line: strip line breaks, tabs become spaces
					sp_template=sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
			        writer.write(sp_template);
			        writer.write("\n");
			    }
			    
			}
			// Closing here flushes the buffer, so the tmp file is complete before it is copied.
			writer.close();
			File file =new File(s_file);
			File file_done =new File(s_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			log.info("sync template_channel from db to file end");
		} catch (Exception e) {
			// Errors go to standard error only, not to the log4j logger.
			e.printStackTrace();
		}finally{
			if(writer!=null){
				try {
					// Runs even after the earlier close. A second close on a closed BufferedWriter
					// has no effect, and this one covers the paths where an exception skipped it.
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
	}

}

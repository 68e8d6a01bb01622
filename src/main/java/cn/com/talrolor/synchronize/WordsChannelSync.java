/*
 * Dumps the raw SP word-channel records from WordsChannelDAO.getWordsChannel into
 * sync_file_path/sp_word_channel/word_channel, one record per line. It writes word_channel.tmp
 * first and then hands it to CopyFileUtil with the final and .done paths. Errors are printed and
 * skip the copy, and the finally block closes the writer in every case.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.WordsChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class WordsChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(WordsChannelSync.class);
	
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sp_word_channel"+File.separator;
	
	private String s_file = file_path+"word_channel";

	private String s_file_tmp = file_path+"word_channel.tmp";
	
	private String s_file_done = file_path+"word_channel.done";

	@Override
	public void sync() {
		BufferedWriter writer = null;
		try{
			log.info("sync word_channel from db to file start");
			
			File file_tmp = new File(s_file_tmp);
			if(!file_tmp.getParentFile().exists()) {file_tmp.getParentFile().mkdirs();}
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));

			List<String> list = WordsChannelDAO.getWordsChannel();
			
			if(null != list){
				log.info("word_channel list size:"+list.size());
				
				for(int j=0;j<list.size();j++){
					String sp_template = list.get(j);
					// Removes CR and LF and turns tabs into spaces so each record occupies exactly
					// one line; for example, "a\r\nb\tc" becomes "ab c". CRLF pairs are removed
					// first, then any stray LF or CR.
					sp_template = sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
					writer.write(sp_template);
					writer.write("\n");
				}
			}
			
			writer.close();
			File file = new File(s_file);
			File file_done = new File(s_file_done);
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			
			log.info("sync word_channel from db to file end");
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}

/*
 * Exports review words from the database, one word per line, into
 * sync_file_path/word/audit_word.tmp. It then passes the tmp, live and .done paths to
 * CopyFileUtil.copyFile. Exceptions are printed and swallowed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AuditWordsDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class AuditWordsSync implements SyncInterface {
	
	private static Logger log=Logger.getLogger(AuditWordsSync.class);
	private String file_path=SystemMessage.getString("sync_file_path")+File.separator+"word"+File.separator;
	
	private String auditWord_file=file_path+"audit_word";
	private String auditWord_file_tmp=file_path+"audit_word.tmp";
	private String auditWord_file_done=file_path+"audit_word.done";
	
	@Override
	public void sync() {
		BufferedWriter writer = null;

		try {
			log.info("sync audit words from db to memcached start");
			
			File file_tmp=new File(auditWord_file_tmp);
			
			if(!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
 
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
			
			List<String> list=AuditWordsDAO.getAuditWords();
			
			// A null list leaves the temp file empty, so the copy to the word file is skipped.
			if(list != null) {
				log.info("audit words list size:" + list.size());
				
				for (int j = 0; j < list.size(); j++) {
					String sp_template = list.get(j);
					// Unlike the template exports, line breaks are dropped rather than turned into
					// patterns, and a tab becomes a space. So "bad\tword\r\n" is written as "bad
					// word".
					sp_template = sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");

					writer.write(sp_template);
					writer.write("\n");
				}

			} else {
				log.error("audit words list is null, word file left unchanged");
				// The finally block still closes the writer on this early return.
				return;
			}

			
			// Closing flushes the buffered text so the copy reads complete content from the temp
			// file.
			writer.close();
			
			File file=new File(auditWord_file);
			File file_done=new File(auditWord_file_done);			
			
			CopyFileUtil.copyFile(file_tmp, file, file_done);
			
			log.info("sync audit words from db to memcached end");
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

/*
 * Builds the sp_accessnum file from the SP records returned by WordsChannelDAO.getWordsChannel.
 * Each output line reads "spid,accessNumber,channelId", where the access number is a channel
 * prefix followed by the record's suffix field for that carrier. A channel field starting with "g"
 * names a group that expands to all of its member channels; any other value is a single channel.
 * Group members and channel prefixes are fetched once and cached in two maps for the whole run.
 * Output goes to a .tmp file, which is handed to CopyFileUtil with the final and .done paths after
 * the writer closes.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WordsChannelAccessNumSync implements SyncInterface {
	private static Logger log = Logger.getLogger(WordsChannelAccessNumSync.class);
	
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sp_word_channel_accessnum"+File.separator;
	
	private String s_file = file_path+"sp_accessnum";

	private String s_file_tmp = file_path+"sp_accessnum.tmp";
	
	private String s_file_done = file_path+"sp_accessnum.done";

	@Override
	public void sync() {
		// Declared outside the try so the finally block can close it when an exception interrupts
		// writing.
		BufferedWriter writer = null;
		try{
			log.info("sync word_channel from db to file start");
			
			File file_tmp = new File(s_file_tmp);
			if(!file_tmp.getParentFile().exists()) {file_tmp.getParentFile().mkdirs();}
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));

			List<String> list = WordsChannelDAO.getWordsChannel();
			
			if(null != list){
				log.info("word_channel_accessnum list size:"+list.size());
				
				// Maps a group id (the text after "g") to its member channel ids, shared by all
				// three carrier branches.
				Map<String,List<String>> groupmap = new HashMap<>();
				// Keyed by channel id alone, so a channel seen first in one carrier branch reuses
				// that prefix in later branches. A null prefix is stored but reads back as null,
				// so it is fetched again next time; an empty prefix stays cached and is skipped.
				Map<String,String> channelmap = new HashMap<>();
				
				for(int j=0;j<list.size();j++){
					String sp_template = list.get(j);
					
					//spid，P类联通多通道id，P类移动多通道id，P类电信多通道id，联通关键词前缀，移动关键词前缀，电信关键词前缀
					String[] record = sp_template.split(";", -1);
					// split keeps trailing empty fields. Every record needs seven fields,
					// or indexing throws and the catch ends the run
					// before the copy.
					String spId = record[0];
					// Records whose spid is empty or "0" produce no lines at all.
					if(null != spId && !"".equals(spId) && !"0".equals(spId)){
						String unicomChannelId = record[1];
						String mobileChannelId = record[2];
						String telecomChannelId = record[3];
						String unicomChannelSuffix = record[4];
						String mobileChannelSuffix = record[5];
						String telecomChannelSuffix = record[6];
						// Output needs both a non-empty suffix and a channel id; getChannelPrefix
						// gets type 1 in this branch, 2 in the mobile branch and 3 in the telecom
						// branch.
						if(unicomChannelSuffix != null && !"".equals(unicomChannelSuffix)){
							if(unicomChannelId != null && !"".equals(unicomChannelId)){
								// Example: "g12" loads group "12". With members A and B having
								// prefixes p1 and p2 and suffix s, the lines "spid,p1s,A" and
								// "spid,p2s,B" are written.
								if(unicomChannelId.startsWith("g")){
									String groupId = unicomChannelId.substring(1);
									List<String> channelIds = groupmap.get(groupId);
									if(channelIds == null){
										channelIds = WordsChannelDAO.getGroupChannels(groupId);
										groupmap.put(groupId, channelIds);
									}
									// A group with no members, or a null member list, writes
									// nothing for this carrier.
									if(channelIds != null && channelIds.size() > 0){
										for(int i=0;i<channelIds.size();i++){
											String channelId = channelIds.get(i);
											String prefix = channelmap.get(channelId);
											if(prefix == null){
												prefix = WordsChannelDAO.getChannelPrefix(channelId, 1);
												channelmap.put(channelId, prefix);
											}
											// A channel with no prefix produces no line.
											if(prefix != null && !"".equals(prefix)){
												writer.write(spId+","+prefix+unicomChannelSuffix+","+channelId);
												writer.write("\n");
											}
										}
									}
								}else{
									String prefix = channelmap.get(unicomChannelId);
									if(prefix == null){
										prefix = WordsChannelDAO.getChannelPrefix(unicomChannelId, 1);
										channelmap.put(unicomChannelId, prefix);
									}
									if(prefix != null && !"".equals(prefix)){
										writer.write(spId+","+prefix+unicomChannelSuffix+","+unicomChannelId);
										writer.write("\n");
									}
								}
							}
						}
						// Same steps as the unicom branch, looking prefixes up with type 2.
						if(mobileChannelSuffix != null && !"".equals(mobileChannelSuffix)){
							if(mobileChannelId != null && !"".equals(mobileChannelId)){
								if(mobileChannelId.startsWith("g")){
									String groupId = mobileChannelId.substring(1);
									List<String> channelIds = groupmap.get(groupId);
									if(channelIds == null){
										channelIds = WordsChannelDAO.getGroupChannels(groupId);
										groupmap.put(groupId, channelIds);
									}
									if(channelIds != null && channelIds.size() > 0){
										for(int i=0;i<channelIds.size();i++){
											String channelId = channelIds.get(i);
											String prefix = channelmap.get(channelId);
											if(prefix == null){
												prefix = WordsChannelDAO.getChannelPrefix(channelId, 2);
												channelmap.put(channelId, prefix);
											}
											if(prefix != null && !"".equals(prefix)){
												writer.write(spId+","+prefix+mobileChannelSuffix+","+channelId);
												writer.write("\n");
											}
										}
									}
								}else{
									String prefix = channelmap.get(mobileChannelId);
									if(prefix == null){
										prefix = WordsChannelDAO.getChannelPrefix(mobileChannelId, 2);
										channelmap.put(mobileChannelId, prefix);
									}
									if(prefix != null && !"".equals(prefix)){
										writer.write(spId+","+prefix+mobileChannelSuffix+","+mobileChannelId);
										writer.write("\n");
									}
								}
							}
						}
						// Same steps again, looking prefixes up with type 3.
						if(telecomChannelSuffix != null && !"".equals(telecomChannelSuffix)){
							if(telecomChannelId != null && !"".equals(telecomChannelId)){
								if(telecomChannelId.startsWith("g")){
									String groupId = telecomChannelId.substring(1);
									List<String> channelIds = groupmap.get(groupId);
									if(channelIds == null){
										channelIds = WordsChannelDAO.getGroupChannels(groupId);
										groupmap.put(groupId, channelIds);
									}
									if(channelIds != null && channelIds.size() > 0){
										for(int i=0;i<channelIds.size();i++){
											String channelId = channelIds.get(i);
											String prefix = channelmap.get(channelId);
											if(prefix == null){
												prefix = WordsChannelDAO.getChannelPrefix(channelId, 3);
												channelmap.put(channelId, prefix);
											}
											if(prefix != null && !"".equals(prefix)){
												writer.write(spId+","+prefix+telecomChannelSuffix+","+channelId);
												writer.write("\n");
											}
										}
									}
								}else{
									String prefix = channelmap.get(telecomChannelId);
									if(prefix == null){
										prefix = WordsChannelDAO.getChannelPrefix(telecomChannelId, 3);
										channelmap.put(telecomChannelId, prefix);
									}
									if(prefix != null && !"".equals(prefix)){
										writer.write(spId+","+prefix+telecomChannelSuffix+","+telecomChannelId);
										writer.write("\n");
									}
								}
							}
						}
					}
				}
			}
			
			// Closed before the copy so that every buffered line reaches the temp file; the second
			// close in finally does nothing on an already closed BufferedWriter.
			writer.close();
			File file = new File(s_file);
			File file_done = new File(s_file_done);
			// file_tmp is never null here, so the copy runs whenever writing finished without an
			// exception.
			if(file_tmp != null){CopyFileUtil.copyFile(file_tmp, file, file_done);}
			
			log.info("sync word_channel_accessnum from db to file end");
		}catch(Exception e){
			// Failures are only printed; an exception before the copy skips it, so this run leaves
			// the final file untouched.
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

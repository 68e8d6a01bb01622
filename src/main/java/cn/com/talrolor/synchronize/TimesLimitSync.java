/*
 * Refreshes rate-limit settings from the database in two ways within one sync call. Key/value
 * pairs from TimesLimitDAO.getCOnfigReg are written straight to Redis. Then the IP SMS config and
 * the times-limit config, both JSON text, are merged into one object. That object is written as a
 * single line to a temporary file and handed to CopyFileUtil together with the limit file and a
 * done file. Any exception is caught and logged, not thrown.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.TimesLimitDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TimesLimitSync implements SyncInterface {
	private static Logger log = Logger.getLogger(TimesLimitSync.class);
	private final String file_path = SystemMessage.getString("sync_file_path") + File.separator + "limit" + File.separator;
    private String limitFile = this.file_path + "TimesLimit";
    private String limitTmpFile = this.file_path + "TimesLimit.tmp";
    private String limitDoneFile = this.file_path + "TimesLimit.done";
	
	@Override
	public void sync() {
		 log.info("sync times_limit from db to file start");
		 File tmdFile = new File(limitTmpFile);
		 // Creates the limit directory on the first run so the FileOutputStream below can open the
		 // temporary file.
		 if(!tmdFile.getParentFile().exists()){   
			 tmdFile.getParentFile().mkdirs();   
		 }  
		 try {
			//APP接口IP/SP限流
			int total = 0;
			Map<String,String> map = TimesLimitDAO.getCOnfigReg();
			if(map!=null && map.size()>0){
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()){
					String key = it.next();
					String value = map.get(key);
					JedisUtil.set(key, value);
				}
			}
			JSONObject jsonAll = new JSONObject();
			//IP或SP限流配置
			String json = TimesLimitDAO.getCOnfig();
			String ipJson = TimesLimitDAO.getIpSmsConfig();
			if(ipJson!=null && ipJson.length()>0){
				log.info("ip_sms config:"+ipJson);
				JSONObject conifg = JSONObject.parseObject(ipJson);
				jsonAll.putAll(conifg);
			}
			// The times-limit config is merged after the IP config, so on a shared key its value
			// replaces the IP one.
			if(json!=null && json.length()>0){
				log.info("times limit config:"+json);
				JSONObject conifg = JSONObject.parseObject(json);
				jsonAll.putAll(conifg);
			}
			if(jsonAll!=null && jsonAll.size()>0){
				String all = jsonAll.toJSONString();
				// The temporary file is written in UTF-8, flushed and closed before the copy step
				// runs.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmdFile), "utf-8"));  
				writer.write(all);
				writer.write("\n");
				writer.flush();
				writer.close();
			}
			File file = new File(limitFile);
			File fileDone = new File(limitDoneFile);
			if(tmdFile.exists()){
				CopyFileUtil.copyFile(tmdFile, file, fileDone);
			}
			log.info("sync times limit from db to file end,sp size:"+total);
		} catch (Exception e) {
			e.printStackTrace();
			log.info("error:"+e);
		}
	}
}

/*
 * Sends a summary list from SystemSummaryDao to a configured URL over HTTP. The system title and
 * the list serialized as JSON travel as two form fields, and the reply is only logged. Nothing is
 * sent when the list is empty or the URL is blank.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SystemSummaryDao;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SystemSendSummarySync implements SyncInterface {
	private static Logger log = Logger.getLogger(SystemSendSummarySync.class);
	
	/**
	 * Read once per instance, falling back to "defult" when the key is missing.
	 */
	private String system_title = SystemMessage.getString("system_title","defult");//系统标题
	private String sync_url=SystemMessage.getString("sync_url");
	
	private static HttpUtil  httpclient=HttpUtil.getInstance();
	
	public void sync() {
		log.info("start SystemSendSummarySync ");
		JSONArray summaryList = SystemSummaryDao.getSummaryList();
		log.info("summaryList:"+summaryList);
		try {
			// An empty list, a null list or a blank sync_url skips the call, so no request is made
			// with nothing to report.
			if(summaryList!=null&&summaryList.size()>0&&StringUtils.isNotBlank(sync_url)){
				HashMap<String,String> map=new HashMap<String,String>();
				map.put("system_title", system_title);
				map.put("data", summaryList.toString());
				String httpData = httpclient.getHttpData(sync_url, map);
				log.info("httpData:"+httpData);
			}
		} catch (Exception e) {
			// Only the message is logged, without the stack trace, and the run ends quietly.
			log.error(e.getMessage());
		}
	}

}

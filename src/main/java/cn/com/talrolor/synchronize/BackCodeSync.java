/*
 * Loads receipt status code settings from the database into the Redis hash
 * channel_back_code_config, one JSON object per row. Existing entries are not updated or removed
 * here. A row is written only when the guard on its key finds nothing.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.BackCodeDao;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 回执状态码加入redis中
 */
public class BackCodeSync implements  SyncInterface{
	private static Logger log =Logger.getLogger(BackCodeSync.class);

	private String codeKey = "channel_back_code_config";

	@Override
	public void sync() {
		log.info("start sync backcode ");
		Map m;
		String id;
		String codeType;
		String code;
		String paId;
		String sendTime;
		String resendPa;
		String null_error_code;

		JSONObject jsonObject = null;

		List<Map> listMap = BackCodeDao.getBackCodeList();
		if (listMap != null && !listMap.isEmpty()) {
			for (Iterator<Map> iterator = listMap.iterator(); iterator
					.hasNext();) {
				m = iterator.next();
				// String concatenation turns a missing column into the text "null" rather than a
				// null value, so every JSON field is a string.
				id = m.get("id") + "";
				codeType = m.get("type") + "";
				code = m.get("code") + "";
				paId = m.get("paId") + "";
				sendTime = m.get("sendTime") + "";
				resendPa = m.get("resendPa") + "";
				null_error_code = m.get("null_error_code") + "";

				// The field name joins channel, code and type. For example, paId 12, code E1 and
				// type 2 give 12_E1_2.
				String key = paId+ "_" + code + "_" + codeType;
				// The guard tests a top-level Redis key with this name, while the value is stored
				// as a field of the hash named by codeKey.
				if(!JedisUtil.exists(key)){
					jsonObject = new JSONObject();
					jsonObject.put("id", id);
					jsonObject.put("code_type", codeType);
					jsonObject.put("pa_id", paId);
					jsonObject.put("send_time", sendTime);
					jsonObject.put("back_code", code);
					jsonObject.put("resend_pa", resendPa);
					jsonObject.put("null_error_code", null_error_code);
					boolean b =JedisUtil.hset(codeKey,key,jsonObject.toString());
					log.info("通道id："+paId+",放入redis："+b+",key="+key+",value="+jsonObject.toString());
					
				}
				
			}
		}

	}
}

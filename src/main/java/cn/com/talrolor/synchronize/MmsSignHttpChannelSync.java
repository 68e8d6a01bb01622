/*
 * For each MMS template from getMmsTemplateSignList, finds a sign in its stored content and writes
 * it back with updateMmsTemplateSign. For channels below 5000, the content is first replaced by
 * the first matching local template. The content is then resolved with getLocalTemplateContent and
 * parsed as JSON whose mmsbody array holds typed parts. Only the first non-blank txt part that
 * yields a sign is used.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MmsSignHttpChannelTemplateDAO;
import cn.com.talrolor.util.ReplaceSignUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 彩信通道模板提取修改签名
 */
public class MmsSignHttpChannelSync implements SyncInterface {
    private static Logger log = Logger.getLogger(MmsSignHttpChannelSync.class);
    
    @Override
    public void sync() {
        try {
        	List<Map<String, Object>> list = MmsSignHttpChannelTemplateDAO.getMmsTemplateSignList();
        	for (Map<String, Object> map : list) {
				Integer channelid = (Integer) map.get("channelid");//通道id
				String content = (String) map.get("content"); //模板内容
				
				//通道id小于 5000 时查找本地模板
				String localContent = "";
				// A null channelid fails on unboxing here. The exception reaches the outer catch,
				// so the remaining rows of this run are not processed.
				if (channelid < 5000) {
					List<String> localTemplateList = MmsSignHttpChannelTemplateDAO.getLocalTemplate(channelid, content);
					if (localTemplateList != null && localTemplateList.size() > 0) {
						content = localTemplateList.get(0); //模板信息
					}
				}
				//查询模板内容
				localContent = MmsSignHttpChannelTemplateDAO.getLocalTemplateContent(content);
				
				String sign = null;
				if (localContent != null && !localContent.equals("")) {
					JSONObject jsonObject = JSONObject.parseObject(localContent);
					JSONArray mmsbodyArray = jsonObject.getJSONArray("mmsbody");
					if(mmsbodyArray!=null && mmsbodyArray.size()>0){
						for (int i = 0; i < mmsbodyArray.size(); i++) {
							JSONObject mmsbody = mmsbodyArray.getJSONObject(i);
							if (mmsbody != null) {
								// Parts are scanned in order. A channel-matching sign from
								// getContainsSign wins; otherwise the first sign from
								// getSignListFirst is taken, and either one ends the scan. A txt
								// part with no sign of either kind moves on to the next part.
								if ("txt".equals(mmsbody.getString("type")) && StringUtils.isNotBlank(mmsbody.getString("body"))) {
									//获取签名
									String body = mmsbody.getString("body");
									//获取签名，签名在内容里面，获取符合当前通道的签名列表
									String signDB = ReplaceSignUtil.getContainsSign(body);
									if (StringUtils.isNotBlank(signDB)) {
										sign = signDB;
										break;
									} else {
										//签名是在内容里面，没有获取到符合当前通道的签名
										//匹配第一个签名
										String signDBFirst = ReplaceSignUtil.getSignListFirst(body);
										if (StringUtils.isNotBlank(signDBFirst)) {
											log.info("彩信签名在内容里面，获取第一个签名："+signDBFirst);
											sign = signDBFirst;
											break;
										}
									}
								}
							}
						}
					}
				}
				
				//若彩信模板匹配到签名就更新到模板彩信签名参数里面
				if (sign != null && !sign.equals("")) {
					Integer id = (Integer) map.get("id"); //模板iD
					boolean result = MmsSignHttpChannelTemplateDAO.updateMmsTemplateSign(id, sign);
					if (!result) {
						log.info("修改签名失败");
					}
				} 
			}
        } catch (Exception e) {
			log.error("MmsSignHttpChannelSync: "+e.getMessage(), e);
		}
    }
}

/*
 * Copies each network alarm row from NetworkAlarmDao into the Redis hash
 * channel_network_alarm_config. The hash is keyed by channel id, and each value is the alarm
 * settings as a JSON string. A null or empty list writes nothing. The shown code never removes
 * fields, so channels absent from the list keep their earlier values.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.NetworkAlarmDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 网络告警redis同步
 * 从数据库同步网络告警配置项到redis
 */
public class NetworkAlarmSync implements SyncInterface {
    private static Logger log = Logger.getLogger(NetworkAlarmSync.class);
    @Override
    public void sync() {
        log.info("start sync redis network alarm config");
        List<Map> listNet = NetworkAlarmDao.getListNetwork();
        String key = "channel_network_alarm_config";
        if (listNet != null && !listNet.isEmpty()) {
            for (Map m : listNet) {
                //连续告警规则
                String continuous_num = m.get("continuousNum") + "";
                //告警内容
                String alarm_content = m.get("alarmContent") + "";
                //告警对象类型
                String alarm_object_type = m.get("alarmObjecType") + "";
                //通道id
                String channelId = m.get("channelId") + "";
                // 告警间隔时间
                String network_interval_time = m.get("network_interval_time") + "";
                //告警开关
                String alarm_flag = m.get("alarm_flag") + "";
                // email and phone map a missing value to an empty string instead, so they are left
                // out of the JSON when blank.
                String email = m.get("email") != null ? m.get("email") + "" : "";
                String phone = m.get("phone") != null ? m.get("phone") + "" : "";

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("continuous_num",continuous_num);
                jsonObject.put("alarm_content",alarm_content);
                jsonObject.put("alarm_object_type",alarm_object_type);
                jsonObject.put("network_interval_time",network_interval_time);
                jsonObject.put("alarm_flag",alarm_flag);
                if (StringUtils.isNotBlank(email)) {
                    jsonObject.put("email",email);
                }
                if (StringUtils.isNotBlank(phone)) {
                    jsonObject.put("phone",phone);
                }

                // The channel id is only the hash field and is not part of the JSON. HSET replaces
                // any value already stored for that field.
                if(!StringUtil.isNullOrEmpty(channelId)){
                    boolean b = JedisUtil.hset(key, channelId, jsonObject.toString());

                    log.info("通道 网络告警配置加入redis,id=" + channelId+",boolean="+b+",value="+jsonObject.toString());
                }
            }
        }
    }
}

/*
 * Copies the queue-backlog alarm settings from QueueAlarmDao into the Redis hash
 * queue_size_alarm_config, one JSON string per channel, with the channel ID as the hash field.
 * Each row's values are turned into strings and put into a JSONObject, and rows without a channel
 * ID are skipped. The hash is only set here and never cleared, so a channel that leaves the
 * database keeps its old field.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.QueueAlarmDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 将各通道的积压告警配置同步到redis中（按通道ID存入hash）。
 */
public class QueueAlarmSync implements SyncInterface {

    private static Logger log = Logger.getLogger(QueueAlarmSync.class);

    @Override
    public void sync() {
        log.info("start sync redis queue alarm config");
        List<Map> listQue = QueueAlarmDao.getListQueue();
        /** redis hash key，field为通道ID */
        String key = "queue_size_alarm_config";
        if (listQue != null && !listQue.isEmpty()) {
            for (Map m : listQue) {
                // Concatenating with "" turns a missing column into the text "null" instead of
                // throwing, so absent values reach Redis as the string "null".
                String alarmNum = m.get("alarmQueueSize") + "";
                String alarmContent = m.get("alarmContent") + "";
                String alarmObjectType = m.get("alarmObjectType") + "";
                String alarmInterval = m.get("alarmIntervalTime") + "";
                // Only channelId maps null to "", so the emptiness check below can skip that row.
                String channelId = m.get("channelId") == null ? "" : m.get("channelId") + "";
                String alarm_flag = m.get("alarm_flag") + "";
                String data_scan_time = m.get("data_scan_time") + "";
                JSONObject jsonObject = new JSONObject();
                // Two keys are renamed in the JSON: alarmQueueSize is stored as alarmNum and
                // alarmIntervalTime as alarmInterval.
                jsonObject.put("alarmNum", alarmNum);
                jsonObject.put("alarmObjectType", alarmObjectType);
                jsonObject.put("alarmContent", alarmContent);
                jsonObject.put("alarmInterval", alarmInterval);
                jsonObject.put("alarm_flag", alarm_flag);
                jsonObject.put("data_scan_time", data_scan_time);
                if (!StringUtil.isNullOrEmpty(channelId)) {
                    boolean b = JedisUtil.hset(key, channelId, jsonObject.toString());
                    log.info("通道 积压告警配置加入redis,id=" + channelId + ",boolean=" + b + ",value=" + jsonObject.toString());
                }
            }
        }

    }
}

/*
 * Checks each unknown-alarm strategy against its channel's per-SP submit and arrive totals, and
 * queues an alarm in Redis when any SP crosses the count or rate threshold. sync drops configs
 * that have no channel id, a non-positive count, a blank, non-numeric or non-positive rate, or a
 * blank alarm text. processStrategy loads the SPs bound to the strategy and their summary rows.
 * processChannelSummaryBySp sums the rows per SP, computes the unknown count and rate, and fills
 * the placeholders. sendAlarmMessage pushes the JSON body onto alarm_log unless the strategy's
 * Redis sleep key still exists.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.SmsSpProvinceSummaryBO;
import cn.com.talrolor.bo.SmsUnknownAlarmConfigBO;
import cn.com.talrolor.bo.UnknownAlarmMqBody;
import cn.com.talrolor.dao.ChannelUnknownAlarmStrategyHandlerDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelUnknownAlarmStrategyHandlerSync implements SyncInterface {

    private final Logger logger = LoggerFactory.getLogger(ChannelUnknownAlarmStrategyHandlerSync.class);

    private final ChannelUnknownAlarmStrategyHandlerDAO dao = new ChannelUnknownAlarmStrategyHandlerDAO();

    /**
     * Minutes a strategy stays silent after it has alarmed; 5 when the setting is absent.
     */
    private final Integer channelUnknownAlarmSleepTime = SystemMessage.getInteger("channel_unknown_alarm_sleep_minute", 5);




    @Override
    public void sync() {
        logger.info("ChannelUnknownAlarmStrategyHandlerSync start");
        try {
            List<SmsUnknownAlarmConfigBO> configs = dao.selectAllConfig();
            // With no configs the method returns before the timing log is written.
            if(configs.isEmpty()){
                return;
            }
            long start = System.currentTimeMillis();

            for (SmsUnknownAlarmConfigBO config : configs) {
                //判断配置数据是否正常
                Integer channelId = config.getChannelId();
                if(channelId == null){
                    continue;
                }

                Long configUnknownCount = config.getUnknownCount();
                if(configUnknownCount == null || configUnknownCount <= 0){
                    continue;
                }

                String unknownRate = config.getUnknownRate();
                if(StrUtil.isBlank(unknownRate)){
                    continue;
                }
                //判断未知率是否数字
                try {
                    // Parsed here only to validate; processChannelSummaryBySp parses the same
                    // string again for the comparison.
                    double v = Double.parseDouble(unknownRate);
                    if(v <= 0){
                        continue;
                    }
                }catch (Exception e){
                    continue;
                }

                String alarmContent = config.getAlarmContent();
                if(StrUtil.isBlank(alarmContent)){
                    continue;
                }

                //查询省份下的 统计数据, 进行判断是否需要告警
                processStrategy(config);
            }
            long end = System.currentTimeMillis();
            logger.info("ChannelUnknownAlarmStrategyHandlerSync end, cost:" + (end - start) + "ms");
        } catch (Exception e) {
            logger.error("ChannelUnknownAlarmStrategyHandlerSync error:" + e.getMessage(), e);
        }

    }


    private void processStrategy(SmsUnknownAlarmConfigBO config){
        Integer id = config.getId();
        //查询策略绑定的SP
        List<String> bindSpList = dao.getThisStrategyBindSp(id);

        //查询省份下发送和到达数据
        List<SmsSpProvinceSummaryBO> spSendSummaryData = dao.selectSpSendSummaryData(config.getChannelId(), bindSpList);
        // No summary rows means there is nothing to evaluate, so this strategy raises no alarm.
        if(CollectionUtil.isEmpty(spSendSummaryData)){
            return;
        }
        //处理通道统计
        processChannelSummaryBySp(spSendSummaryData, config);
    }

    private void processChannelSummaryBySp(List<SmsSpProvinceSummaryBO> spSendSummaryData, SmsUnknownAlarmConfigBO config) {
        logger.info("process channel summary by sp,id:"+ config.getId() +",data size:" + spSendSummaryData.size());
        Map<String, Map<String, Long>> unknownCountMap = new HashMap<>();
        for (SmsSpProvinceSummaryBO summary : spSendSummaryData) {
            String spId = summary.getSpId();
            // Rows that share an SP id are summed into one map: ss and sf hold submit success and
            // fail, as and af hold arrive success and fail.
            Map<String, Long> spSummaryMap = unknownCountMap.get(spId);
            if(spSummaryMap == null){
                spSummaryMap = new HashMap<>();
            }
            spSummaryMap.put("ss", spSummaryMap.getOrDefault("ss", 0L) + summary.getSubmitSuccess());
            spSummaryMap.put("sf", spSummaryMap.getOrDefault("sf", 0L) + summary.getSubmitFail());
            spSummaryMap.put("as", spSummaryMap.getOrDefault("as", 0L) + summary.getArriveSuccess());
            spSummaryMap.put("af", spSummaryMap.getOrDefault("af", 0L) + summary.getArriveFail());
            unknownCountMap.put(spId, spSummaryMap);
        }

        StringBuilder spSummaryMessage = new StringBuilder();
        int reachAlarmCondition = 0;//达到告警条件的SP数量
        for (Map.Entry<String, Map<String, Long>> entry : unknownCountMap.entrySet()) {
            String spId = entry.getKey();
            Map<String, Long> spSummaryMap = entry.getValue();
            Long ss = spSummaryMap.getOrDefault("ss",0L);
            Long sf = spSummaryMap.getOrDefault("sf", 0L);
            Long as = spSummaryMap.getOrDefault("as", 0L);
            Long af = spSummaryMap.getOrDefault("af", 0L);

            // Submitted messages that have no arrival result of either kind; clamped at zero when
            // arrivals outnumber submissions.
            long unknownCount = ss + sf - as - af;
            if(unknownCount < 0){
                unknownCount = 0;
            }

            Long configUnknownCount = config.getUnknownCount();
            // The rate is unknown divided by submitted, rounded to 4 places, then shown as a
            // 2-place percentage. With ss=900, sf=100, as=700 and af=150, unknown is 150 and the
            // rate is 150/1000 = 0.1500, shown as 15.0. A zero submit total gives 0 instead of
            // dividing by zero.
            double unknownRate = (ss + sf) == 0 ? 0 : new BigDecimal( unknownCount).divide(new BigDecimal(ss+sf), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2,  RoundingMode.HALF_UP).doubleValue();
            double configRate = Double.parseDouble(config.getUnknownRate());
            // Every SP is listed in the message, including SPs below both thresholds.
            spSummaryMessage.append(spId).append(":未知量:").append(unknownCount).append(",未知率:").append(unknownRate).append("%\n");

            // Either threshold alone is enough. With a config count of 200 and a rate of 10, the
            // SP above alarms on its 15.0 rate even though its count of 150 is lower.
            if (unknownCount >= configUnknownCount || unknownRate >= configRate) {
                reachAlarmCondition++;
                logger.info(spId + ":sp channel config alarm start,unknown count:" + unknownCount + ",config unknown count:" + configUnknownCount + ",unknown rate:" + unknownRate + ",config unknown rate:" + configRate);
            }
        }
        // One alarm per strategy, sent only when at least one SP qualified.
        if(reachAlarmCondition == 0){
            return;
        }

        //发送告警 内容替换变量
        String alarmContent = config.getAlarmContent();
        // {spSummary} receives the lines for all SPs, and the channel id and the config name
        // replace their own placeholders.
        String newContent = alarmContent.replace("{spSummary}", spSummaryMessage)
                .replace("{channelId}", String.valueOf(config.getChannelId()))
                .replace("{name}", config.getName());

        //推送告警
        sendAlarmMessage(newContent, config.getId());


    }

    private void sendAlarmMessage(String alarmContent, Integer strategyId) {
        UnknownAlarmMqBody unknownAlarmMqBody = new UnknownAlarmMqBody();
        unknownAlarmMqBody.setMsgType("1");
        unknownAlarmMqBody.setAlarmType("19");
        unknownAlarmMqBody.setAlarmObjectType("3");
        unknownAlarmMqBody.setAlarmContent(alarmContent);
        unknownAlarmMqBody.setAlarmTime(DateUtil.now());
        String msg = JSONObject.toJSONString(unknownAlarmMqBody);
        try {
            String key = "unknown_alarm_" + strategyId;
            // If the sleep key from an earlier alarm for this strategy is still alive, the new
            // alarm is dropped instead of queued.
            if(JedisUtil.exists(key)){
                logger.info("alarm sleep key:" + key + " is exist,not send alarm message");
                return;
            }

            Long len = JedisUtil.lpush("alarm_log", msg);
            // The key is set only after the push, so its expiry counts from the moment this alarm
            // was queued.
            JedisUtil.set(key, "1", channelUnknownAlarmSleepTime, TimeUnit.MINUTES);
            logger.info("send 队列key:alarm_log,队列长度:" + len + ",消息体:" + msg );
        }catch (Exception e){
            // Redis failures are logged and not rethrown, so the loop in sync goes on to the next
            // strategy.
            logger.error("send alarm message error:" + e.getMessage(), e);
        }
    }
}

/*
 * Raises alarms when the unknown-status count or rate of a channel, or of a channel-SP pair, goes
 * above its configured threshold. action loads the strategy rows, drops those missing a channel,
 * rate or count, and splits the rest. Rows with an SP feed spBiz, rows without one feed unSpBiz,
 * and unSpBiz runs first. Each branch fetches current statistics from UnknownAlarmStrategyDAO,
 * compares them with the thresholds and hands one strategy row per alarm to lpush. lpush fills the
 * row's alarm-content template, pushes the message onto the Redis list alarm_log, and uses a Redis
 * key per strategy id to suppress repeats for 30 minutes.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.UnknownAlarmChannelAndSpBO;
import cn.com.talrolor.bo.UnknownAlarmInfoBO;
import cn.com.talrolor.bo.UnknownAlarmMqBody;
import cn.com.talrolor.dao.UnknownAlarmStrategyDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.json.JSONUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownAlarmStrategySync implements SyncInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnknownAlarmStrategySync.class);

    @Override
    public void sync() {
        action();
    }

    public static void action() {
        /**
         * query appId, spId, channelId, unknownRateThreshold, unknownCountThreshold
         */
        List<UnknownAlarmInfoBO> unknownAlarmInfoBOList = UnknownAlarmStrategyDAO.getUnknownAlarmChannelAndSp();
        // With no strategies there is nothing to compare, so both branches are skipped.
        if(unknownAlarmInfoBOList.size() == 0) {
            return;
        }

        /**
         * 为每个业务处理队列一、队列二
         */
        List<UnknownAlarmChannelAndSpBO> alarmChannelAndSpStrategyThreshold = new ArrayList<>();
        List<Long> unknownAlarmChannel = new ArrayList<>();
        List<UnknownAlarmChannelAndSpBO> alarmChannelStrategyThreshold = new ArrayList<>();
        // Both branches take their thresholds only from rows that pass this null filter, so the
        // comparisons later never unbox a null threshold.
        Optional.of(unknownAlarmInfoBOList).ifPresent(es ->
                es.stream().filter(notNull -> Objects.nonNull(notNull.getChannelId())
                        && Objects.nonNull(notNull.getUnknownRate()) && Objects.nonNull(notNull.getUnknownCount())
                ).forEach(channelAndSp -> {
                    Long channelId = channelAndSp.getChannelId();
                    Long spId = channelAndSp.getSpId();
                    BigDecimal unknownRate = channelAndSp.getUnknownRate();
                    Long unknownCount = channelAndSp.getUnknownCount();
                    int id = channelAndSp.getId();

                    // For example, a row with channel 5 and SP 9 becomes a pair threshold. A row
                    // with channel 5 and no SP becomes a channel threshold and adds 5 to the
                    // channel ids queried in unSpBiz.
                    if(Objects.nonNull(spId)) {
                        // 队列一
                        UnknownAlarmChannelAndSpBO unknownAlarmChannelAndSpBO = new UnknownAlarmChannelAndSpBO();
                        unknownAlarmChannelAndSpBO.setChannelId(channelId);
                        unknownAlarmChannelAndSpBO.setSpId(spId);
                        unknownAlarmChannelAndSpBO.setUnknownRate(unknownRate);
                        unknownAlarmChannelAndSpBO.setUnknownCount(unknownCount);
                        unknownAlarmChannelAndSpBO.setId(id);
                        alarmChannelAndSpStrategyThreshold.add(unknownAlarmChannelAndSpBO);
                    } else {
                        // 队列二
                        UnknownAlarmChannelAndSpBO unknownAlarmChannelAndSpBO = new UnknownAlarmChannelAndSpBO();
                        unknownAlarmChannelAndSpBO.setChannelId(channelId);
                        unknownAlarmChannelAndSpBO.setUnknownRate(unknownRate);
                        unknownAlarmChannelAndSpBO.setUnknownCount(unknownCount);
                        unknownAlarmChannelAndSpBO.setId(id);
                        unknownAlarmChannel.add(channelId);
                        alarmChannelStrategyThreshold.add(unknownAlarmChannelAndSpBO);
                    }
                })
        );

        unSpBiz(unknownAlarmInfoBOList, unknownAlarmChannel, alarmChannelStrategyThreshold);
        spBiz(unknownAlarmInfoBOList, alarmChannelAndSpStrategyThreshold);

    }

    /***
     * 未分配企业相关业务交由告警队列处理
     * @param unknownAlarmInfoBOList
     * @param unknownAlarmChannel
     * @param alarmChannelStrategyThreshold
     */
    private static void unSpBiz(List<UnknownAlarmInfoBO> unknownAlarmInfoBOList,
                                List<Long> unknownAlarmChannel, List<UnknownAlarmChannelAndSpBO> alarmChannelStrategyThreshold) {
        /**
         * query channelId, unknownRate, unknownCount
         */
        List<UnknownAlarmChannelAndSpBO> unknownAlarmChannels = UnknownAlarmStrategyDAO.getUnknownAlarmChannel(unknownAlarmChannel);
        if(unknownAlarmChannels.size() == 0) {
            return;
        }

        /**
         * 计算大于阈值的通道
         */
        Set<Long> thanThresholdChannelSet = new HashSet<>();
        // A channel exceeds when either measure is strictly above any of its channel thresholds.
        // With a threshold of count 100 and rate 0.05, a count of 80 at rate 0.07 triggers on the
        // rate, while exactly 100 at 0.05 does not.
        unknownAlarmChannels.forEach(channel -> {
            alarmChannelStrategyThreshold.forEach(threshold -> {
                if(NumberUtil.equals(channel.getChannelId(), threshold.getChannelId())) {
                    if(channel.getUnknownCount() > threshold.getUnknownCount() ||
                            channel.getUnknownRate().compareTo(threshold.getUnknownRate()) > 0) {
                        thanThresholdChannelSet.add(channel.getChannelId());
                    }
                }
            });
        });

        /**
         * 查询大于阈值的通道对应的所有企业
         */
        List<UnknownAlarmChannelAndSpBO> allSpList =  UnknownAlarmStrategyDAO.getAllSpInthanThresholdChannel(thanThresholdChannelSet);
        if(allSpList.size() == 0) {
            return;
        }

        // One SP list string per exceeding channel, formatted like "[101, 102]", is built from
        // that channel's own SPs and attached to that channel's push below.
        Map<Long, String> spIds = allSpList.stream().collect(Collectors.groupingBy(UnknownAlarmChannelAndSpBO::getChannelId,
                Collectors.collectingAndThen(Collectors.toList(), l -> l.stream().map(UnknownAlarmChannelAndSpBO::getSpId).distinct().collect(Collectors.toList()).toString())));
        // Channels are taken from the SP lookup rather than from the exceeding set, so a channel
        // reaches lpush only if that lookup returned it.
        List<Long> channelIds = Optional.of(allSpList.stream().map(UnknownAlarmChannelAndSpBO::getChannelId).distinct().collect(Collectors.toList())).orElse(new ArrayList<>());

        LOGGER.info("未分配企业的策略--大于阈值的通道和企业:" + JSONUtil.toJsonStr(allSpList));

        // 按通道分组
        Map<Long, List<UnknownAlarmInfoBO>> strategyMap = Optional.of(unknownAlarmInfoBOList.stream().filter(es -> Objects.nonNull(es.getChannelId()) && Objects.isNull(es.getSpId())).collect(Collectors.groupingBy(UnknownAlarmChannelAndSpBO::getChannelId))).orElse(new HashMap<>());
        // A channel returned by the lookup that has no SP-less strategy row is skipped.
        channelIds.forEach(id -> {
            List<UnknownAlarmInfoBO> unknownAlarmInfoBOS = strategyMap.get(id);
            if(CollUtil.isNotEmpty(unknownAlarmInfoBOS)) {
                UnknownAlarmInfoBO unknownAlarmInfoBO = unknownAlarmInfoBOS.get(0);
                unknownAlarmInfoBO.setSpIds(spIds.get(id));
                // 每个通道只取第一条策略推送
                lpush(unknownAlarmInfoBOS.get(0));
            }
        });

    }

    /***
     * 分配企业相关业务直接由平台处理
     * @param unknownAlarmInfoBOList
     * @param alarmChannelAndSpStrategyThreshold
     */
    private static void spBiz(List<UnknownAlarmInfoBO> unknownAlarmInfoBOList, List<UnknownAlarmChannelAndSpBO> alarmChannelAndSpStrategyThreshold) {
        /**
         * query channelId, spId, unknownCount, unknownRate
         * 查询每个通道-企业异常数据
         */
        List<UnknownAlarmChannelAndSpBO> unknownAlarmChannelAndSps = UnknownAlarmStrategyDAO.getUnknownAlarmChannelAndSp(alarmChannelAndSpStrategyThreshold);
        if(unknownAlarmChannelAndSps.size() == 0) {
            return;
        }

        /**
         * 计算大于阈值的通道-企业
         */
        Set<String> thanThresholdSpSet = new HashSet<>();
        unknownAlarmChannelAndSps.forEach(channelAndSp -> {
            alarmChannelAndSpStrategyThreshold.forEach(threshold -> {
                // A pair must match on both channel and SP. The channel-SP pair is kept, so the
                // filter below takes only strategy rows of that exceeding pair.
                if(NumberUtil.equals(channelAndSp.getChannelId(), threshold.getChannelId())
                        && NumberUtil.equals(channelAndSp.getSpId(), threshold.getSpId())){
                    // This is the same strict rule as in the channel branch: a count or rate above
                    // the pair's threshold marks the pair.
                    if(channelAndSp.getUnknownCount() > threshold.getUnknownCount() || channelAndSp.getUnknownRate().compareTo(threshold.getUnknownRate()) > 0) {
                        // The key joins channel and SP with an underscore, for example 5_9, and
                        // the filter below builds the same form from each strategy row.
                        thanThresholdSpSet.add(channelAndSp.getChannelId() + "_" + channelAndSp.getSpId());
                    }
                }
            });
        });
        LOGGER.info("分配企业的策略--大于阈值的企业ID:" + thanThresholdSpSet);
        // 同一个id可能多个业务策略
        Map<Integer, List<UnknownAlarmInfoBO>> collect = unknownAlarmInfoBOList.stream().filter(es -> thanThresholdSpSet.contains(es.getChannelId() + "_" + es.getSpId())).collect(Collectors.groupingBy(UnknownAlarmChannelAndSpBO::getId));

        // Grouping by strategy id means a strategy covering several exceeding pairs sends a single
        // alarm, whose SP text lists each distinct SP of those pairs, such as [9, 12].
        collect.forEach((k, v) -> {
            if(CollUtil.isNotEmpty(v)) {
                String s = v.stream().map(UnknownAlarmChannelAndSpBO::getSpId).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList()).toString();
                // The first row of the group supplies the name, template and threshold values used
                // by lpush; the other rows add only their SP ids.
                UnknownAlarmInfoBO unknownAlarmInfoBO = v.get(0);
                unknownAlarmInfoBO.setSpIds(s);
                lpush(unknownAlarmInfoBO);
            }
        });
    }



    /***
     * 把告警消息推送至告警通道
     * @param mq
     */
    public static void lpush(UnknownAlarmInfoBO mq){
        UnknownAlarmMqBody unknownAlarmMqBody = new UnknownAlarmMqBody();
        // These three type codes are fixed strings, the same for every alarm this class sends.
        unknownAlarmMqBody.setMsgType("1");
        unknownAlarmMqBody.setAlarmType("19");
        unknownAlarmMqBody.setAlarmObjectType("3");

        // Placeholders are filled from the strategy row. {channelId} receives the channel name
        // rather than the id, and {unknownCount} and {unknownRate} receive the configured
        // thresholds held on that row.
        String replace = mq.getAlarmContent()
                .replace("{name}", mq.getName())
                .replace("{unknownCount}", mq.getUnknownCount() + "")
                .replace("{unknownRate}", mq.getUnknownRate() + "")
                .replace("{channelId}", mq.getChannelName() + "")
                .replace("{spId}", mq.getSpIds());

        unknownAlarmMqBody.setAlarmContent(replace);
        String msgBody = JSONUtil.toJsonStr(unknownAlarmMqBody);
        // Deduplication is keyed only by strategy id, so all channels or pairs pushed under one
        // strategy id share one 30-minute window.
        String key = "unknown_alarm_" + mq.getId();
        boolean exists = JedisUtil.exists(key);
        if (!exists) {
            // Redis LPUSH returns the new length of the list, which is only logged.
            Long len = JedisUtil.lpush("alarm_log", msgBody);
            // 30分钟内一个id只能推送一次
            JedisUtil.set(key, "", 30L, TimeUnit.MINUTES);
            LOGGER.info("队列key:" + key + ",队列长度:" + len + ",消息体:" + msgBody);
        }
    }


}

/*
 * Sends a keep-alive test SMS for each active channel signature extension that has no recent
 * successful delivery. sync checks the configuration and calls process, which pages through
 * sms_sign_bypass 1000 rows at a time by ascending id. It groups each page by channel and
 * signature and checks every group on checkThreadPool. Each group task queues its sends on
 * sendSmsThreadPool, and sendActiveSms pushes a JSON message onto the channel's Redis list. The
 * two pools are created in process and drained in sync's finally block, and the two AtomicLong
 * counters are shared across all tasks of one run.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.MonthValidSignBO;
import cn.com.talrolor.util.CronTabChannelSignTestConstant;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SequeuesHandler;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.thread.NamedThreadFactory;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrontabValidSignSendSync implements SyncInterface {

    /**
     * Only "all" or "mark" lets a run start; "mark" limits the signature query to rows with
     * auto_test = 1.
     */
    private final String checkSignType;

    public CrontabValidSignSendSync(String checkSignType) {
        this.checkSignType = checkSignType;
    }

    private final Logger logger = LoggerFactory.getLogger(CrontabValidSignSendSync.class);

    private final String smsActiveContent = SystemMessage.getString("cron_test_sign_sms_content", "您的验证码为:123456");

    /**
     * Sender id written into every pushed message and into the summary key; a blank value stops
     * sync before any query.
     */
    private final String testSp = SystemMessage.getString("cron_test_sign_spId", "");

    /**
     * Window length in days for both recent-activity lookups: from today minus this many days up
     * to the start of tomorrow.
     */
    private final Integer testBeforeDays = SystemMessage.getInteger("cron_test_sign_before_days", 5);

    /**
     * Bucket width in seconds for the send summary hash; the current time is floored to a multiple
     * of it.
     */
    private final Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

    /**
     * Runs one processSign task per channel/signature group; it is created in process and shut
     * down in sync.
     */
    private ThreadPoolExecutor checkThreadPool = null;

    /**
     * Runs the individual sendActiveSms tasks queued by processSign; process never waits for them,
     * so only the shutdown wait in sync guarantees they finish.
     */
    protected ThreadPoolExecutor sendSmsThreadPool = null;

    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public void sync() {
        // Each failed configuration check returns before any pool exists, so the finally block
        // below is never reached.
        if (StringUtils.isBlank(checkSignType)) {
            logger.error("checkSignType配置为空,不执行验证");
            return;
        }
        List<String> allowCheckSignType = Arrays.asList("all", "mark");
        if (!allowCheckSignType.contains(checkSignType)) {
            logger.error("checkSignType配置错误,不执行验证");
            return;
        }
        if (StringUtils.isBlank(smsActiveContent)) {
            logger.error("cron_test_sign_sms_content配置为空,不执行验证");
            return;
        }
        if (StringUtils.isBlank(testSp)) {
            logger.error("cron_test_sign_spId配置为空,不执行验证");
            return;
        }

        long startTime = System.currentTimeMillis();
        logger.info("start month end valid sign send process");

        try {
            process();
        } catch (Exception e) {
            logger.error("MonthEndValidSignSendHandler process error", e);
        } finally {
            // shutdown stops new submissions but lets queued tasks run, and the loop polls every 3
            // seconds until they are done. An interrupt is only logged and the wait goes on. The
            // check pool is drained first because its tasks can still submit to the send pool.
            if (checkThreadPool != null) {
                checkThreadPool.shutdown();
                // 循环等待线程池处理完所有任务
                while (!checkThreadPool.isTerminated()) {
                    logger.info("wait shutdown thread checkThreadPool");
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        logger.error("wait shutdown thread pool exception:" + e.getMessage(), e);
                    }
                }
            }
            if (sendSmsThreadPool != null) {
                sendSmsThreadPool.shutdown();
                // 循环等待线程池处理完所有任务
                while (!sendSmsThreadPool.isTerminated()) {
                    logger.info("wait shutdown thread sendSmsThreadPool");
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        logger.error("wait shutdown thread pool exception:" + e.getMessage(), e);
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            logger.info("MonthEndValidSignSendHandler process end, cost:{}ms", (endTime - startTime));
        }
    }

    private void process() {
        // Without at least one channel with a prefix and a test phone, no signature can be routed,
        // so the run ends here.
        Map<String, String> allChannelCallMdnMap = selectAllChannelCallMdn();
        if (MapUtils.isEmpty(allChannelCallMdnMap)) {
            logger.error("获取所有通道的接入信息为空,不执行验证");
            return;
        }
        Long lastId = null;
        AtomicLong sendCount = new AtomicLong(0L);
        AtomicLong signExtendCount = new AtomicLong(0L);
        int processors = Runtime.getRuntime().availableProcessors();
        // With CallerRunsPolicy, once the 1000-slot queue and processors*2 threads are full, the
        // submitting thread runs the task itself. For the send pool that submitter is a check
        // thread, so a flood of sends slows down the checks instead of being rejected.
        checkThreadPool = new ThreadPoolExecutor(processors, processors * 2, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(1000), new NamedThreadFactory("CheckSignThread-", false),
                new ThreadPoolExecutor.CallerRunsPolicy());
        sendSmsThreadPool = new ThreadPoolExecutor(processors, processors * 2, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(1000), new NamedThreadFactory("SendSmsThread-", false),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // A null lastId means no id filter, so the first page starts from the lowest id.
        List<MonthValidSignBO> signList = queryAllChannelSign(lastId, checkSignType);

        // The loop ends when a page comes back empty. A failed query also returns an empty list,
        // so an error ends the paging early.
        while (!signList.isEmpty()) {
            // 筛选出有签名的通道
            Map<String, List<MonthValidSignBO>> signGroupMap = signList.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getSign()) && StringUtils.isNotBlank(item.getChannelId()))
                    .filter(map -> allChannelCallMdnMap.containsKey(map.getChannelId()))
                    .collect(Collectors.groupingBy(map -> map.getChannelId() + "-" + map.getSign(), Collectors.toList()));
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Map.Entry<String, List<MonthValidSignBO>> entry : signGroupMap.entrySet()) {
                logger.info("process query sign:{}", entry.getKey());
                futures.add(CompletableFuture.runAsync(() ->
                                processSign(entry, allChannelCallMdnMap, sendCount, signExtendCount),
                        checkThreadPool));
            }
            // Waits for every group of this page to be checked before fetching the next page, so
            // at most one page of check tasks is in flight.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            // 循环处理下一批数据
            lastId = signList.get(signList.size() - 1).getId();
            signList = queryAllChannelSign(lastId, checkSignType);
        }
        // These counts can leave out sends still queued on sendSmsThreadPool, which is only
        // drained later in sync.
        logger.info("MonthEndValidSignSendHandler process end, send count:" + sendCount.get() + ",send sign extend count:" + signExtendCount.get());
    }

    /**
     * 处理当前签名的验证
     *
     * @param entry                 当前签名的信息
     * @param allChannelCallMdnMap  所有通道的接入号信息
     * @param taskSendCount         本次任务发送数量统计
     * @param signExtendCount       本次任务针对不同签名尾号发送统计
     */
    private void processSign(Map.Entry<String, List<MonthValidSignBO>> entry,
                             Map<String, String> allChannelCallMdnMap,
                             AtomicLong taskSendCount,
                             AtomicLong signExtendCount) {
        try {
            // A limit of 2 splits only at the first "-", so a sign that contains "-" stays whole.
            // Key "12-A-B" gives channel "12" and sign "A-B".
            String[] entryKeyArray = entry.getKey().split("-", 2);
            String channelId = entryKeyArray[0];
            String sign = entryKeyArray[1];
            String callMdnAndTestPhone = allChannelCallMdnMap.get(channelId);
            // The value was built as prefix + "_" + test phone in selectAllChannelCallMdn, and the
            // filter in process ensures the lookup is not null.
            String[] arr = callMdnAndTestPhone.split("_");
            String callMdn = arr[0];
            String testPhone = arr[1];
            if (StringUtils.isBlank(callMdn)) {
                logger.error("通道:" + channelId + "的接入号为空,不执行发送激活短信");
                return;
            }
            String signSummaryQueryResult = getSignIsSendThisMonth(channelId, sign);
            if ("error".equals(signSummaryQueryResult)) {
                logger.error("查询" + entry.getKey() + "统计数据失败,不执行检测");
                return;
            }
            // With no summary row for the signature in the window, every extension gets a send
            // without a per-extension lookup. With a summary, each extension is checked against
            // successful delivery receipts.
            if ("false".equals(signSummaryQueryResult)) {
                logger.info("该签名本月签名发送统计不存在,channelId:" + channelId + ",sign:" + sign + ",执行全部发送");
                for (MonthValidSignBO record : entry.getValue()) {
                    // The full caller number is the channel prefix followed by the record's
                    // extension, and it is also what the receipt lookup matches on.
                    String fullCallMdn = callMdn + record.getExtendNum();
                    CompletableFuture.runAsync(() -> sendActiveSms(record, fullCallMdn, taskSendCount, signExtendCount, testPhone), sendSmsThreadPool);
                }
            } else {
                logger.info("该签名本月签名发送统计存在,channelId:" + channelId + ",sign:" + sign + ",执行部分发送");
                for (MonthValidSignBO record : entry.getValue()) {
                    String fullCallMdn = callMdn + record.getExtendNum();
                    String queryResult = getSignIsSendByArrive(record.getChannelId(), record.getSign(), fullCallMdn);
                    // An "error" result is only logged. Neither branch below matches it, so no
                    // send is queued for that extension.
                    if ("error".equals(queryResult)) {
                        logger.error("sign:" + record.getSign() + " query arrive error,channelId:" + record.getChannelId() + ",extendNo:" + record.getExtendNum());
                    }
                    if ("true".equals(queryResult)) {
                        logger.info("sign:" + record.getSign() + "already send arrive, channelId:" + record.getChannelId() + ",extendNo:" + record.getExtendNum());
                        continue;
                    }
                    if ("false".equals(queryResult)) {
                        CompletableFuture.runAsync(() -> sendActiveSms(record, fullCallMdn, taskSendCount, signExtendCount, testPhone), sendSmsThreadPool);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("processSign error,sign:" + entry.getKey(), e);
        }
    }

    /**
     * 发送激活短信
     *
     * @param record          当前签名信息
     * @param callMdn         当前通道的号码
     * @param taskSendCount   本次任务发送数量统计
     * @param signExtendCount 本次任务针对不同签名尾号发送统计
     * @param testPhone       测试手机号
     */
    private void sendActiveSms(MonthValidSignBO record, String callMdn, AtomicLong taskSendCount, AtomicLong signExtendCount, String testPhone) {
        logger.info("通道:" + record.getChannelId() + "下," + "签名:" + record.getSign() + " 的扩展:" + record.getExtendNum() + "本月未发送短信,执行保活机制,call mdn:" + callMdn);
        // 在redis中检测是否执行过发送了,如果执行过了,不再执行
        String repeatKey = record.getChannelId() + "_" + record.getSign() + "_" + record.getExtendNum();
        String repeatValue = JedisUtil.hget("mld_send_sign", repeatKey);
        if (StringUtils.isNotBlank(repeatValue) && "1".equals(repeatValue)) {
            logger.info("通道:" + record.getChannelId() + "下," + "签名:" + record.getSign() + " 的扩展:" + record.getExtendNum() + "已经发送过,不再重复发送");
            return;
        }
        // 拼接上签名
        String sign = record.getSign();
        // Wraps the sign in 【】 only where a bracket is missing, so "Shop" and "【Shop】" both become
        // "【Shop】".
        if (!sign.startsWith("【")) {
            sign = "【" + sign;
        }
        if (!sign.endsWith("】")) {
            sign = sign + "】";
        }
        String sendContent = sign + smsActiveContent;
        String taskId = SequeuesHandler.nextId();
        JSONObject sendJson = new JSONObject();
        String source = "web";
        sendJson.put("source", source);
        sendJson.put("mdn", testPhone);
        sendJson.put("spId", testSp);
        sendJson.put("content", sendContent);
        sendJson.put("taskId", taskId);
        sendJson.put("callMdn", callMdn);
        sendJson.put("size", "1");
        sendJson.put("version", "smsapp");
        // Each channel has its own Redis list named pm_ plus its id, and the message goes onto the
        // list for this record's channel.
        String queueName = "pm_" + record.getChannelId();
        String message = sendJson.toJSONString();
        try {
            Long queue_size = JedisUtil.lpush(CronTabChannelSignTestConstant.CHANNEL_QUEUE_INDEX, queueName, message);
            // getAndIncrement returns the value before the increment, so the log shows the count
            // of earlier pushes.
            long alreadySendCount = taskSendCount.getAndIncrement();
            logger.info("push message success,msg:" + message + ",queue name:" + queueName + ",llen:" + queue_size + ",alreadySendCount:" + alreadySendCount);

            // The dedup mark is written only after the push succeeds, so a failed push leaves the
            // extension eligible on the next run.
            JedisUtil.hset("mld_send_sign", repeatKey, "1");
            JedisUtil.expire("mld_send_sign", 60 * 60 * 24);
            FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
            String today = fdf.format(new Date());
            // 记录发送汇总信息
            long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
            String key = "sp_sum_" + pnow;
            JedisUtil.hset("sp_sum_flag", String.valueOf(pnow), "0");
            int length;
            // Counts billing segments as 70 chars for a single message and 67 per part beyond
            // that. 71 chars gives (70/67)+1 = 2, and 135 chars gives (134/67)+1 = 3.
            if (sendContent.length() <= 70) {
                length = 1;
            } else {
                length = (sendContent.length() - 1) / 67 + 1;
            }
            StringBuilder sb = new StringBuilder();
            String spDayKey = sb.append("allnumber").append("_").append(testSp).append("_").append(today).toString();
            JedisUtil.hincby(key, spDayKey, length);
            // 发送成功才累加该签名已经发送的扩展次数
            signExtendCount.getAndIncrement();
        } catch (Exception e) {
            logger.error("push message exception,msg:" + message + ",queue name:" + queueName, e);
        }
    }

    /**
     * 查询当前签名在最近几天内是否有成功回执
     *
     * @param channelId 通道ID
     * @param sign      签名内容
     * @param extendNum 接入号加扩展号
     * @return "true" -> 存在, "false" -> 不存在, "error" -> 查询异常
     */
    private String getSignIsSendByArrive(String channelId, String sign, String extendNum) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("getSignIsSendByArrive 获取数据库连接为空,查询失败");
                return "error";
            }
            LocalDate today = LocalDate.now();
            String startTime = today.minusDays(testBeforeDays).format(DAY_FORMATTER);
            String endTime = today.plusDays(1).format(DAY_FORMATTER);
            // Looks for one successful receipt (RESULT = 0) for the exact caller number. The upper
            // bound is tomorrow at midnight, so all of today counts.
            String sql = "select '1' from sms_arrive where CHANNELID = ? and sign = ? and CREATE_TIME >= DATE_FORMAT(?, '%Y-%m-%d') and CREATE_TIME <= DATE_FORMAT(?, '%Y-%m-%d') and CALLMDN = ? and RESULT = 0 limit 1";
            ps = connection.prepareStatement(sql);
            ps.setString(1, channelId);
            ps.setString(2, sign);
            ps.setString(3, startTime);
            ps.setString(4, endTime);
            ps.setString(5, extendNum);
            ResultSet rs = ps.executeQuery();
            // No row means no receipt in the window, which the caller treats as needing a send.
            if (!rs.next()) {
                return "false";
            }
            String result = rs.getString(1);
            return "1".equals(result) ? "true" : "false";
        } catch (Exception e) {
            logger.error("getSignIsSendByArrive error,channelId:" + channelId + ",sign:" + sign + ",extendNum:" + extendNum, e);
            return "error";
        } finally {
            // Runs on every path, including the early "false" and "error" returns.
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    /**
     * 获取所有通道的接入号
     *
     * @return 通道ID -> 接入号+测试手机号 的映射
     */
    private Map<String, String> selectAllChannelCallMdn() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("selectAllChannelCallMdn 获取数据库连接为空,查询失败");
                return Collections.emptyMap();
            }
            String sql = "select ID, MOBILE_PREFIX, AUTO_TEST_PHONE from sms_send_channel_info where STATUS = 1";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            Map<String, String> res = new HashMap<>();
            while (rs.next()) {
                String channelId = rs.getString("ID");
                // Channel id "0" is always skipped, and so is any row missing its id, prefix or
                // test phone. Such channels never make it into the map, and their signatures are
                // dropped in process.
                if ("0".equals(channelId)) {
                    continue;
                }
                String callMdn = rs.getString("MOBILE_PREFIX");
                String autoTestPhone = rs.getString("AUTO_TEST_PHONE");
                if (StringUtils.isNotBlank(channelId) && StringUtils.isNotBlank(callMdn) && StringUtils.isNotBlank(autoTestPhone)) {
                    res.put(channelId, callMdn + "_" + autoTestPhone);
                }
            }
            return res;
        } catch (Exception e) {
            logger.error("selectAllChannelCallMdn error:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        // Reached only after an exception, which the caller treats the same as having no channels.
        return Collections.emptyMap();
    }

    /**
     * 查询该签名最近几天内是否存在签名发送统计
     *
     * @param channelId 通道ID
     * @param sign      签名内容
     * @return 是否存在签名发送统计, 返回值:  "true" -> 存在, "false" -> 不存在, "error" -> 查询异常
     */
    private String getSignIsSendThisMonth(String channelId, String sign) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("获取数据库连接为空,查询失败,channelId:" + channelId + ",sign:" + sign);
                return "error";
            }
            LocalDate today = LocalDate.now();
            String startTime = today.minusDays(testBeforeDays).format(DAY_FORMATTER);
            String endTime = today.plusDays(1).format(DAY_FORMATTER);
            // Any summary row for this channel and sign between the window start and tomorrow
            // counts as recent activity.
            String sql = "select '1' from sms_sp_sign_summary where channelid = ? and sign = ? and stat_time >= DATE_FORMAT(?, '%Y-%m-%d') and stat_time <= DATE_FORMAT(?, '%Y-%m-%d') limit 1";
            ps = connection.prepareStatement(sql);
            ps.setString(1, channelId);
            ps.setString(2, sign);
            ps.setString(3, startTime);
            ps.setString(4, endTime);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return "false";
            }
            String result = rs.getString(1);
            return "1".equals(result) ? "true" : "false";
        } catch (Exception e) {
            logger.error("查询该签名本月签名发送统计是否存在异常,channelId:" + channelId + ",sign:" + sign, e);
            return "error";
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    /**
     * 查询一客一签里的全部签名信息
     *
     * @return 签名信息
     */
    private List<MonthValidSignBO> queryAllChannelSign(Long lastId, String checkSignType) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("获取数据库连接为空,查询失败");
                return Collections.emptyList();
            }
            // Only rows with status 1, reporting_status 1 and sign_flag 0 are taken. mobilechannel
            // is the channel id and mobile_suffix is the extension appended to the channel prefix.
            String sql = "select id, sign, mobilechannel, mobile_suffix from sms_sign_bypass where status = 1 and reporting_status = 1 and sign_flag = 0";
            if ("mark".equals(checkSignType)) {
                sql = sql + " and auto_test = 1";
            }
            // lastId is a Long taken from the previous page, not user text, so it is appended to
            // the SQL directly; null or 0 means no lower bound.
            if (lastId != null && lastId > 0) {
                sql = sql + " and id > " + lastId;
            }
            sql = sql + " order by id limit 1000";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            List<MonthValidSignBO> result = new ArrayList<>();
            while (rs.next()) {
                MonthValidSignBO signBO = new MonthValidSignBO();
                signBO.setId(rs.getLong("id"));
                signBO.setSign(rs.getString("sign"));
                signBO.setChannelId(rs.getString("mobilechannel"));
                signBO.setExtendNum(rs.getString("mobile_suffix"));
                result.add(signBO);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询一客一签里的全部签名异常:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        return Collections.emptyList();
    }

}

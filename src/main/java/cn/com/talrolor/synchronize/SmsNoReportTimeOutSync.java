/*
 * Finds SMS submissions whose delivery report has not arrived within a configured number of
 * minutes, and writes each one as a tab-separated line to a timed file writer. sync holds a
 * ten-minute Redis guard key and fans all channels out on a parallel stream. accept routes
 * protocol "1" to the SGIP scan, skips protocol "5", and sends every other protocol to the general
 * scan. Both scans walk the hash arrive_timeout_<channelId> in Redis database 5 with HSCAN and
 * load the stored SendRequest for each overdue field through delArriveTimeSms. They format it with
 * getSubmitString and then delete the overdue fields.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ChannelBO;
import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.DateUtils;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class SmsNoReportTimeOutSync implements SyncInterface {

  private static final Logger log = LoggerFactory.getLogger(SmsNoReportTimeOutSync.class);
  public static final FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
  public static final FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
  /**
   * Age limit in minutes, 300 by default; an entry is overdue only when its whole-minute age is
   * strictly greater.
   */
  private static final int arriveTimeOutMinutes = SystemMessage.getInteger("arrive_timeout_minutes",
          5 * 60);
  /**
   * COUNT hint for each HSCAN call; Redis may return more or fewer fields per page.
   */
  private static final int count = SystemMessage.getInteger("count", 1000);
  // 提交未返回统计
  private static final String submit_fail_path = SystemMessage.getString("submit_norpt_path",
          "/data/flume/fail/submit_norpt");
  private static FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path, "norpt_submit_");

  private static final String inter_submit_fail_path = SystemMessage
          .getString("inter_submit_norpt_path", "/data/flume/fail/inter_submit_norpt");

  private static FileIntervalWriter inter_writer = new FileIntervalWriter(inter_submit_fail_path,
          "norpt_submit_");

  private static void accept(ChannelBO channelBO) {
    if (Objects.equals(channelBO.getProtocol(),"1")) {
      channelTimeOutSgipHandle(channelBO.getChannelId(),channelBO.getProtocol());
    } else if (!Objects.equals(channelBO.getProtocol(),"5")){
      channelTimeOutHandle(channelBO.getChannelId(),channelBO.getProtocol());
    }
  }

  @Override
  public void sync() {
    // The class name is the guard key, so a pass returns at once while it exists. It expires after
    // 10 minutes if the finally block never runs, and it is deleted in finally even on the
    // no-channel return.
    String key = SmsNoReportTimeOutSync.class.getSimpleName();
    //防止处理时间过长导致数据重复处理
    if (JedisUtil.exists(key)) {
      log.info("SmsNoReportTimeOutSync 正在运行 ");
      return;
    }
    try {
      JedisUtil.set(key, "1", 10L, TimeUnit.MINUTES);
      List<ChannelBO> list = ChannelInfoDAO.getChannelAllList();
      if (list == null || list.size() == 0) {
        log.info("no channel");
        return;
      }
      log.info("channel size:" + list.size());
      // Channels are handled concurrently on the common fork-join pool, so the static writers
      // receive calls from several threads.
      list.parallelStream().forEach(SmsNoReportTimeOutSync ::accept);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      JedisUtil.del(key);
    }
  }


  /**
   * 判断是否超过了时限（自定义）
   *
   * @param channelId
   */
  private static void channelTimeOutSgipHandle(String channelId,String protocol) {
    // Cursor "0" both starts the HSCAN and, when returned, marks the end, so the do-while runs at
    // least once even for an empty hash.
    String cursor = "0";
		/*
		 * 可以存在多个待发送的号码
		 */
    do {
      ScanParams scanParams = new ScanParams().count(count);
      ScanResult<Map.Entry<String, String>> scanResult;
      try (Jedis scanJedis = JedisUtil.getJedis(5)) {
        scanResult = scanJedis.hscan("arrive_timeout_" + channelId, cursor, scanParams);
      }
      List<Map.Entry<String, String>> outTimes = scanResult.getResult();
      log.info("protocol:"+protocol+",arrive_timeout_" + channelId + " size:" + outTimes.size());
      if (CollectionUtils.isNotEmpty(outTimes)) {
        List<String> msgKsyList = new ArrayList<>(16);
        Pipeline pipeline = null;
        Jedis jedis = null;
        try {
          jedis = JedisUtil.getJedis(5);
          pipeline = jedis.pipelined();
          int i = 0;
          for (Map.Entry<String, String> en : outTimes) {
            String key = en.getKey();
            i++;
            // Only submit_sgip_ and arv_ fields are timed; any other field is deleted from the
            // hash at once. Values are send times in epoch milliseconds, and the difference from
            // getDifferenceSeconds is divided by 60 and truncated. At the default 300, a
            // difference of 18059 gives 300 and is kept, while 18060 gives 301 and is overdue.
            if(key.startsWith("submit_sgip_") || key.startsWith("arv_")){
              long sendTime = Long.valueOf(en.getValue());
              Date date = new Date(sendTime);
              int minutes = DateUtils.getDifferenceSeconds(date, new Date()) / 60;
              if (minutes > arriveTimeOutMinutes) {
                log.info(channelId + ",sgip_arrive_timeout key:" + key + ",arrive_timeout:"
                        + arriveTimeOutMinutes + ",sendTime:" + REPORT_FORMAT.format(date) + ",minutes:"
                        + minutes);
                // For an overdue submit_sgip_X, the paired arrive_sgip_X field is removed. An arv_
                // key contains neither prefix, so the unchanged key is queued and the field
                // deletes itself.
                String arriveKey =key.replace("submit_sgip_","arrive_sgip_");
                pipeline.hdel("arrive_timeout_" + channelId, arriveKey);
                msgKsyList.add(key);
              }
            } else {
              pipeline.hdel("arrive_timeout_" + channelId, key);
            }
            // Queued commands are flushed every 2000 fields and once more after the loop, so a
            // large page is not held in one pipeline.
            if (i % 2000 ==0){
              pipeline.sync();
            }
          }
          pipeline.sync();
        } catch (Exception e) {
          // 异常处理。可以记录日志或采取其他措施
          log.error("Error processing Redis data: " + e.getMessage(), e);
        } finally {
          // 关闭资源，无论是否发生异常，都会执行到这里
          if (pipeline != null) {
            try {
              pipeline.close();
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          }
          if (jedis != null) {
            jedis.close();
          }
        }
        if (CollectionUtils.isNotEmpty(msgKsyList)) {
          // Overdue keys become the stored request key by replacing each submit_sgip_ or arv_ with
          // smt_, e.g. submit_sgip_123 reads smt_123 from database 5. The overdue fields
          // themselves are then removed whether or not a request was found.
          msgKsyList.parallelStream()
                  .forEach(msgKey ->
                          delArriveTimeSms(channelId,protocol,msgKey,msgKey.replaceAll("submit_sgip_|arv_","smt_"),true)
                  );
          JedisUtil.hdel(5, "arrive_timeout_" + channelId,
                  msgKsyList.toArray(new String[msgKsyList.size()]));
        }

      }
      cursor = scanResult.getStringCursor();
    }
    while (!"0".equals(cursor));
  }

  /**
   * 判断是否超过了时限（自定义）
   *
   * @param channelId
   */
  private static void channelTimeOutHandle(String channelId,String protocol) {
    String cursor = "0";
		/*
		 * 可以存在多个待发送的号码
		 */
    do {
      ScanParams scanParams = new ScanParams().count(count);
      ScanResult<Map.Entry<String, String>> scanResult;
      try (Jedis scanJedis = JedisUtil.getJedis(5)) {
        scanResult = scanJedis.hscan("arrive_timeout_" + channelId, cursor, scanParams);
      }
      List<Map.Entry<String, String>> outTimes = scanResult.getResult();
      log.info("protocol:"+protocol+",arrive_timeout_" + channelId + " size:" + outTimes.size());
      if (CollectionUtils.isNotEmpty(outTimes)) {
        List<String> msgKsyList = new ArrayList<>(16);
        for (Map.Entry<String, String> en : outTimes) {
          String key = en.getKey();
          // Unlike the SGIP scan, every field here is timed, and its value must parse as a long; a
          // non-numeric value throws out of this method.
          long sendTime = Long.valueOf(en.getValue());
          Date date = new Date(sendTime);
          int minutes = DateUtils.getDifferenceSeconds(date, new Date()) / 60;
          if (minutes > arriveTimeOutMinutes){
            log.info(channelId+",arrive_timeout key:" + key + ",arrive_timeout:" + arriveTimeOutMinutes + ",sendTime:"+REPORT_FORMAT.format(date)+",minutes:"+minutes);
            msgKsyList.add(key);
          }
        }
        if (CollectionUtils.isNotEmpty(msgKsyList)) {
          msgKsyList.parallelStream()
                  .forEach(msgKey -> delArriveTimeSms(channelId,protocol,msgKey,msgKey,false));
          JedisUtil.hdel(5, "arrive_timeout_" + channelId,
                  msgKsyList.toArray(new String[msgKsyList.size()]));
        }
      }
      cursor = scanResult.getStringCursor();
    } while (!"0".equals(cursor));
  }

  /**
   *
   * @param key
   * @param submitKey
   * @param isSgip
   */
  private static void delArriveTimeSms(String channelId,String protocol,String key,String submitKey,Boolean isSgip){
    // SGIP requests are read from database 5 and all others from database 6. A missing request is
    // only logged, and its field is still deleted by the caller.
    SendRequest sendRequest = null;
    if (isSgip){
      sendRequest = (SendRequest) JedisUtil.getObject(5, submitKey);
    } else {
      sendRequest = (SendRequest) JedisUtil.getObject(6, submitKey);
    }
    log.info("sendRequest:" + sendRequest + ",arrive_timeout key:" + key + " is timeout,isSgip:"+isSgip);
    if (sendRequest != null) {
      // The byte form of the content is cleared; getSubmitString reads only the text form.
      sendRequest.setContentByte(null);
      try {
        writeRecord(sendRequest,channelId,protocol);
      } catch (Exception e) {
        log.error(key + ",writeRecord error:"+e.getMessage(),e);
      }
    }
  }


  private static void writeRecord(SendRequest sendRequest,String channelId,String protocol) throws IOException {
    String res = sendRequest.getResult();
    String seqId = sendRequest.getSequenceId();
    String msgId = sendRequest.getMsgId();
    String taskId = sendRequest.getTaskId();
    String mdn = sendRequest.getMdn();
    // A missing or "null" submit result drops the record for non-SGIP protocols. For protocol "1"
    // it is recorded as success 0, with the sequence id copied into the message id.
    if (res == null || res.equals("null")) {
      log.warn(taskId+",writeRecord error 提交结果：:" + res);
      if (!Objects.equals(protocol,"1")){
        return;
      }
      res = "0";
      msgId = seqId;
      sendRequest.setResult(res);
      sendRequest.setMsgId(msgId);
    }
    // Result text that is not an integer throws NumberFormatException here, which delArriveTimeSms
    // logs.
    int result = Integer.valueOf(String.valueOf(res));
    String callMdn = sendRequest.getCallMdn();

    String sign = ReplaceSignUtil.getContainsSign(sendRequest.getContent());

    String source = sendRequest.getSource();
    // The request's sign is prefixed to the content only when the source is not mms, the protocol
    // is not "4" and no sign is already found in the text.
    if ((source == null || !source.startsWith("mms")) && !"4".equals(protocol) && StringUtils.isBlank(sign)) {
      String temContent = sendRequest.getSign() + sendRequest.getContent();
      sendRequest.setContent(temContent);
    }

    String sn = sendRequest.getSn();

    log.info("seqID:" + seqId + ",taskId:" + taskId + ",mdn:" + mdn + ",callMdn:" + callMdn + ",msgid:"
            + msgId + ",sn:" + sn + ",source:" + source + ",result:" + result + ",protocol:"+protocol);
    String mgs = getSubmitString(sendRequest);
    writeSubmitTimeOut(source,mgs,taskId);
  }

  /**
   * @param source
   * @param mgs
   * @param taskId
   */
  public static void writeSubmitTimeOut(String source, String mgs, String taskId) {
    try {
      // A source starting with inter goes to the inter_submit_norpt writer; anything else,
      // including null, goes to the submit_norpt writer. Write errors are only logged.
      if (null != source && source.startsWith("inter")) {
        inter_writer.writeRecord(mgs);
      } else {
        writer.writeRecord(mgs);
      }
    } catch (Exception e) {
      log.error(taskId+",writeRecord error:"+e.getMessage(),e);
    }
  }


  /**
   * Builds one line of KEY=value pairs separated by tabs in a fixed order. TASKID through
   * CHANNELID always appear; SN, SOURCE, UID, PRICE, STAT_DESC and AGAIN_SEND appear only when
   * non-empty; CMPPCALL and APITYPE always follow, and CONTENT comes last. DESC is the configured
   * succ text for result 0, network_fail for 99 and fail otherwise.
   */
  public static String getSubmitString(SendRequest sendRequest) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("TASKID=");
    buffer.append(sendRequest.getTaskId());
    buffer.append("\t");
    buffer.append("MESSAGEID=");
    buffer.append(sendRequest.getMsgId());
    buffer.append("\t");
    buffer.append("SEQUENCENO=");
    buffer.append(sendRequest.getSequenceId());
    buffer.append("\t");
    buffer.append("SIZES=");
    buffer.append(sendRequest.getSize());
    buffer.append("\t");
    buffer.append("MDN=");
    buffer.append(sendRequest.getMdn());
    buffer.append("\t");
    buffer.append("NUM=");
    buffer.append(sendRequest.getNum());
    buffer.append("\t");
    buffer.append("RESULT=");
    buffer.append(sendRequest.getResult());
    buffer.append("\t");
    buffer.append("DESC=");
    if ("0".equals(sendRequest.getResult())) {
      buffer.append(SystemMessage.getString("succ"));
    } else if ("99".equals(sendRequest.getResult())) {
      buffer.append(SystemMessage.getString("network_fail"));
    } else {
      buffer.append(SystemMessage.getString("fail"));
    }
    buffer.append("\t");
    buffer.append("CALLMDN=");
    buffer.append(sendRequest.getCallMdn());
    buffer.append("\t");
    buffer.append("SPID=");
    buffer.append(sendRequest.getSpId());
    buffer.append("\t");
    buffer.append("SEND_TIME=");
    // A send time of 0 or less is replaced by the current time.
    if (sendRequest.getSendTime() > 0) {
      buffer.append(REPORT_FORMAT.format(new Date(sendRequest.getSendTime())));
    } else {
      buffer.append(REPORT_FORMAT.format(new Date()));
    }
    buffer.append("\t");
    buffer.append("CHANNELID=");
    buffer.append(sendRequest.getChannelId());
    String sn = sendRequest.getSn();
    if (sn != null && !"".equals(sn)) {
      buffer.append("\t");
      buffer.append("SN=");
      buffer.append(sn);
    }
    String source = sendRequest.getSource();
    if (source != null && !"".equals(source)) {
      buffer.append("\t");
      buffer.append("SOURCE=");
      buffer.append(source);
    }
    // 用户id
    String uid = sendRequest.getUserId();
    if (uid != null && !"".equals(uid)) {
      buffer.append("\t");
      buffer.append("UID=");
      buffer.append(uid);
    }

    buffer.append("\t");
    buffer.append("CMPPCALL=");
    buffer.append(sendRequest.getCmppCall());

    buffer.append("\t");
    buffer.append("APITYPE=");
    buffer.append(sendRequest.getApiType());

    // 价格
    String price = sendRequest.getPrice();
    if (price != null && !"".equals(price)) {
      buffer.append("\t");
      buffer.append("PRICE=");
      buffer.append(price);
    }
    String extend = sendRequest.getExtend();
    if (extend != null && !"".equals(extend)) {
      buffer.append("\t");
      buffer.append("STAT_DESC=");
      buffer.append(extend);
    }
    // 补发标识
    String again_send = sendRequest.getAgain_send();
    if (again_send != null && !"".equals(again_send)) {
      buffer.append("\t");
      buffer.append("AGAIN_SEND=");
      buffer.append(again_send);
    }
    buffer.append("\t");
    buffer.append("CONTENT=");
    // CRLF is replaced before lone LF and CR so it becomes a single form feed, and tabs become
    // spaces. This keeps the record on one line with unambiguous separators: "a\r\nb\tc" becomes
    // "a\fb c".
    buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " "));
    return buffer.toString();
  }

  private static FileIntervalWriter fail_writer = new FileIntervalWriter("/Users/demo/Documents/12/",
          "fail_report", "txt", "yyyyMMdd");

  /**
   * Loads a local text file line by line onto the Redis list deduct_sms_indb in database 0, then
   * closes the pool; it does not touch the timeout scan.
   */
  public static void main(String[] args) {
    File file = new File("/Users/demo/Documents/1-1.txt");
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line = null;
      Jedis jedis = JedisUtil.getJedis(0);
      while ((line =reader.readLine() ) != null){
        jedis.lpush("deduct_sms_indb",line);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    JedisUtil.closePool();
  }

}

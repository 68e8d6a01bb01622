/*
 * Scans Redis database 5 for submitted messages still waiting for a receipt and turns those older
 * than submit_timeout into timeout records. The first pass takes the channel list from
 * ChannelInfoDAO and reads each channel's hash "submit_timeout_<channelId>". The second pass reads
 * the shared "submit_timeout" hash. In both hashes, the field is the key of a stored SendRequest
 * and the value is its send time in milliseconds. For an expired entry, the request is marked with
 * result "0" and msgId "1" and formatted by getSubmitString. writeRecord then counts it, appends
 * it to a file and passes it on to SmsNoReportTimeOutSync. After that the object key and the hash
 * field are removed. FlexibleWorker runs the same steps for one field of the shared hash.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.ChannelConnectionParameter;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 通道sp提交状态报告回执超时定时器
 *
 */
public class SmsSubmitTimeOutSync {
    private static Logger log = Logger.getLogger(SmsSubmitTimeOutSync.class);

    /**
     * Age limit in milliseconds, compared with System.currentTimeMillis() minus the stored send
     * time. With the default of 3000000, an entry sent 3,000,001 ms ago expires. An entry exactly
     * 3,000,000 ms old does not, because the test is strictly greater, and it waits for a later
     * run.
     */
    public static int submit_timeout = SystemMessage.getInteger("submit_timeout", 3000000);
    /**
     * Day stamp used in the counter key in writeRecord, so each calendar day is counted under a
     * new key.
     */
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Format of the SEND_TIME field written by getSubmitString.
     */
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
    /**
     * Receives records whose source is null or does not start with "inter". Both writers are
     * static, so every instance and every FlexibleWorker thread shares them.
     */
    private static FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path,"submit_fail_");

    private static String insert_submit_fail_path = SystemMessage.getString("insert_submit_fail_path","/data/flume/fail/inter_submit");
    /**
     * Receives records whose source starts with "inter".
     */
    private static FileIntervalWriter inter_writer = new FileIntervalWriter(insert_submit_fail_path,"submit_fail_");

    /**
     * Meant to be called repeatedly. Each call handles all entries that are due at that moment.
     * Any unchecked exception, such as a non-numeric send time rejected by Long.valueOf, ends the
     * whole pass in the outer catch and skips the remaining channels and the shared hash.
     */
    public void Sync() {
        try {
            List<ChannelConnectionParameter> list=ChannelInfoDAO.getChannelList();
            for (int i = 0; i < list.size(); i++) { //get all channel
                ChannelConnectionParameter  param = list.get(i);
                Iterator<String> it;
                String channelId = param.getChannelId();
                // Per-channel hash from database 5. The channelId of the loop is used for the
                // record, not the channel stored in the request.
                Map<String, String> map = JedisUtil.hgetAll(5,"submit_timeout_"+channelId);
                log.info(channelId+",submit_timeout size:"+map.size());
                if (map != null && map.size() > 0) {
                    it = map.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        long sendTime = Long.valueOf(map.get(key));	//记录发送时间
                        long now = System.currentTimeMillis();
                        // The object is loaded before the age check, so it is logged even when it
                        // has not expired.
                        SendRequest sendRequest = (SendRequest) JedisUtil.getObject(5,key);
                        log.info(channelId+",submit_timeout key:" + key + ",sendRequest:" + sendRequest + ",submit_timeout:"
                                + submit_timeout + ",sendTime:" + sendTime);

                        if((now - sendTime) >submit_timeout){
                            log.info("submit_timeout key:" + key + " is timeout");
                            // When the object has already gone (null), no record is written and
                            // only the stale hash field is dropped.
                            if (sendRequest != null) {
                                // Result "0" is written as RESULT and selects the "succ"
                                // description in getSubmitString. MsgId "1" is written as
                                // MESSAGEID.
                                sendRequest.setResult("0");
                                sendRequest.setMsgId("1");
                                //2.写入文件
                                try {
                                    // The object key is deleted only when writeRecord returns
                                    // normally; after an IOException the object and the hash
                                    // field both stay for a later run.
                                    writeRecord(sendRequest,channelId);
                                    //3.从redis缓存队列中删除超时数据
                                    JedisUtil.del(5,key);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                            // Reached after a successful write or when the object was null. This
                            // removes the field so the entry is not handled again.
                            JedisUtil.hdel(5, "submit_timeout_"+channelId, key);
                        }
                    }
                }
            }
            // Second pass over the shared hash. Here the channel comes from the stored SendRequest
            // itself.
            Map<String, String> map = JedisUtil.hgetAll(5,"submit_timeout");
            if (map != null && map.size() > 0) {
                Iterator<String> it = map.keySet().iterator();
                log.info("submit_timeout size:"+map.size());
                while (it.hasNext()) {
                    String key = it.next();
                    long sendTime = Long.valueOf(map.get(key));	//记录发送时间
                    long now = System.currentTimeMillis();
                    SendRequest sendRequest = (SendRequest) JedisUtil.getObject(5,key);
                    log.info("submit_timeout key:" + key + ",sendRequest:" + sendRequest + ",submit_timeout:"
                            + submit_timeout + ",sendTime:" + sendTime);

                    if((now - sendTime) >submit_timeout){
                        log.info("submit_timeout key:" + key + " is timeout");
                        if (sendRequest != null) {
                            sendRequest.setResult("0");
                            sendRequest.setMsgId("1");
                            //2.写入文件
                            try {
                                String channelId = sendRequest.getChannelId();
                                writeRecord(sendRequest,channelId);
                                //3.从redis缓存队列中删除超时数据
                                JedisUtil.del(5,key);
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Skipped through the continue above when writeRecord throws IOException,
                        // so the field is retried on the next run.
                        JedisUtil.hdel(5, "submit_timeout", key);
                    }
                }

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Parses the result with Integer.valueOf outside the try. A non-numeric result therefore
     * escapes as an unchecked exception, and callers set "0" before calling. The record goes to
     * exactly one of the two file writers, chosen by the source prefix.
     */
    public static void writeRecord(SendRequest sendRequest,String channelId) throws IOException {
        String res = sendRequest.getResult();
        String seqId = sendRequest.getSequenceId();
        String msgId = sendRequest.getMsgId();

        int result = Integer.valueOf(String.valueOf(res));
        String callMdn = sendRequest.getCallMdn();
        String taskId = sendRequest.getTaskId();
        String mdn = sendRequest.getMdn();
        String sn = sendRequest.getSn();
        String source = sendRequest.getSource();

        log.info("seqID:" + seqId + ",taskId:" + taskId+ ",mdn:" + mdn + ",callMdn:" + callMdn + ",msgid:" + msgId + ",sn:" + sn
                + ",source:" + source + ",result:" + result);
        String sign = ReplaceSignUtil.getContainsSign(sendRequest.getContent());

        // When the content has no signature per ReplaceSignUtil, the request's own sign is
        // prepended. This changes the SendRequest, so the CONTENT field written below carries it.
        if (StringUtils.isBlank(sign)) { //额外处理，如果sign为空，取 getSign()
            String temContent = sendRequest.getSign() + sendRequest.getContent();
            sendRequest.setContent(temContent);
        }

        String mgs = getSubmitString(sendRequest);

        try {
            // One counter per day and channel, for example
            // "stat_<yyyyMMdd>_timeout_count_<channelId>". It is incremented before the file
            // write, so a record whose write fails and is retried later is counted on each
            // attempt.
            String key = "stat_"+sdf.format(new Date()) + "_timeout_count_"+channelId;
            JedisUtil.incr(key);
            if(source != null && source.startsWith("inter")){
                inter_writer.writeRecord(mgs);
            }else{
                writer.writeRecord(mgs);
            }
            // Also forwards the formatted line, with source and task id, to
            // SmsNoReportTimeOutSync.
            SmsNoReportTimeOutSync.writeSubmitTimeOut(source,mgs,taskId);
        }catch (Exception e) {
            // Only an IOException cause is rethrown. Any other exception is swallowed after
            // printing, and the caller then deletes the Redis keys as if the record had been
            // written.
            e.printStackTrace();
            // The file writer wraps its IOException in a RuntimeException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
        }
    }

    /**
     * 单条submit超时处理任务
     */
    public class FlexibleWorker  implements Runnable{
        private String key;
        /**
         * Send time in milliseconds as read from the hash, captured when the worker is created.
         */
        private long sendTime;

        public FlexibleWorker(String key,long sendTime){
            this.key = key;
            this.sendTime = sendTime;

        }

        @Override
        public void run(){
            long now = System.currentTimeMillis();
            SendRequest sendRequest = (SendRequest) JedisUtil.getObject(5,key);
            log.info("submit_timeout key:" + key + ",sendRequest:" + sendRequest + ",submit_timeout:"
                    + submit_timeout + ",sendTime:" + sendTime);

            // The current time is taken when run() starts, not when the worker was built. A worker
            // queued for a while can therefore find an entry expired that was not expired at
            // creation.
            if((now - sendTime) >submit_timeout){
                log.info("submit_timeout key:" + key + " is timeout");
                if (sendRequest != null) {
                    String channelId = sendRequest.getChannelId();
                    sendRequest.setResult("0");
                    sendRequest.setMsgId("1");
                    //2.写入文件
                    try {
                        writeRecord(sendRequest,channelId);
                        //3.从redis缓存队列中删除超时数据
                        JedisUtil.del(5,key);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                JedisUtil.hdel(5, "submit_timeout", key);
            }
        }
    }

    /**
     * 拼接返回字符串
     *
     * @param sendRequest
     * @return
     */
    public static String getSubmitString(SendRequest sendRequest) {
        StringBuffer sb = new StringBuffer();
        sb.append("TASKID=");
        sb.append(sendRequest.getTaskId());
        sb.append("\t");
        sb.append("MESSAGEID=");
        sb.append(sendRequest.getMsgId());
        sb.append("\t");
        sb.append("SEQUENCENO=");
        sb.append(sendRequest.getSequenceId());
        sb.append("\t");
        sb.append("SIZES=");
        sb.append(sendRequest.getSize());
        sb.append("\t");
        sb.append("MDN=");
        sb.append(sendRequest.getMdn());
        sb.append("\t");
        sb.append("NUM=");
        sb.append(sendRequest.getNum());
        sb.append("\t");
        sb.append("RESULT=");
        sb.append(sendRequest.getResult());
        sb.append("\t");
        sb.append("CMPPCALL=");
        sb.append(sendRequest.getCmppCall());
        sb.append("\t");
        sb.append("APITYPE=");
        sb.append(sendRequest.getApiType());
        sb.append("\t");
        sb.append("DESC=");
        // DESC text comes from SystemMessage: result "0" maps to "succ", "99" to "network_fail",
        // and anything else, including null, to "fail".
        if ("0".equals(sendRequest.getResult())) {
            sb.append(SystemMessage.getString("succ"));
        } else if ("99".equals(sendRequest.getResult())) {
            sb.append(SystemMessage.getString("network_fail"));
        } else {
            sb.append(SystemMessage.getString("fail"));
        }
        sb.append("\t");
        sb.append("CALLMDN=");
        sb.append(sendRequest.getCallMdn());
        sb.append("\t");

        sb.append("SPID=");
        sb.append(sendRequest.getSpId());
        sb.append("\t");
        sb.append("SEND_TIME=");
        // 提交时候时间
        if(sendRequest.getSendTime() > 0){
            sb.append(REPORT_FORMAT.format(new Date(sendRequest.getSendTime())));
        }else{
            sb.append(REPORT_FORMAT.format(new Date()));
        }
        sb.append("\t");

        sb.append("CHANNELID=");
        sb.append(sendRequest.getChannelId());

        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            sb.append("\t");
            sb.append("SN=");
            sb.append(sn);
        }
        String source = sendRequest.getSource();
        if (source != null && !"".equals(source)) {
            sb.append("\t");
            sb.append("SOURCE=");
            sb.append(source);
        }
        String uid = sendRequest.getUserId();
        if (uid != null && !"".equals(uid)) {
            sb.append("\t");
            sb.append("UID=");
            sb.append(uid);
        }
        String again_send = sendRequest.getAgain_send();
        if (again_send != null && !"".equals(again_send)) {
            sb.append("\t");
            sb.append("AGAIN_SEND=");
            sb.append(again_send);
        }
        String price = sendRequest.getPrice();
        if (price != null && !"".equals(price)) {
            sb.append("\t");
            sb.append("PRICE=");
            sb.append(price);
        }
        String extend = sendRequest.getExtend();
        if (extend != null && !"".equals(extend)) {
            sb.append("\t");
            // The request's extend value is written under the key STAT_DESC.
            sb.append("STAT_DESC=");
            sb.append(extend);
        }
        sb.append("\t");
        sb.append("CONTENT=");
        // CRLF is replaced first, so one pair becomes a single \f rather than two. Tabs are
        // removed so they cannot split fields. For example, "a\r\nb\tc" becomes "a\fbc".
        sb.append(sendRequest.getContent().replaceAll("\r\n", "\f")
                .replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
        return sb.toString();
    }
    /**
     * Standalone utility, separate from the timeout logic. For each field of one fixed hash it
     * deletes the key "sign_saes_"+field in database 0 through a pipeline.
     */
    public static void main(String[] args){
        Jedis jedis = null;
        Pipeline pipe = null;
        try {
            Map<String, String> map = JedisUtil.hgetAll("ONE_MINUTE1193202402240827");
            if (map != null) {
                Iterator<String> it = map.keySet().iterator();
                int num=0;
                jedis = JedisUtil.getJedis(0);
                pipe = jedis.pipelined();
                while (it.hasNext()) {
                    num++;
                    // num is incremented before this check. At num 1000 the pipeline therefore
                    // flushes 999 queued deletes, and the 1000th is queued right after.
                    if(num%1000==0){
                        pipe.sync();
                    }
                    String key = it.next();
                    System.out.println(num+"=======sign_saes_"+key);
                    pipe.del("sign_saes_" + key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(pipe!=null){
                try {
                    // Flushes whatever deletes remain since the last batch of 1000.
                    pipe.sync();
                    pipe.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(jedis!=null){
                jedis.close();
            }
        }
    }
}

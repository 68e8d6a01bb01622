/*
 * Drains the queued messages of offline channels and writes each one out as a submit record plus
 * an "offline" report record. clearData gathers channel ids from the DAO's offline list. It adds
 * non-HTTP online channels whose connection status key reads "255", starts one PoolWorker thread
 * per id, and blocks on a CountDownLatch sized to that list. Each worker pops three Redis lists in
 * turn: "pm_"+id (using CHANNEL_QUEUE_INDEX), then "channel_yx_"+id and "channel_hy_"+id. It
 * parses every record as JSON and expands it into `size` entries. wirterFail formats each entry
 * and appends it through two static FileIntervalWriter instances that all workers share.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelOfflineClearDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class ClearOfflineChannelQueue {

	private Logger log = Logger.getLogger(ClearOfflineChannelQueue.class);

	/**
	 * Passed as the first argument only to the pm_ queue calls; the yx and hy queues use the
	 * JedisUtil overloads without it.
	 */
	private static int CHANNEL_QUEUE_INDEX=3;
	private static String mq_prefix="pm_";
	/**
	 * Overwritten for every thread started in clearData, so afterwards it refers only to the last
	 * worker; completion is tracked solely through the latch.
	 */
	private PoolWorker poolWorker;
	
	/**
	 * FastDateFormat is thread-safe, so this one instance can be used by all worker threads
	 * concurrently.
	 */
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Read once at class load; every worker appends through the same two writers below.
	 */
	private static String submit_fail_path=SystemMessage.getString("submit_fail_path");
	private static FileIntervalWriter submit_writer  = new FileIntervalWriter(submit_fail_path,"submit_fail_");
	
	private static String arrive_fail_path=SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer  = new FileIntervalWriter(arrive_fail_path,"arrive_fail_");

	public void clearData() {
		try {
			log.info("ClearOfflineChannelQueue start");
			// Status-255 channels are appended to this returned list in place, so the DAO must
			// hand back a modifiable list.
			List<String> channelOffline = ChannelOfflineClearDAO.getChannelOffline();
			List<String> channelOnline = ChannelOfflineClearDAO.getNoHttpChannelOnline();
			for (int i = 0; i < channelOnline.size(); i++) {
				String channelId = channelOnline.get(i);
				String status = JedisUtil.get("channel_conn_status_"+channelId);
				// Constant-first equals means a missing status key (null) simply leaves the
				// channel out.
				if("255".equals(status)) {
					channelOffline.add(channelId);
				}
			}
			//清理队列
			if (channelOffline != null && channelOffline.size() > 0) {
				log.info("channelOffline size:" + channelOffline.size());
				// Count equals the number of ids, including one listed twice; a duplicate starts
				// two workers that pop the same lists, and each record is still popped only once.
				CountDownLatch cdl = new CountDownLatch(channelOffline.size());
				for (int i = 0; i < channelOffline.size(); i++) {
					String channelId = channelOffline.get(i);
					
					log.info("start: " + channelId);
					poolWorker = new PoolWorker(channelId,cdl);
					poolWorker.start();
				}
				// Returns only after every worker has counted down in its finally block, failed
				// workers included; only InterruptedException is caught here.
				cdl.await();
			}
			log.info("ClearOfflineChannelQueue end");
		} catch (InterruptedException e) {
			log.error(e.getMessage(),e);
		}
	}

	/**
	 * One thread per channel; the three queues are drained one after another, never in parallel
	 * within a worker.
	 */
	public class PoolWorker extends Thread {

		// 通道ID
		private String channelId;
		//每一条消息发送时间
		public long send_time = System.currentTimeMillis();
		
		private CountDownLatch cdl;
		
		public PoolWorker(String channelId,CountDownLatch cdl) {
			MDC.put("channelId", channelId);
			this.channelId = channelId;
			this.cdl=cdl;
		}

		@Override
		public void run() {
			try {
				// The length is read once, so at most that many pops happen; records pushed later
				// stay for the next run, and if the list shrinks meanwhile the extra pops yield
				// null and are skipped.
				Long llen = JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+channelId);
				log.info(this.channelId+" size:"+llen);
				if (llen != null && llen > 0) {
					String record = null;
					for (int i = 0; i < llen; i++) {
						record = null;
						try {
							// A failed pop is printed and leaves record null, so that slot is
							// skipped without a retry.
							record = JedisUtil.rpop(CHANNEL_QUEUE_INDEX,mq_prefix+channelId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						log.info(record);
						if (record != null) {
							JSONObject json = JSONObject.parseObject(record);
							String spId = json.getString("spId");
							String taskId = json.getString("taskId");
							String content = json.getString("content");
							String source=json.getString("source");
							String again_send=json.getString("again_send");
							String callMdn = json.getString("callMdn");
							String mdn = json.getString("mdn");
							String size = json.getString("size");
							String sn = json.getString("sn");
							String uId = json.getString("uId");
							String price = json.getString("price");
							String cmppCall=json.getString("cmppCall");
							String apiType = json.getString("apiType");
							// size sets how many entries to write per record: taskId "T1", mdn
							// "138", size "2" gives msgIds T1_138_0 and T1_138_1, each producing
							// one submit and one report line. A non-numeric size throws and ends
							// this worker through the outer catch.
							if(size!=null && !"".equals(size)){
								int s=Integer.valueOf(size);
								for (int j = 0; j < s; j++) {
									String msgId = taskId+"_"+mdn+"_"+j;
									// The loop index i becomes SEQUENCENO, so it counts pops
									// within the current queue and restarts at 0 for each queue.
									wirterFail(spId,taskId,content,msgId,i,mdn,j,size,source,sn,callMdn,channelId,uId,price,again_send,apiType,cmppCall);
								}
							}
						}
						log.debug("que send finish!");
					}
				}
				// Second queue; this key has no CHANNEL_QUEUE_INDEX argument.
				llen = JedisUtil.llen("channel_yx_"+channelId);
				log.info("channel_yx_"+channelId+" size:"+llen);
				if (llen != null && llen > 0) {
					String record = null;
					for (int i = 0; i < llen; i++) {
						record = null;
						try {
							record = JedisUtil.rpop("channel_yx_"+channelId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						log.info(record);
						if (record != null) {
							JSONObject json = JSONObject.parseObject(record);
							String spId = json.getString("spId");
							String taskId = json.getString("taskId");
							String content = json.getString("content");
							String source=json.getString("source");
							String callMdn = json.getString("callMdn");
							String again_send=json.getString("again_send");
							String mdn = json.getString("mdn");
							String size = json.getString("size");
							String sn = json.getString("sn");
							String uId = json.getString("uId");
							String price = json.getString("price");
							String cmppCall=json.getString("cmppCall");
							String apiType = json.getString("apiType");
							// Same skip rule as the first loop, written as an early continue.
							if(size==null || "".equals(size)){
								continue;
							}
							int s=Integer.valueOf(size);
							for (int j = 0; j < s; j++) {
								String msgId = taskId+"_"+mdn+"_"+j;
								wirterFail(spId,taskId,content,msgId,i,mdn,j,size,source,sn,callMdn,channelId,uId,price,again_send,apiType,cmppCall);
							}
						}
					}
				}
				// Third queue, processed exactly like the second.
				llen = JedisUtil.llen("channel_hy_"+channelId);
				log.info("channel_hy_"+channelId+" size:"+llen);
				if (llen != null && llen > 0) {
					String record = null;
					for (int i = 0; i < llen; i++) {
						record = null;
						try {
							record = JedisUtil.rpop("channel_hy_"+channelId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						log.info(record);
						if (record != null) {
							JSONObject json = JSONObject.parseObject(record);
							String spId = json.getString("spId");
							String taskId = json.getString("taskId");
							String content = json.getString("content");
							String source=json.getString("source");
							String again_send=json.getString("again_send");
							String callMdn = json.getString("callMdn");
							String mdn = json.getString("mdn");
							String size = json.getString("size");
							String sn = json.getString("sn");
							String uId = json.getString("uId");
							String price = json.getString("price");
							String cmppCall=json.getString("cmppCall");
							String apiType = json.getString("apiType");
							if(size==null || "".equals(size)){
								continue;
							}
							int s=Integer.valueOf(size);
							for (int j = 0; j < s; j++) {
								String msgId = taskId+"_"+mdn+"_"+j;
								wirterFail(spId,taskId,content,msgId,i,mdn,j,size,source,sn,callMdn,channelId,uId,price,again_send,apiType,cmppCall);
							}
						}
					}
				}
			}catch(Exception e) {
				log.error(e.getMessage(), e);
			}finally {
				// countDown in finally guarantees clearData's await can return; the null check
				// lets a worker run without a latch.
				if(cdl != null) {
					cdl.countDown();
				}
			}
			log.info("PoolWorker Thread closed!channelId:" + this.channelId);
		}
	}

	/**
	 * Writes the submit line before the report line for the same msgId; writer exceptions
	 * propagate to the worker's catch. seqNo is used only by the submit line.
	 */
	private void wirterFail(String spId,String taskId,String content,
			String msgId, int seqNo, String mdn ,int num,String size,
			String source, String sn, String callMdn, String channelId, String uId,
			String price, String again_send, String apiType, String cmppCall) throws Exception{
		String submitStr = getSubmitString(spId,taskId,content,msgId, seqNo, mdn, num,size,sn,source,callMdn,channelId,uId,price,again_send,apiType,cmppCall);
		submit_writer.writeRecord(submitStr);
		log.info("offline sms_submit,"+submitStr);
		String arriveStr = getReportString(spId,taskId,msgId,mdn, num,size,sn,source,callMdn,channelId,content,uId,price,again_send,apiType,cmppCall);
		arrive_writer.writeRecord(arriveStr);
		log.info("offline sms_report,"+arriveStr);
	}
	
	/**
	 * Builds one tab-separated KEY=VALUE line with fixed RESULT=0 and DESC=succ. Null mandatory
	 * values are appended as the text "null", optional fields are added only when non-empty, and
	 * content must be non-null.
	 */
	public String getSubmitString(String spId,String taskId,String content ,String msgId, int seqNo,
			String mdn,int num,String size,String sn,String source,
			String callMdn, String channelId, String uId, String price, String again_send, String apiType, String cmppCall) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(taskId);
		buffer.append("\t");
		buffer.append("MESSAGEID=");
		buffer.append(msgId);
		buffer.append("\t");
		buffer.append("SEQUENCENO=");
		buffer.append(seqNo);
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(size);
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(num);
		buffer.append("\t");
		buffer.append("RESULT=0");
		buffer.append("\t");
		buffer.append("DESC=succ");
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(callMdn);
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(cmppCall);
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(apiType);
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(spId);
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// Send time is formatted as yyyy-MM-dd HH:mm:ss at the moment the line is built, not taken
		// from the queued record.
		buffer.append(FORMAT.format(new Date()));
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(channelId);
		// isNotBlank also drops a whitespace-only again_send, whereas the fields below are dropped
		// only when null or exactly empty.
		if (StringUtils.isNotBlank(again_send)) {
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		if(sn != null && !"".equals(sn)) {
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		if(source != null && !"".equals(source)) {
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		if(uId != null && !"".equals(uId)) {
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uId);
		}
		if(price != null && !"".equals(price)) {
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Line breaks become form feeds and tabs are removed so the content cannot split the
		// one-line, tab-separated record: "a\r\nb\tc" becomes "a\fbc". CONTENT is kept last.
		buffer.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		return buffer.toString();
	}
	
	
	/**
	 * Report counterpart with fixed RESULT=1 and DESC=offline; its field order differs from the
	 * submit line (SPID first, SOURCE before SN), so parsers should go by key.
	 */
	public static String getReportString(String spId,String taskid,String msgId,String mdn,int num,String size,
			String sn,String source,String calMdn,String channelId,String content,String uId,String price,
			String again_send,String apiType,String cmppCall) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spId);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=");
		buff.append(channelId);
		buff.append("\t");
		buff.append("CALLMDN=");
		buff.append(calMdn);
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		buff.append("RESULT=");
		buff.append("1");
		buff.append("\t");
		buff.append("DESC=");
		buff.append("offline");
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		// Arrival time uses the compact yyyyMMddHHmmss form, while SENDTIME below is raw epoch
		// milliseconds.
		String reportTime = REPORT_FORMAT.format(new Date());
		buff.append(reportTime);
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		buff.append("CMPPCALL=");
		buff.append(cmppCall);
		buff.append("\t");
		buff.append("APITYPE=");
		buff.append(apiType);
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(System.currentTimeMillis());
		if (StringUtils.isNotBlank(again_send)) {
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		if(source != null && !"".equals(source)) {
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		if(sn != null && !"".equals(sn)) {
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		if(uId != null && !"".equals(uId)) {
			buff.append("\t");
			buff.append("UID=");
			buff.append(uId);
		}
		if(price != null && !"".equals(price)) {
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		buff.append("\t");
		buff.append("CONTENT=");
		// Same content sanitising as the submit line, so both files carry identical CONTENT
		// values.
		buff.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		return buff.toString();
	}
}

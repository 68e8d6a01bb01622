/*
 * Runs two alarm checks on every call. First, when the audit_alarm system config equals "true", a
 * counter in Redis key audit_task_alarm_time acts as a gate. Below audit_alarm_cycle it is raised
 * by 2; once it reaches the cycle, pending normal and API audit counts are fetched. If either is
 * positive, an alarm goes out by SMS, email or AlarmUtil.sendWeCatAlarm, chosen by
 * audit_alarm_type, and the counter is reset to 0. Second, API tasks audited before a timeout
 * cutoff but still unsent are counted, and an SMS is sent when the count equals the one stored at
 * the previous check. Exceptions are only printed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AlarmLogDAO;
import cn.com.talrolor.dao.ApiAuditTaskAlarmDAO;
import cn.com.talrolor.dao.AuditTaskAlarmDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 任务审核告警定时任务
 * 
 * 
 */
public class AuditTaskAlarm implements SyncInterface {
	private static Logger log = Logger.getLogger(AuditTaskAlarm.class);

	private static String key = "audit_task_alarm_time";
	private static String auditTaskAlarmContent = SystemMessage.getString("auditTaskAlarmContent");
	private static Integer audit_alarm_type = SystemMessage.getInteger("audit_alarm_type",1);
	private static Integer audit_alarm_cycle = SystemMessage.getInteger("audit_alarm_cycle",30);


	/**
	 * 已经审核通过或者驳回超过指定分钟数，状态仍未发送的任务
	 */
	private static FastDateFormat smf  =FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static Integer audit_timeout_minute = SystemMessage.getInteger("audit_timeout_minute",15);
	private static String auditTaskNoSendAlarmContent = SystemMessage.getString("auditTaskNoSendAlarmContent", "【告警】{name}审核通过或者驳回状态未发送数量{1}");
	private static String auditTaskNoSendAlarmMobile = SystemMessage.getString("auditTaskNoSendAlarmMobile", "13000000000");
	private static String auditTaskNoSendAlarmPlatForm = SystemMessage.getString("system_title");

	
	@Override
	public void sync() {
		try {
			String audit_alarm = AuditTaskAlarmDAO.getSystemConfig("audit_alarm");
			log.info("audit_alarm:"+audit_alarm);
			if(audit_alarm!=null&&"true".equals(audit_alarm)){
				String time = JedisUtil.get(key);
				// A null value goes to the increment branch. Example: with cycle 30 and step 2,
				// the value climbs 0, 2 and so on up to 30, so the check fires on the 16th call
				// after a reset.
				if(time!=null&&Integer.valueOf(time)>=audit_alarm_cycle){
					//获取未审核的任务，如果有，就要进行告警
					int apiCount = ApiAuditTaskAlarmDAO.hasApiAuditTask();
					int count = AuditTaskAlarmDAO.hasAuditTask();
					log.info("有"+count+"条任务需要审核！,有"+apiCount+"条接口任务需要审核！");

					if(count>0||apiCount>0){
						// {1} in the template takes the normal task count and {2} the API task
						// count.
						String content = auditTaskAlarmContent.replace("{1}", count+"");
						content = content.replace("{2}", apiCount+"");

						log.info("告警内容如下："+content);
						//告警
						if(1 == audit_alarm_type){
							log.info("任务审核进入短信告警！");

							//短信告警，发送到所有配置的手机号
							List<String> list = AuditTaskAlarmDAO.getAllPhone();
							for (int i = 0; i < list.size(); i++) {
								String mobile = list.get(i);
								// Null or empty numbers are skipped.
								if(mobile!=null&&!"".equals(mobile)){
									AlarmUtil.sendSms(content, mobile);
								}
							}
						}else if(2 == audit_alarm_type){
							log.info("任务审核进入邮件告警！");

							//邮箱告警,先判断一下是否配置了邮箱。有几个配置，就发几次
							 AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
							List<Map<String, String>> emails = alarmLogDAO.getAlarmEmail();
							// One email per configured mailbox row; no rows means no email.
							if(emails!=null&&emails.size()>0){
								for (int j = 0; j <emails.size(); j++) {
									Map<String, String> map = emails.get(j);
									String host  =  map.get("server_host");
									String  send_mail  = map.get("send_email");
									String receive_mail = map.get("receive_email");
									String passwd  = map.get("mail_password");
									String subject  = map.get("subject");
									//邮箱告警
									AlarmUtil.sendEmail(content, host, send_mail, passwd, receive_mail, subject);
								}
								
							}
						}else if(3== audit_alarm_type){
							log.info("任务审核进入企业微信告警！");
					        AlarmUtil.sendWeCatAlarm(content,"");
						}
						
					}
					JedisUtil.set(key, "0");
				}else{
					log.info("触发时间未到，time："+time);

					JedisUtil.incrBy(key, 2L);
				}
			}

			// Cutoff time is now minus audit_timeout_minute; with the default 15, a run at
			// 10:30:00 gives 10:15:00. The product is computed in int arithmetic.
			String time = smf.format(System.currentTimeMillis()-(audit_timeout_minute*60*1000));
			//查询审核后超时仍未发送的任务数量
	    	int apiCount = ApiAuditTaskAlarmDAO.hasApiAuditNoSendTask(time);

			if(apiCount>0){
				log.info("任务审核进入短信告警！");
				String lastapiCount = JedisUtil.get("auditTaskNoSendAlarmCount");
				// The first positive count is only stored, so the SMS needs at least two checks
				// with the same count.
				if(lastapiCount==null||"".equals(lastapiCount)){

					JedisUtil.set("auditTaskNoSendAlarmCount", apiCount+"");

				}else{
					//判断两次数据时否一样，如果一样就要发送短信
					if(Integer.valueOf(lastapiCount).intValue()==apiCount){
						String content = auditTaskNoSendAlarmContent.replace("{1}", apiCount+"");
						content = content.replace("{name}", auditTaskNoSendAlarmPlatForm);
						//直接告警
						AlarmUtil.sendSms(content, auditTaskNoSendAlarmMobile);
					}else{
						JedisUtil.set("auditTaskNoSendAlarmCount", apiCount+"");
					}
				}
			}


		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

/*
 * Sends a periodic alarm about templates waiting for review. It is gated by a system config flag
 * and by a counter kept in Redis under audit_template_alarm_time. Each sync call either advances
 * the counter or, once the counter reaches the cycle, does the alarm work. That work counts
 * pending templates, sends the message by SMS, email or AlarmUtil.sendWeCatAlarm according to
 * audit_alarm_type, and resets the counter to zero. Any exception is printed and swallowed, so the
 * caller keeps running.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AlarmLogDAO;
import cn.com.talrolor.dao.AuditTaskAlarmDAO;
import cn.com.talrolor.dao.AuditTemplateDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AuditTemplateAlarm implements SyncInterface {
	
	private static Logger log=Logger.getLogger(AuditTemplateAlarm.class);

	private static String key="audit_template_alarm_time";
	private static String auditTemplateAlarmContent=SystemMessage.getString("auditTemplateAlarmContent");
	private static Integer audit_alarm_type=SystemMessage.getInteger("audit_alarm_type",1);//告警方式，1：短信告警；2：邮件告警；3：企业微信告警
	private static Integer audit_template_alarm_cycle=SystemMessage.getInteger("audit_template_alarm_cycle",6);//告警触发周期，默认6
	
	@Override
	public void sync() {
		try {
			String audit_alarm=AuditTaskAlarmDAO.getSystemConfig("audit_template_alarm");
			log.info("audit_alarm:"+audit_alarm);
			
			// Any value other than exactly "true" turns the alarm off, including a missing config
			// entry.
			if(audit_alarm != null && "true".equals(audit_alarm)) {
				String time=JedisUtil.get(key);
				
				// A missing counter goes to the else branch and is incremented. A non-numeric
				// value makes Integer.valueOf throw, which the outer catch swallows, leaving the
				// counter unchanged.
				if(time != null && Integer.valueOf(time)>=audit_template_alarm_cycle) {
					int count=AuditTemplateDAO.hasAuditTemplate();
					log.info("有"+count+"条模版需要审核！");
					
					if(count > 0) {
						// The count fills the {1} placeholder of the configured message, so with 3
						// pending templates "{1} to review" becomes "3 to review".
						String content=auditTemplateAlarmContent.replace("{1}", count+"");
						
						if(1 == audit_alarm_type) {
							log.info("模版审核进入短信告警！");
							List<String> list=AuditTaskAlarmDAO.getAllPhone();
							
							for(int i=0;i<list.size();i++) {
								String mobile=list.get(i);
								
								// Null or empty numbers are skipped so one bad row does not stop
								// the remaining recipients.
								if(mobile == null || "".equals(mobile)) {
									continue;
								}
								
								AlarmUtil.sendSms(content, mobile);
							}
						}else if(2 == audit_alarm_type) {
							log.info("模版审核进入邮件告警！");
							AlarmLogDAO alarmLogDAO=new AlarmLogDAO();
							List<Map<String, String>> emails=alarmLogDAO.getAlarmEmail();
	
	
							if(emails != null && emails.size() > 0) {
								for(int j=0;j<emails.size();j++) {
									Map<String, String> map=emails.get(j);
									String host=map.get("server_host");
									String send_mail=map.get("send_email");
									String receive_mail=map.get("receive_email");
									String passwd=map.get("mail_password");
									String subject=map.get("subject");
									
									AlarmUtil.sendEmail(content, host, send_mail, passwd, receive_mail, subject);
								}
							}
						}else if(3 == audit_alarm_type) {
							log.info("模版审核进入企业微信告警！");
							AlarmUtil.sendWeCatAlarm(content,"");
						}
		
					}
					
					// The reset runs even when no template is pending, so a zero count still
					// restarts the full cycle.
					JedisUtil.set(key, "0");
				}else {
					log.info("触发时间未到，time："+time);
					// If incrBy adds 2 as Redis INCRBY does, then with the default cycle of 6 the
					// counter reads 0, 2, 4, 6 after a reset, and the alarm goes out on the fourth
					// call.
					JedisUtil.incrBy(key, 2L);
				}
				
			}

		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
}

/*
 * Drops daily partitions of cmpp_report, cmpp_report_resp and cmpp_reply for the day
 * cmpp_report_time days ago (2 by default), plus cmppreport_before_day earlier days (0 by
 * default). It also removes long_report data against a date long_report_time days back. delete
 * maps a day offset to a "yyyyMMdd" suffix and picks the DAO call by type. Any type other than
 * "report" or "resp" goes to the reply partition.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelSpeedMonitorDAO;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ClearExpireCmppReportRecord {

	private static Logger logger = Logger.getLogger(ClearExpireCmppReportRecord.class);

	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

	private int backup_data_period = SystemMessage.getInteger("backup_data_period",10);

	private  static Integer backup_day = SystemMessage.getInteger("cmpp_report_time",2);//保留天数

	private  static Integer long_report = SystemMessage.getInteger("long_report_time",2);//保留天数

	private  static Integer before_day = SystemMessage.getInteger("cmppreport_before_day",0);//往前几天分区

	public void clearData() {

		deleteCmppReport();
		deleteCmppReportResp();
		deleteCmppReply();
		deleteLongReport();

	}    

	public void deleteLongReport(){
		// LocalDate has no time part, and its toString gives "yyyy-MM-dd" text. With the default
		// of 2, the DAO receives the date two days before today and does the comparison itself.
		LocalDate now = LocalDate.now();
		LocalDate tenDaysAgo = now.plusDays(-long_report);
		ChannelSpeedMonitorDAO.deleteLongReport(tenDaysAgo.toString());
		logger.info("delete long_report 小于:"+tenDaysAgo);
	}
	
	public void deleteCmppReport(){

		delete(backup_day, "report");

		// The loop adds i+1, so with backup_day 2 and before_day 2 the days touched are 2, 3 and 4
		// days ago.
		for(int i=0;i<before_day;i++){
			logger.info("before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"report");
		}
	}
	
	public void deleteCmppReportResp(){

		delete(backup_day, "resp");

		for(int i=0;i<before_day;i++){
			logger.info("before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"resp");
		}
	}
	
	public void deleteCmppReply() {

		delete(backup_day, "reply");

		for(int i=0;i<before_day;i++){
			logger.info("before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"reply");
		}
	}
	
	private void delete(int backup_day,String type){
		Calendar calendar = Calendar.getInstance();
		// Whole days are subtracted from the current instant, so the time of day survives until
		// the format and parse below drop it.
		calendar.add(Calendar.DATE, - backup_day);

		Date time = calendar.getTime();
		String dateStr = sdf.format(time);
		logger.info(type+",start backup submit day:"+dateStr);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//小写的mm表示的是分钟

		Calendar startcalendar = Calendar.getInstance();
		Calendar endcalendar = Calendar.getInstance();
		try {
			// Parsing the formatted date yields midnight of the target day. Only startcalendar is
			// used for the suffix; endcalendar's next-day value is not read afterwards.
			Date backupDay = sdf.parse(dateStr);
			startcalendar.setTime(backupDay);
			endcalendar.setTime(backupDay);
			endcalendar.add(Calendar.DATE, 1);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		String startdateStr = "";
		String enddateStr = "";
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");

		// Example: an offset of 3 gives the year, month and day three days before today as eight
		// digits, and the log prefixes them with "p".
		String day = sdf2.format(startcalendar.getTime());
		try {
			if("report".equals(type)) {
				ChannelSpeedMonitorDAO.deleteCmppReportPartition(day);
				logger.info("delete cmpp_report Partition:p" + day);
			}else if("resp".equals(type)){
				ChannelSpeedMonitorDAO.deleteCmppReportRespPartition(day);
				logger.info("delete cmpp_report_resp Partition:p" + day);
			}else{
				ChannelSpeedMonitorDAO.deleteCmppReplyPartition(day);
				logger.info("delete cmpp_reply Partition:p" + day);
			}
		} catch (Exception e) {
			logger.error(type+",备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(), e);
		}
	}
}

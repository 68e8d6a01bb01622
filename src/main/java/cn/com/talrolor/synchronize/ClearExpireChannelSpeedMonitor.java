/*
 * Drops daily partitions of four speed-statistics tables: channel_speed, cmpp_speed,
 * channel_report_speed and sms_http_bill_speed. clearData runs one method per table. Each drops
 * the partition for the day speed_time days ago (7 by default), then speed_before_day further days
 * before it (0 by default). delete turns a day offset into a "yyyyMMdd" partition suffix and
 * dispatches on the type string to the matching ChannelSpeedMonitorDAO call. Errors are logged per
 * day, so one failed drop does not stop the rest.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelSpeedMonitorDAO;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ClearExpireChannelSpeedMonitor {

	private static Logger logger = Logger.getLogger(ClearExpireChannelSpeedMonitor.class);

	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

	private int backup_data_period = SystemMessage.getInteger("backup_data_period",10);

	/**
	 * Static, so the setting is read once when the class loads and shared by all instances.
	 */
	private  static Integer backup_day = SystemMessage.getInteger("speed_time",7);//保留天数

	private  static Integer before_day = SystemMessage.getInteger("speed_before_day",0);//往前几天分区

	public void clearData() {

		// The four tables are independent; each call catches its own DAO errors inside delete, so
		// a failure in one does not skip the others.
		deleteChannelSpeedMonitor();
		deleteCmppSpeedMonitor();
		deletesmsChannelReportSpeed();
		deleteHttpBillSpeed();

	}    
	
	public void deleteChannelSpeedMonitor(){

		delete(backup_day, "channel_speed");

		// i starts at 0, so with backup_day 7 and before_day 3 the days touched are 7, 8, 9 and 10
		// days ago.
		for(int i=0;i<before_day;i++){
			logger.info("channel_speed before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"channel_speed");
		}
	}
	
	public void deleteCmppSpeedMonitor(){

		delete(backup_day, "cmpp_speed");

		for(int i=0;i<before_day;i++){
			logger.info("cmpp_speed before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"cmpp_speed");
		}
	}
	
	public void deleteHttpBillSpeed() {

		delete(backup_day, "sms_http_bill_speed");

		for(int i=0;i<before_day;i++){
			logger.info("sms_http_bill_speed before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"sms_http_bill_speed");
		}
	}

	public void deletesmsChannelReportSpeed() {

		delete(backup_day, "channel_report_speed");

		for(int i=0;i<before_day;i++){
			logger.info("channel_report_speed before_day:"+before_day+",backup_day:"+backup_day);
			delete(backup_day+i+1,"channel_report_speed");
		}
	}
	
	private void delete(int backup_day,String type){
		Calendar calendar = Calendar.getInstance();
		// Subtracting whole days from now keeps the current time of day; the format and parse
		// below reduce it to the date alone.
		calendar.add(Calendar.DATE, - backup_day);

		Date time = calendar.getTime();
		String dateStr = sdf.format(time);
		logger.info(type+",start backup channel_speed day:"+dateStr);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//小写的mm表示的是分钟

		Calendar startcalendar = Calendar.getInstance();
		Calendar endcalendar = Calendar.getInstance();
		try {
			// The round trip through "yyyy-MM-dd" truncates to midnight of the target day.
			// endcalendar moves to the next midnight, but only startcalendar feeds the partition
			// suffix.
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

		// The suffix is the eight-digit year, month and day of the target date; the log shows it
		// with a "p" prefix as the partition name.
		String day = sdf2.format(startcalendar.getTime());
		try {
			// A type string matching none of the four branches calls no DAO method and logs
			// nothing.
			if("channel_speed".equals(type)) {
				ChannelSpeedMonitorDAO.deleteChannelSpeedMonitorPartition(day);
				logger.info("delete channel_speed Partition:p" + day);
			}else if("cmpp_speed".equals(type)){
				ChannelSpeedMonitorDAO.deleteCmppSpeedMonitorPartition(day);
				logger.info("delete cmpp_speed Partition:p" + day);
			}else if("channel_report_speed".equals(type)) {
				ChannelSpeedMonitorDAO.deleteChannelReportSpeedPartition(day);
				logger.info("delete channel_report_speed Partition:p" + day);
			}else if("sms_http_bill_speed".equals(type)){
				ChannelSpeedMonitorDAO.deleteHttpBillSpeedPartition(day);
				logger.info("delete sms_http_bill_speed Partition:p" + day);
			}
		} catch (Exception e) {
			logger.error(type+",备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(), e);
		}
	}

}

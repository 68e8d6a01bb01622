/*
 * Archives and then deletes send-task rows for one calendar day, or a run of consecutive earlier
 * days, in slices of a fixed number of minutes. sync reads backup_day (default 62) and before_day
 * (default 0) and calls backupData once per day, moving further back each time. backupData finds
 * midnight of the target day and walks to the next midnight. For each slice it first calls
 * backupSendTaskList with the day's yyyyMM month key, then deleteSendTask on the same range, so
 * rows are copied before they are removed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SendTaskBackupDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SendTaskBackupSync implements SyncInterface {
	private static Logger logger = Logger.getLogger(SendTaskBackupSync.class);
	/**
	 * Month key passed to the DAO with every slice.
	 */
	private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
	
	private int backup_data_period;

	public SendTaskBackupSync(){
		// Slice length in minutes; it must be positive for the slice loop to advance, and the
		// default 10 gives 144 slices per day.
		backup_data_period = SystemMessage.getInteger("backup_data_period", 10);
	}
	
	@Override
	public void sync() {
		Integer backup_day = SystemMessage.getInteger("backup_day", 62);
		backupData(backup_day);
		
		// With the default of 0, only the single day backup_day days ago is processed. Each extra
		// pass handles backup_day + i + 1 days ago.
		Integer before_day = SystemMessage.getInteger("before_day", 0);
		for (int i = 0;i < before_day;i++) {
			logger.info("before_day:" + before_day + ",backup_day:" + backup_day);
			backupData(backup_day+i+1);
		}
		
	}
	
	private void backupData(int backup_day) {
		SendTaskBackupDao sendTaskBackupDao = new SendTaskBackupDao();

		Calendar calendar = Calendar.getInstance();
		// Only the date moves back; the time of day stays the current one until it is truncated
		// below.
		calendar.add(Calendar.DATE, -backup_day);
		Date time = calendar.getTime();//备份指定天数的提交时间
		String dateStr = sdf.format(time);
		logger.info("start backup task day:" + dateStr);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date day = null;
		Calendar startcalendar = Calendar.getInstance();
		Calendar endcalendar = Calendar.getInstance();
		try {
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so a run at 14:37
			// starts slicing from 00:00 of the target day.
			day = sdf.parse(dateStr);
			startcalendar.setTime(day);
			endcalendar.setTime(day);
			// Next midnight is the stop point, so each call covers exactly one calendar day.
			endcalendar.add(Calendar.DATE, 1);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Taken from the target day itself; every slice lies within that day, so all of them share
		// one month key.
		String monthStr = smf.format(time);
		try {
			while (startcalendar.before(endcalendar)) {
				//每次备份backup_data_period分钟的数据
				String startdateStr = sdf1.format(startcalendar.getTime());
				startcalendar.add(Calendar.MINUTE, backup_data_period);
				String enddateStr = sdf1.format(startcalendar.getTime());
				// Clamps the last slice when the period does not divide 1440 minutes: with 7
				// minutes the last slice starts at 23:55 and would end at 00:02, so it ends at
				// 00:00 instead.
				if(startcalendar.after(endcalendar))
					enddateStr = sdf1.format(endcalendar.getTime());
				int backup_total_size = sendTaskBackupDao.backupSendTaskList(startdateStr, enddateStr, monthStr);
				int delete_total_size = sendTaskBackupDao.deleteSendTask(startdateStr,enddateStr);
				logger.info("start:" + startdateStr + ",end:" + enddateStr + ",backup_total_size:" + backup_total_size + ",delete_total_size:" + delete_total_size);
			}
		} catch (Exception e) {
			logger.error("sms_send_task备份异常:",e);
		}
	}
	
	public static void main(String[] args) {
		// Sets up database access so the job can run on its own outside the scheduler.
		DbUtil.configure();
		SendTaskBackupSync sendTaskBackupSync = new SendTaskBackupSync();
		sendTaskBackupSync.sync();
	}

}

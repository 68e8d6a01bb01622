/*
 * Works out the day that lies clear_noreport_day days back (default 1) and its following day, both
 * as yyyy-MM-dd strings. It passes them to SendSubmitNoReportBackupDao.clearSendSubmitList and
 * logs the count returned, or logs the error if the call fails.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SendSubmitNoReportBackupDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ClearSubmitNoReportSync implements SyncInterface {
	private static Logger logger = Logger.getLogger(ClearSubmitNoReportSync.class);
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

	@Override
	public void sync() {
		Integer backup_day=SystemMessage.getInteger("clear_noreport_day", 1);
		backupData(backup_day);
	}

	private void backupData(int backup_day) {
		SendSubmitNoReportBackupDao sendSubmitNoReportBackupDao = new SendSubmitNoReportBackupDao();
		Calendar calendar = Calendar.getInstance();
		// Example: run at any time on the 10th with backup_day 1; dateStr is the 9th and
		// enddateStr the 10th.
		calendar.add(Calendar.DAY_OF_MONTH, -backup_day);
		Date time = calendar.getTime();
		
		String dateStr = sdf.format(time);
		logger.info("start backup sms_submit_noreport day:" + dateStr);
		// Shadows the static sdf; parsing the formatted string truncates the time to midnight
		// before the day is added.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar startcalendar = Calendar.getInstance();
		Calendar endcalendar = Calendar.getInstance();
		try {
			Date backupDay = sdf.parse(dateStr);
			startcalendar.setTime(backupDay);
			endcalendar.setTime(backupDay);
			endcalendar.add(Calendar.DAY_OF_MONTH, 1);
		} catch (ParseException e1) {
			logger.info(e1.getMessage(), e1);
		}
		String enddateStr = sdf.format(endcalendar.getTime());
		try {
			int clear_total_size = sendSubmitNoReportBackupDao.clearSendSubmitList(dateStr,enddateStr);
			logger.info("start:" + dateStr + ",end:" + enddateStr + ",clear_total_size:" + clear_total_size);
		} catch (Exception e) {
			logger.error("sms_submit_noreport清理异常,start:" + dateStr+ ",end:" + enddateStr+e.getMessage(), e);
		}
	}

	/**
	 * DbUtil.configure must run before the DAO is used.
	 */
	public static void main(String[] args) {
		DbUtil.configure();
		ClearSubmitNoReportSync sendSubmitBackupSync = new ClearSubmitNoReportSync();
		sendSubmitBackupSync.sync();
	}

}

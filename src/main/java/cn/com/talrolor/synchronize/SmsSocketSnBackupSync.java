/*
 * Moves sms_socket_sn rows of old days into backup tables. For one calendar day a set number of
 * days back, backupData walks the day in slices of backup_data_period minutes and, for each slice,
 * asks SmsSocketSnBackupDao first to copy the rows into the month's backup and then to delete
 * them. sync handles backup_day first and then before_day further, older days. The settings come
 * from SystemMessage with defaults 62, 0 and 10.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SmsSocketSnBackupDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SmsSocketSnBackupSync implements SyncInterface
{
	private static Logger logger = Logger.getLogger(SmsSocketSnBackupSync.class);

	/**
	 * smf yields the yyyyMM month key passed as monthStr to the backup call.
	 */
	private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * With the default of 10 minutes, a day is split into 144 slices.
	 */
	private int backup_data_period = SystemMessage.getInteger("backup_data_period", 10); //每批次的时间跨度，单位分钟，1个小时是60，30分钟是30

	@Override
	public void sync()
	{
		Integer backup_day = SystemMessage.getInteger("backup_day", 62);

		backupData(backup_day);

		Integer before_day = SystemMessage.getInteger("before_day", 0);

		// With backup_day 62 and before_day 3, the days handled are 62, 63, 64 and 65 days back,
		// because day 62 runs once before the loop and the loop starts at day 63.
		for (int i = 0; i < before_day; i++)
		{
			logger.info("before_day:" + before_day + ",backup_day:" + backup_day);
			backupData(backup_day + i + 1);
		}
	}

	private void backupData(int backup_day)
	{
		//创建dao
		SmsSocketSnBackupDao smsSocketSnBackupDao = new SmsSocketSnBackupDao();

		//获取backup_day天前的日期
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -backup_day);
		Date time = calendar.getTime();

		// Formatting to yyyy-MM-dd and parsing back drops the time of day, so the range runs from
		// midnight to the next midnight.
		String dateStr = sdf.format(time);

		logger.info("start backup submit day:" + dateStr);

		// This local sdf hides the static FastDateFormat of the same name, with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar startcalendar = Calendar.getInstance();
		Calendar endcalendar = Calendar.getInstance();
		try
		{
			//根据给定的时间
			Date backupDay = sdf.parse(dateStr);

			startcalendar.setTime(backupDay);
			endcalendar.setTime(backupDay);
			//结束时间为次日0点
			endcalendar.add(Calendar.DATE, 1);

		} catch (ParseException e1)
		{
			e1.printStackTrace();
		}

		//对日期格式化
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//获取年月
		String monthStr = smf.format(time);

		//定义出起始时间
		String startdateStr = "";
		String enddateStr = "";
		try
		{
			// With 10 minutes, the first slice is 00:00:00 to 00:10:00 and the last is 23:50:00 to
			// the next midnight; neighbouring slices share their end points.
			while (startcalendar.before(endcalendar))
			{
				startdateStr = sdf1.format(startcalendar.getTime());

				//添加backup_data_period分钟
				startcalendar.add(Calendar.MINUTE, backup_data_period);

				enddateStr = sdf1.format(startcalendar.getTime());

				//超出结束时间则取结束时间
				if (startcalendar.after(endcalendar))
					enddateStr = sdf1.format(endcalendar.getTime());

				//将sms_socket_sn里面的表数据备份到backup_sms_socket_sn
				int backup_total_size = smsSocketSnBackupDao.backupSocketSnList(startdateStr, enddateStr, monthStr);

				//将sms_socket_sn表里面的数据进行删除
				int delete_total_size = smsSocketSnBackupDao.deleteSocketSn(startdateStr, enddateStr);

				logger.info("start:" + startdateStr + ",end:" + enddateStr + ",backup_total_size:" + backup_total_size + ",delete_total_size:" + delete_total_size);
			}

		} catch (Exception e)
		{
			// An exception ends the remaining slices of this day only; sync still goes on to later
			// days.
			logger.error("sms_socket_sn备份异常,start:" + startdateStr + ",end:" + enddateStr + e.getMessage(), e);
		}
	}

	public static void main(String[] args)
	{
		// DbUtil is configured first because the DAO calls need it outside the normal start-up.
		DbUtil.configure();

		SmsSocketSnBackupSync sendSubmitBackupSync = new SmsSocketSnBackupSync();

		sendSubmitBackupSync.sync();
	}
}

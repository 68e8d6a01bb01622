/*
 * Walks single days through SendSubmitNoReportBackupDao in slices of backup_data_period minutes,
 * calling its backup method with the month string and then its delete method for each slice. sync
 * starts backup_day days back and adds before_day further passes, each one a day older. After a
 * day is walked, a zero day count from the DAO makes it drop that day's partition. An exception
 * stops only the current day's pass.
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

public class SendSubmitNoReportBackupSync implements SyncInterface {

    private static Logger logger = Logger.getLogger(SendSubmitNoReportBackupSync.class);
    private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Read once per instance. It must be positive for the loop to advance; the default 10 gives
     * 144 slices a day.
     */
    private int backup_data_period = SystemMessage.getInteger("backup_data_period", 10);
    @Override
    public void sync() {
        Integer backup_day =  SystemMessage.getInteger("backup_day", 62);
        backupData(backup_day);
        // Each extra pass goes i + 1 more days back. The default 0 leaves only the first pass.
        Integer before_day = SystemMessage.getInteger("before_day", 0);
        for(int i = 0; i < before_day; ++i){
            logger.info("before_day:"+before_day+",backup_day:"+backup_day);
            backupData(backup_day + i + 1);
        }
    }

    private void backupData(int backup_day) {
        SendSubmitNoReportBackupDao sendSubmitNoReportBackupDao = new SendSubmitNoReportBackupDao();
        Calendar calendar = Calendar.getInstance();
        // Goes back from now; the hour is later dropped, so only the calendar day counts.
        calendar.add(Calendar.DAY_OF_MONTH, - backup_day);
        Date time = calendar.getTime();
        String dateStr = sdf.format(time);
        logger.info("start backup submit_noreport day:" + dateStr);
        // Shadows the static sdf; both are yyyy-MM-dd, so parsing dateStr gives that day's
        // 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startcalendar =Calendar.getInstance();
        Calendar endcalendar =Calendar.getInstance();
        try {
            Date backupDay = sdf.parse(dateStr);
            startcalendar.setTime(backupDay);
            endcalendar.setTime(backupDay);
            // The end calendar is the next day's 00:00:00; if parsing failed, both calendars would
            // keep the current time.
            endcalendar.add(Calendar.DATE,1);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 按月分表
        String monthStr = smf.format(time);
        String startdateStr = "";
        String enddateStr = "";

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        // day, in yyyyMMdd form, names the partition dropped below.
        String day = sdf2.format(startcalendar.getTime());
        String startDay = sdf.format(startcalendar.getTime());
        try {
            while(startcalendar.before(endcalendar)){
                startdateStr = sdf1.format(startcalendar.getTime());
                // Advancing startcalendar sets this slice's end and the next slice's start, and
                // ends the loop at midnight.
                startcalendar.add(Calendar.MINUTE,backup_data_period);
                enddateStr = sdf1.format(startcalendar.getTime());
                // With a period of 11, the slice from 23:50:00 would end at 00:01:00 and is cut to
                // 00:00:00.
                if(startcalendar.after(endcalendar)){
                    enddateStr = sdf1.format(endcalendar.getTime());
                }
                // monthStr comes from the unparsed time, which has the same year and month as the
                // parsed midnight.
                int backup_total_size = sendSubmitNoReportBackupDao.backupSendSubmitList(startdateStr,enddateStr,monthStr);
                int delete_total_size = sendSubmitNoReportBackupDao.deleteSendSubmit(startdateStr,enddateStr);
                logger.info("start:"+startdateStr+",end:"+enddateStr+",backup_total_size:"+backup_total_size+",delete_total_size:"+delete_total_size);
            }
            // 可能存在数据为空的practice
            String endDay = sdf.format(endcalendar.getTime());
            // When the parse succeeded, dateStr is the same text as startDay, so the count covers
            // the day that was just walked.
            int dayCount = sendSubmitNoReportBackupDao.getSubmitNoReportDayCount(dateStr,endDay);
            if(dayCount == 0){
                sendSubmitNoReportBackupDao.deleteSubmitPartition(day);
                logger.info("start:"+startDay+",end:"+endDay+",count:"+dayCount+",delete submit_no_report Partition:p"+day);
            }

        } catch (Exception e) {
            // The message holds the last slice bounds started, or empty strings if no slice ran.
            logger.error("sms_submit_noreport备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(),e);
        }
    }

    
    public static void main(String[] args){
        // Configures DbUtil and then runs one full sync.
        DbUtil.configure();
        SendSubmitNoReportBackupSync sendSubmitBackupSync = new SendSubmitNoReportBackupSync();
        sendSubmitBackupSync.sync();
    }
}

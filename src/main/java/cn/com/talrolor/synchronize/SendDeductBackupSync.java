/*
 * Walks single days through SendDeductBackupDao in slices of backup_data_period minutes, calling
 * its backup method with the month string and then its delete method for each slice. sync starts
 * at deduct_backup_day days back and adds deduct_before_day further passes, each one a day older.
 * After a day is walked, a zero day count from the DAO makes it drop that day's partition. An
 * exception ends only the current day's pass.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SendDeductBackupDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SendDeductBackupSync implements SyncInterface {

    private static Logger logger = Logger.getLogger(SendDeductBackupSync.class);
    private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Shares the backup_data_period key with the other backup jobs. It must be positive for the
     * loop to advance; the default 10 gives 144 slices a day.
     */
    private int backup_data_period = SystemMessage.getInteger("backup_data_period", 10);

    @Override
    public void sync() {
        Integer backup_day =  SystemMessage.getInteger("deduct_backup_day", 7);
        backupData(backup_day);
        // With the defaults 7 and 20, the extra passes reach from 8 to 27 days back.
        Integer before_day = SystemMessage.getInteger("deduct_before_day", 20);
        for(int i = 0; i < before_day; ++i){
            // Logs the same two settings on every pass; the day actually handled is logged inside
            // backupData.
            logger.info("deduct_before_day:"+before_day+",deduct_backup_day:"+backup_day);
            backupData(backup_day + i + 1);
        }
    }

    private void backupData(int backup_day) {
        SendDeductBackupDao sendDeductBackupDao = new SendDeductBackupDao();
        Calendar calendar = Calendar.getInstance();
        // Goes back from now, so with 7 the pass handles the day seven days before today, whatever
        // the current hour.
        calendar.add(Calendar.DAY_OF_MONTH, - backup_day);
        Date time = calendar.getTime();
        String dateStr = sdf.format(time);
        logger.info("start backup sms_deduct_arrive day:" + dateStr);
        // Shadows the static sdf; both use yyyy-MM-dd, so the format-then-parse leaves the day's
        // 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startcalendar =Calendar.getInstance();
        Calendar endcalendar =Calendar.getInstance();
        try {
            Date backupDay = sdf.parse(dateStr);
            startcalendar.setTime(backupDay);
            endcalendar.setTime(backupDay);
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
        // day is the yyyyMMdd form of the same midnight and names the partition dropped below.
        String day = sdf2.format(startcalendar.getTime());
        String startDay = sdf.format(startcalendar.getTime());
        try {
            while(startcalendar.before(endcalendar)){
                startdateStr = sdf1.format(startcalendar.getTime());
                // Moving startcalendar forward is what ends the loop once it reaches the next
                // midnight.
                startcalendar.add(Calendar.MINUTE,backup_data_period);
                enddateStr = sdf1.format(startcalendar.getTime());
                // Only the last slice can pass midnight. With a period of 25, the slice from
                // 23:45:00 would end at 00:10:00 and is cut to 00:00:00.
                if(startcalendar.after(endcalendar)){
                    enddateStr = sdf1.format(endcalendar.getTime());
                }
                int backup_total_size = sendDeductBackupDao.backupSendDeductList(startdateStr,enddateStr,monthStr);
                int delete_total_size = sendDeductBackupDao.deleteSendDeduct(startdateStr,enddateStr);

                logger.info("start:"+startdateStr+",end:"+enddateStr+",backup_total_size:"+backup_total_size+",delete_total_size:"+delete_total_size);

            }
            // 可能存在数据为空的practice
            String endDay = sdf.format(endcalendar.getTime());
            // Counts the whole day between the two yyyy-MM-dd strings; only a zero count leads to
            // the partition drop.
            int dayCount = sendDeductBackupDao.getDeductDayCount(startDay,endDay);
            if(dayCount == 0){
                sendDeductBackupDao.deleteDeductPartition(day);
                logger.info("start:"+startDay+",end:"+endDay+",count:"+dayCount+",delete arrive Partition:p"+day);
            }

        } catch (Exception e) {
            // The message holds the bounds of the last slice started, or empty strings if no slice
            // ran.
            logger.error("sms_deduct_arrive备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(),e);
        }
    }


    /**
     * Configures DbUtil and then runs one full sync.
     */
    public static void main(String[] args){
        DbUtil.configure();
        SendDeductBackupSync sendDeductBackupSync = new SendDeductBackupSync();
        sendDeductBackupSync.sync();
    }
}

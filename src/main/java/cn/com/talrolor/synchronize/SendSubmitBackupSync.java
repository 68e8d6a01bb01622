/*
 * Moves one day of rows at a time through SendSubmitBackupDao. sync picks the day backup_day days
 * back, then before_day further days, each one older. backupData walks each day from midnight to
 * the next midnight in slices of backup_data_period minutes, calling the DAO's backup method with
 * the month string and then its delete method for each slice. After the walk, a zero day count
 * from the DAO makes it drop the day's partition and call noBackupSendSpidSubmit once per spid in
 * the no_backdb_spid config. An exception ends only that day's pass.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AuditTaskAlarmDAO;
import cn.com.talrolor.dao.SendSubmitBackupDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SendSubmitBackupSync implements SyncInterface {

    private static Logger logger = Logger.getLogger(SendSubmitBackupSync.class);
    private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Read once per instance. It must be positive for the loop to advance; the default 10 splits a
     * day into 144 slices.
     */
    private int backup_data_period = SystemMessage.getInteger("backup_data_period", 10);
    @Override
    public void sync() {
        Integer backup_day =  SystemMessage.getInteger("backup_day", 62);
        backupData(backup_day);
        // Each extra pass goes i + 1 more days back. 0 means a single pass.
        Integer before_day = SystemMessage.getInteger("before_day", 0);
        for(int i = 0; i < before_day; ++i){
            logger.info("before_day:"+before_day+",backup_day:"+backup_day);
            backupData(backup_day + i + 1);
        }
    }

    private void backupData(int backup_day) {
        // Read again on every pass, so each day uses the config value current when that pass
        // starts.
        String no_backdb_spid =  AuditTaskAlarmDAO.getSystemConfig("no_backdb_spid");
        SendSubmitBackupDao sendSubmitBackupDao = new SendSubmitBackupDao();
        Calendar calendar = Calendar.getInstance();
        // Counts back from the current moment; the time of day is removed by the format-and-parse
        // below.
        calendar.add(Calendar.DAY_OF_MONTH, - backup_day);
        Date time = calendar.getTime();
        String dateStr = sdf.format(time);
        logger.info("start backup submit day:" + dateStr);
        // Shadows the static sdf of the same pattern; every later use of sdf in this method is
        // this local instance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startcalendar =Calendar.getInstance();
        Calendar endcalendar =Calendar.getInstance();
        try {
            // Parsing date-only text gives 00:00:00 of that day; the end calendar becomes 00:00:00
            // of the next day. If parsing failed, both would keep the current time.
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
        // day, in yyyyMMdd form, is the suffix of the partition dropped below.
        String day = sdf2.format(startcalendar.getTime());
        String startDay = sdf.format(startcalendar.getTime());
        // Taken before the loop moves startcalendar, so it stays the day's 00:00:00 for the
        // per-spid calls.
        String dayStartStr = sdf1.format(startcalendar.getTime());
        try {
            while(startcalendar.before(endcalendar)){
                startdateStr = sdf1.format(startcalendar.getTime());
                startcalendar.add(Calendar.MINUTE,backup_data_period);
                enddateStr = sdf1.format(startcalendar.getTime());
                // Only the final slice can overrun. With a period of 7, the slice from 23:55:00
                // would end at 00:02:00 and is cut to 00:00:00.
                if(startcalendar.after(endcalendar)){
                    enddateStr = sdf1.format(endcalendar.getTime());
                }
                // Backup runs before delete on the same window, so each slice is copied into the
                // month's table before it is removed.
                int backup_total_size = sendSubmitBackupDao.backupSendSubmitList(startdateStr,enddateStr,monthStr);
                int delete_total_size = sendSubmitBackupDao.deleteSendSubmit(startdateStr,enddateStr);

                logger.info("start:"+startdateStr+",end:"+enddateStr+",backup_total_size:"+backup_total_size+",delete_total_size:"+delete_total_size);
            }
            // 可能存在数据为空的practice
            String endDay = sdf.format(endcalendar.getTime());
            // Counts the whole day by yyyy-MM-dd bounds; only zero leads to the partition drop and
            // the per-spid calls.
            int dayCount = sendSubmitBackupDao.getSubmitDayCount(startDay,endDay);
            if(dayCount == 0){
                sendSubmitBackupDao.deleteSubmitPartition(day);
              logger.info("start:"+startDay+",end:"+endDay+",count:"+dayCount+",delete submit Partition:p"+day+",no_backdb_spid:"+no_backdb_spid);
                // 处理配置为不备份的spid
                if( StringUtils.isNotBlank(no_backdb_spid)){
                    // Entries are not trimmed, so "a, b" passes " b"; a doubled comma passes an
                    // empty spid and repeated ids are called twice.
                    List<String> list = Arrays.asList(no_backdb_spid.split(","));
                    for(String spid : list) {
                        // Each spid gets the whole day, from dayStartStr to 00:00:00 of the next
                        // day.
                        sendSubmitBackupDao.noBackupSendSpidSubmit(dayStartStr,sdf1.format(endcalendar.getTime()),monthStr,spid);
                    }
                }
            }

        } catch (Exception e) {
            // The catch keeps sync running the older passes; the rest of this day's slices are
            // skipped.
            logger.error("sms_submit备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(),e);
        }
    }


    public static void main(String[] args){
        // Configures DbUtil and then runs one full sync.
        DbUtil.configure();
        SendSubmitBackupSync sendSubmitBackupSync = new SendSubmitBackupSync();
        sendSubmitBackupSync.sync();
    }
}

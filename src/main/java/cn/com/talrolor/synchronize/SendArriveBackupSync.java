/*
 * Moves one day of rows at a time through SendArriveBackupDao. sync picks the day backup_day days
 * back, then before_day further days, each one older. backupData walks each day from midnight to
 * the next midnight in slices of backup_data_period minutes, calling the DAO's backup method with
 * the month string and then its delete method for each slice. After the walk, a zero day count
 * from the DAO makes it drop that day's partition and call noBackupSendSpidArrive once per spid in
 * the no_backdb_spid config. An exception ends only the current day's pass.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AuditTaskAlarmDAO;
import cn.com.talrolor.dao.SendArriveBackupDao;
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

public class SendArriveBackupSync implements SyncInterface {

    private static Logger logger = Logger.getLogger(SendArriveBackupSync.class);
    private static FastDateFormat smf = FastDateFormat.getInstance("yyyyMM");
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Read once per instance and shared by every pass. It must be positive for the slice loop to
     * move forward; the default 10 gives 144 slices in a full day.
     */
    private int backup_data_period = SystemMessage.getInteger("backup_data_period", 10);

    @Override
    public void sync() {
        Integer backup_day =  SystemMessage.getInteger("backup_day", 62);
        backupData(backup_day);
        // Each extra pass goes i + 1 more days back. A before_day of 0 leaves only the pass above.
        Integer before_day = SystemMessage.getInteger("before_day", 0);
        for(int i = 0; i < before_day; ++i){
            logger.info("before_day:"+before_day+",backup_day:"+backup_day);
            backupData(backup_day + i + 1);
        }
    }

    private void backupData(int backup_day) {
        String no_backdb_spid =  AuditTaskAlarmDAO.getSystemConfig("no_backdb_spid");
        SendArriveBackupDao sendArriveBackupDao = new SendArriveBackupDao();
        Calendar calendar = Calendar.getInstance();
        // Counts back from the current moment, so the day chosen moves with the run date; the time
        // of day is dropped by the format-and-parse below.
        calendar.add(Calendar.DAY_OF_MONTH, - backup_day);
        Date time = calendar.getTime();
        String dateStr = sdf.format(time);
        logger.info("start backup arrive day:" + dateStr);
        // Shadows the static sdf of the same pattern, so from here on sdf is this local
        // SimpleDateFormat, including in the parse of startDay further down.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startcalendar =Calendar.getInstance();
        Calendar endcalendar =Calendar.getInstance();
        try {
            // Parsing the date-only text yields that day's 00:00:00, so the window runs to
            // 00:00:00 of the next day. If parsing failed, both calendars would keep the current
            // time.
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
        // day is the yyyyMMdd form of the same midnight and is the suffix of the partition dropped
        // below, logged as p plus day.
        String day = sdf2.format(startcalendar.getTime());
        String startDay = sdf.format(startcalendar.getTime());
        try {
            // Each slice ends where the next begins, because advancing startcalendar both sets
            // this slice's end and the next slice's start.
            while(startcalendar.before(endcalendar)){
                startdateStr = sdf1.format(startcalendar.getTime());
                startcalendar.add(Calendar.MINUTE,backup_data_period);
                enddateStr = sdf1.format(startcalendar.getTime());
                // Only the last slice can pass midnight. With a period of 7, the slice starting
                // 23:55:00 would end at 00:02:00 and is cut back to 00:00:00 of the next day.
                if(startcalendar.after(endcalendar)){
                    enddateStr = sdf1.format(endcalendar.getTime());
                }
                // Backup is called before delete for the same window, so each slice is copied into
                // the month's table before it is removed.
                int backup_total_size = sendArriveBackupDao.backupSendArriveList(startdateStr,enddateStr,monthStr);
                int delete_total_size = sendArriveBackupDao.deleteSendArrive(startdateStr,enddateStr);

                logger.info("start:"+startdateStr+",end:"+enddateStr+",backup_total_size:"+backup_total_size+",delete_total_size:"+delete_total_size);

            }
            // 可能存在数据为空的practice
            String endDay = sdf.format(endcalendar.getTime());
            // Counts the whole day as yyyy-MM-dd bounds; only a zero count drops the partition and
            // runs the per-spid calls.
            int dayCount = sendArriveBackupDao.getArriveDayCount(startDay,endDay);
            if(dayCount == 0){
                sendArriveBackupDao.deleteArrivePartition(day);
                logger.info("start:"+startDay+",end:"+endDay+",count:"+dayCount+",delete arrive Partition:p"+day+",no_backdb_spid:"+no_backdb_spid);
                // 处理配置为不备份的spid
                if( StringUtils.isNotBlank(no_backdb_spid)){
                    // Entries are used exactly as split, without trimming: "a, b" passes " b", and
                    // a doubled comma passes an empty spid.
                    List<String> list = Arrays.asList(no_backdb_spid.split(","));
                    for(String spid : list) {
                        // Each spid gets the whole day, 00:00:00 to 00:00:00 of the next day, not
                        // a slice.
                        sendArriveBackupDao.noBackupSendSpidArrive(sdf1.format(sdf.parse(startDay)),sdf1.format(endcalendar.getTime()),monthStr,spid);
                    }
                }
            }

        } catch (Exception e) {
            // Catching inside backupData lets sync go on to the next older day; the remaining
            // slices of this day are skipped.
            logger.error("sms_arrive备份异常:",e);
            logger.error("sms_arrive备份异常,start:"+startdateStr+",end:"+enddateStr+e.getMessage(),e);
        }
    }


    /**
     * Configures DbUtil and then runs one full sync with the configured day settings.
     */
    public static void main(String[] args){
        DbUtil.configure();
        SendArriveBackupSync sendArriveBackupSync = new SendArriveBackupSync();
        sendArriveBackupSync.sync();
    }
}

/*
 * Exports a channel reduce-test config from the database to a local key=value file and, at most
 * once per clock hour, writes per-channel number files derived from that config. sync writes the
 * map to history_config.tmp, hands the tmp, final and done paths to CopyFileUtil, and then passes
 * the same map to updateLocalFile. updateLocalFile compares the current yyyyMMddHH string with the
 * one stored in Redis under reduce_last_sync_time. If they differ, it runs the failure pass for
 * historyChannelIds and the success pass for readyChannelIds, then stores the new hour. Both
 * passes query the window between the previous and the current hour strings.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelReduceTestDao;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReduceErrorSync implements SyncInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelReduceErrorSync.class);
    private static final FastDateFormat FAST_DATE_FORMAT_DAY = FastDateFormat.getInstance("yyyyMMdd");
    private static final FastDateFormat FAST_DATE_FORMAT_HOUR = FastDateFormat.getInstance("yyyyMMddHH");
    private static final FastDateFormat FAST_DATE_FORMAT_FULL = FastDateFormat.getInstance("yyyy-MM-dd HH");
    private static final ChannelReduceTestDao DAO = new ChannelReduceTestDao();
    private static final String LAST_HISTORY_KEY = "reduce_last_sync_time";


    /**
     * Base directory <sync_file_path>/reduce/; the three config files and the channelReduceError
     * and channelReadySuccess subfolders all live under it.
     */
    private final String filePath = SystemMessage.getString("sync_file_path") + File.separator +"reduce"+ File.separator;
    private final String historyConfig = filePath + "history_config";
    private final String historyConfigTmp = filePath + "history_config.tmp";
    private final String historyConfigDone = filePath + "history_config.done";


    @Override
    public void sync(){

        LOGGER.info("sync history reduce from db to file start");
        File tmdFile = new File(historyConfigTmp);
        // Creates the reduce directory on the first run so that the FileOutputStream below can
        // open the tmp file.
        if(!tmdFile.getParentFile().exists()){
            tmdFile.getParentFile().mkdirs();
        }

        BufferedWriter writer = null;
        Map<String, String> config = null;
        try {
            config = DAO.getChannelReduceTestConfig();
            // The tmp file is truncated on each run and written as UTF-8, one key=value line per
            // map entry, in the map's iteration order.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmdFile), "utf-8"));
            for (Map.Entry<String, String> entry : config.entrySet()) {
                writer.write(entry.getKey() + "=" + entry.getValue());
                writer.newLine();
            }
            writer.flush();
            File file = new File(historyConfig);
            File fileDone = new File(historyConfigDone);
            if(tmdFile.exists()){
                // The copy runs only after flush, so the tmp file already holds every line when
                // CopyFileUtil reads it.
                CopyFileUtil.copyFile(tmdFile, file, fileDone);
            }
        } catch (Exception e) {
            LOGGER.error("ChannelReduceErrorSync sync exception:" + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // config stays null when the DAO call throws, and then the hourly pass is skipped. A
        // failure after the query, while writing or copying, still lets the pass run with the
        // fetched map.
        if (config != null) {
            updateLocalFile(config);
        }
    }

    private void updateLocalFile(Map<String, String> reduceTestConfig) {

        // Hour-resolution stamp: at 14:25 it is the yyyyMMdd date followed by 14. Equality with
        // the stored stamp means this hour was already processed.
        String currentTime = FAST_DATE_FORMAT_HOUR.format(new Date());
        String lastHistorySyncTime = JedisUtil.get(LAST_HISTORY_KEY);

        LOGGER.info("----- 历史记录检测历史文件,当前时间:" + FAST_DATE_FORMAT_FULL.format(new Date()) + ",上次时间:" + lastHistorySyncTime + " -----");

        if (reduceTestConfig == null || currentTime.equals(lastHistorySyncTime)) {
            return;
        }
        long start = System.currentTimeMillis();


        String historyChannelIds = reduceTestConfig.get("historyChannelIds");
        if (isNotEmpty(historyChannelIds)) {
            LOGGER.info("---- 开始直接通道错误号码同步 -----");
            // Ids are split on commas with no trimming. Each must parse with Integer.valueOf in
            // the write method, or a NumberFormatException ends the run before the Redis stamp is
            // set.
            List<String> historyChannelIdList = Arrays.asList(historyChannelIds.split(","));//历史通道id
            // A missing or empty errorCodes entry becomes an empty list, which is still passed to
            // the DAO.
            List<String> errorCodes = isNotEmpty(reduceTestConfig.get("errorCodes")) ? Arrays.asList(reduceTestConfig.get("errorCodes").split(",")) : new LinkedList<>();//错误码
            writeHistoryChannelArriveFailData(historyChannelIdList, errorCodes);
        }


        String readyChannelIds = reduceTestConfig.get("readyChannelIds");
        LOGGER.info("---- 开始待测通道成功号码同步 -----");
        if (isNotEmpty(readyChannelIds)) {
            List<String> historyChannelIdList = Arrays.asList(readyChannelIds.split(","));//待测通道id
            writeReadyChannelArriveSuccessData(historyChannelIdList);
        }

        // Stored only after both passes return, so a run that throws earlier is repeated on the
        // next sync call within the same hour.
        JedisUtil.set(LAST_HISTORY_KEY, currentTime);
        long end = System.currentTimeMillis();

        LOGGER.info("------- 历史检测数据同步完成,耗时:" + (end - start) + "ms ------------");

    }


    /**
     * For each history channel, fetches failure lines for the last-hour window and appends them to
     * that channel's file for the day. The folder is created even when no rows come back, but a
     * file is written only when there are rows.
     */
    private void writeHistoryChannelArriveFailData(List<String> ids, List<String> errorCodes) {

        for (String id : ids) {

            List<String> historyArriveFailData = DAO.getHistoryArriveFailData(Integer.valueOf(id), errorCodes, getCurrentHourTime(), getLastOneHourTime());
            String dayFileNameParent = filePath + "channelReduceError" + File.separator;
            // Named History_<yyyyMMdd>_<id>.txt, so the hourly runs of one day accumulate in one
            // file per channel.
            String dayFileName = dayFileNameParent + "History_" + FAST_DATE_FORMAT_DAY.format(new Date()) + "_" + id + ".txt";
            File dayFileFolder = new File(dayFileNameParent);
            if (!dayFileFolder.exists()) {
                dayFileFolder.mkdirs();
            }

            if (historyArriveFailData != null && historyArriveFailData.size() > 0) {
                writeDayFileContent(historyArriveFailData, new File(dayFileName));
            }
        }

    }


    /**
     * Same loop for ready channels, except that each row is a map written as one JSON line, and
     * the file name carries the hour instead of the day.
     */
    private void writeReadyChannelArriveSuccessData(List<String> ids) {

        for (String id : ids) {

            List<Map<String, String>> readyChannelArriveSuccessData = DAO.getReadyChannelArriveSuccessData(Integer.valueOf(id), getCurrentHourTime(), getLastOneHourTime());
            String hourFileNameParent = filePath + "channelReadySuccess" + File.separator;
            // Ready_<yyyyMMddHH>_<id>.txt gives one file per channel per hour.
            String hourFileName = hourFileNameParent + "Ready_" + getCurrentHourTime() + "_" + id + ".txt";
            File hourFileFolder = new File(hourFileNameParent);
            if (!hourFileFolder.exists()) {
                hourFileFolder.mkdirs();
            }

            if (readyChannelArriveSuccessData != null && readyChannelArriveSuccessData.size() > 0) {
                writeHourFileContent(readyChannelArriveSuccessData, new File(hourFileName));
            }
        }

    }


    private void writeHourFileContent(List<Map<String, String>> list, File file) {
        BufferedWriter writer = null;
        try {
            // Opened without append, so a second write for the same channel and hour replaces the
            // file's contents.
            writer = new BufferedWriter(new FileWriter(file));
            for (Map<String, String> line : list) {
                writer.write(JSONObject.toJSON(line) + "\n");
            }
            writer.flush();
        } catch (IOException e) {
            LOGGER.error("writeDayFileContent 直连通道写每日属于异常:" + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void writeDayFileContent(List<String> list, File file) {
        BufferedWriter writer = null;
        try {
            // Opened in append mode because every hourly run of that day shares the day file.
            writer = new BufferedWriter(new FileWriter(file, true));
            for (String line : list) {
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException e) {
            LOGGER.error("writeDayFileContent 直连通道写每日数据异常:" + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getLastOneHourTime() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Subtracting one hour through Calendar handles day and month rollover: at 00:30 the
        // result is the previous day's 23 hour.
        cal.add(Calendar.HOUR, -1);
        return FAST_DATE_FORMAT_HOUR.format(cal.getTime());

    }

    private String getTaskIdPrefix() {
        // Drops the first two characters of yyyyMMdd, giving a six-digit yyMMdd string.
        return FAST_DATE_FORMAT_DAY.format(new Date()).substring(2);
    }

    private String getCurrentHourTime() {
        return FAST_DATE_FORMAT_HOUR.format(new Date());
    }

    private boolean isNotEmpty(String str){
        return str != null && str.length() > 0;
    }


}

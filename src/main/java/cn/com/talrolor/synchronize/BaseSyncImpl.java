/*
 * Template base for export jobs that dump database rows as JSON lines into a file. sync calls init
 * for the three paths and a type label, checks them, calls queryDate, and then calls executeWrite.
 * executeWrite writes a temp file and passes the temp, live and done paths to
 * CopyFileUtil.copyFile. Subclasses supply init and queryDate and may override writeLine to change
 * the line format. closeDbConnection is a helper for their JDBC cleanup.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSyncImpl implements SyncInterface {

    private final Logger logger = LoggerFactory.getLogger(BaseSyncImpl.class);

    @Override
    public final void sync() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // init runs on every call, so a subclass can build its paths fresh each time.
        SyncParams syncParams = init();
        // A missing path stops the run with an unchecked exception that sync does not catch. Write
        // failures further down, by contrast, are only logged.
        if (StringUtils.isEmpty(syncParams.getSyncFile()) || StringUtils.isEmpty(syncParams.syncTmp) || StringUtils.isEmpty(syncParams.getSyncDone())) {
                throw new RuntimeException("sync params is null, type:" + syncParams.type);
        }

        List<JSONObject> dataList = queryDate();
        // Only null skips the write, and this early return also skips the timing log. An empty
        // list still rewrites the temp file empty and copies it.
        if(dataList == null) {
            logger.info("no data need to sync, syncFile: {}, type:{}", syncParams.getSyncFile(), syncParams.getType());
            return;
        }

        this.executeWrite(dataList, syncParams);

        stopWatch.stop();

        logger.info("sync task end, sync file:"+syncParams.getSyncFile() + ",type:" + syncParams.getType() + ",cost:" + stopWatch.getTime() + " ms");
    }

    protected abstract SyncParams init();

    protected abstract List<JSONObject> queryDate();

    /**
     * Default line format is fastjson's serialization of each object followed by the platform line
     * separator, so an object with id 1 becomes the line {"id":1}.
     */
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        for (JSONObject aimAccount : list) {
            writer.write(JSONObject.toJSONString(aimAccount));
            writer.newLine();
        }
    }

    protected final void executeWrite(List<JSONObject> dataList, SyncParams syncParams) {
        BufferedWriter writer = null;
        try {
            File tempFile = new File(syncParams.getSyncTmp());
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8));

            this.writeLine(writer, dataList);

            // The writer stays open until finally, so this flush is what puts the data in the temp
            // file before the copy reads it.
            writer.flush();

            File file = new File(syncParams.getSyncFile());
            File fileDone = new File(syncParams.getSyncDone());
            if(tempFile.exists()) {
                CopyFileUtil.copyFile(tempFile, file, fileDone);
            }
            logger.info("sync data from db to file end,list size:" + dataList.size() + ",syncFile:"+syncParams.getSyncFile());
        } catch (Exception e) {
            logger.error("sync data from db to file error, syncFile: " + syncParams.getSyncFile(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("close sync data file error:" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The statement is closed before the connection. The connection close sits in finally, so it
     * runs even if the statement close fails. Both failures are logged, never thrown.
     */
    protected final void closeDbConnection(Connection connection, PreparedStatement preparedStatement) {
        try{
            if(preparedStatement != null) {
                preparedStatement.close();
            }
        }catch(Exception e){
            logger.error("close preparedStatement error:"+e.getMessage(), e);
        }finally{
            try{
                if(connection != null) {
                    connection.close();
                }
            }catch(Exception e){
                logger.error("close connection error:"+e.getMessage(), e);
            }
        }
    }

    /**
     * Paths and label for one run. All three paths must be non-empty for sync to proceed, and type
     * appears only in log and error messages.
     */
    public static class SyncParams {

        private String syncFile;

        private String syncTmp;

        private String syncDone;

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSyncFile() {
            return syncFile;
        }

        public void setSyncFile(String syncFile) {
            this.syncFile = syncFile;
        }

        public String getSyncTmp() {
            return syncTmp;
        }

        public void setSyncTmp(String syncTmp) {
            this.syncTmp = syncTmp;
        }

        public String getSyncDone() {
            return syncDone;
        }

        public void setSyncDone(String syncDone) {
            this.syncDone = syncDone;
        }

        public SyncParams(String syncFile, String syncTmp, String syncDone, String type) {
            this.syncFile = syncFile;
            this.syncTmp = syncTmp;
            this.syncDone = syncDone;
            this.type = type;
        }

        public SyncParams() {
        }
    }

}

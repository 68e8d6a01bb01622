package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:
 * 子端口二维表上报（流量回落）
 * The twin of SubExtendedChannelReportingSync over the upload_file_info rows of otype 2: the same
 * cookie file, upload to import_adds, backup and error folders and status updates (the twin's send).
 */
public class SubExtendedChannelReportingSync2 implements SyncInterface {

    private static final Logger LOG = LoggerFactory.getLogger(SubExtendedChannelReportingSync2.class);
    private final static int OTYPE = 2;

    /**
     * 回落文件转入上报队列
     * Fallback rows are recorded with status 0. Those whose file exists are set to status 1, so the
     * sync() that follows sends them; rows whose file is missing stay at 0.
     */
    public void TransFileId() {
        Connection connection = null;
        PreparedStatement stmt = null;
        PreparedStatement update = null;
        try {
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement("select id,file_path from upload_file_info where status = '0' and otype = ?");
            stmt.setInt(1, OTYPE);
            ResultSet rs = stmt.executeQuery();
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                String filePath = rs.getString(2);
                if (filePath != null && new File(filePath).exists()) {
                    ids.add(rs.getString(1));
                } else {
                    LOG.info("回落文件不存在：" + rs.getString(1) + "," + filePath);
                }
            }
            update = connection.prepareStatement("update upload_file_info set status = '1' where id = ? and status = '0'");
            int count = 0;
            for (String id : ids) {
                update.setString(1, id);
                count += update.executeUpdate();
            }
            LOG.info("回落文件转入上报：" + count + "条");
        } catch (Exception e) {
            LOG.error("回落文件转入上报异常！" + e, e);
        } finally {
            DbUtil.closeDbConnection(null, update);
            DbUtil.closeDbConnection(connection, stmt);
        }
    }

    @Override
    public void sync() {
        report("SubExtendedChannelReportingSync2", OTYPE, LOG);
    }

    /**
     * The twin's sync() for the rows of one otype, under the lock key; shared with
     * SubExtendedChannelReportingSync3. Each row is sent by the twin's send().
     */
    static void report(String key, int otype, Logger log) {
        // Another run holds the lock, so this run skips rather than sending the same files twice.
        if (JedisUtil.exists(key)) {
            log.info(key + " 正在运行 ");
            return;
        }
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            JedisUtil.set(key, "1", 5L, TimeUnit.MINUTES);
            List<Map<String, String>> fileList = new ArrayList<>();
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement("select id,file_path,data_file_path from upload_file_info where (status = '1' or status = '2') and otype = ?");
            stmt.setInt(1, otype);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<>();
                map.put("id", rs.getString(1));
                map.put("filePath", rs.getString(2));
                map.put("dataFilePath", rs.getString(3));
                fileList.add(map);
            }
            log.info("查询到待上报数据" + fileList.size() + "条");
            SubExtendedChannelReportingSync twin = new SubExtendedChannelReportingSync();
            for (Map<String, String> kv : fileList) {
                String filePath = kv.get("filePath");
                if (filePath == null || !new File(filePath).exists()) {
                    continue;
                }
                // As in the twin: cookie.txt and the .xlsx files are in the directory of the recorded file.
                String parentPath = new File(filePath).getParent() + File.separator;
                twin.send(parentPath, parentPath + "cookie.txt", parentPath, kv.get("dataFilePath"), kv.get("id"));
            }
            log.info("上报结束");
        } catch (Exception e) {
            log.error("读取上报数据异常！" + e, e);
        } finally {
            DbUtil.closeDbConnection(connection, stmt);
            JedisUtil.del(key);
        }
    }
}

/*
 * Gives BaseSyncImpl what it needs to publish the sp_beauty file. init supplies the final,
 * temporary and done paths plus a task name. queryDate supplies the rows, and writeLine is passed
 * through unchanged. The rows are one JSON object per sms_sp_beauty_info row with sp_id above 1,
 * followed by one global object with spId 0.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpBeautySync extends BaseSyncImpl {
    private final Logger logger = LoggerFactory.getLogger(SpBeautySync.class);
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_beauty"
            + File.separator;
    private final String spBeautyFile = BasePath + "sp_beauty";
    private final String spBeautyTemp = BasePath + "sp_beauty.tmp";
    private final String spBeautyDone = BasePath + "sp_beauty.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(spBeautyFile, spBeautyTemp, spBeautyDone, "SpBeautySync");
    }

    @Override
    protected List<JSONObject> queryDate() {
        // querySpConfig returns its own ArrayList even after an error, so the add always works and
        // the global entry is always last.
        List<JSONObject> configList = querySpConfig();
        JSONObject globalConfig = getGlobalConfig();
        configList.add(globalConfig);
        return configList;
    }

    private List<JSONObject> querySpConfig() {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        List<JSONObject> list = new ArrayList<>();
        try {
            // A null connection yields an empty list, so only the global entry is written.
            connection = DbUtil.getConnection();
            if (null == connection) {
                logger.error("query SpBeautySync error: connection is null");
                return list;
            }
            String sql = "select * from sms_sp_beauty_info where sp_id > 1";
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                // Each row keeps phone_formats as the stored string, unchanged.
                jsonObject.put("spId", resultSet.getInt("sp_id"));
                jsonObject.put("phoneFormats", resultSet.getString("phone_formats"));
                list.add(jsonObject);
            }

            return list;
        } catch (Exception e) {
            logger.error("query SpBeautySync error:" + e.getMessage(), e);
            return list;
        } finally {
            // The finally block runs on every return path, including the early return on error.
            closeDbConnection(connection, preparedStatement);
        }
    }

    private JSONObject getGlobalConfig() {
        Connection connection = null;
        PreparedStatement ps = null;
        JSONObject globalConfig = new JSONObject();
        // These defaults are returned on a null connection or an exception. In that case
        // phoneFormats is an empty list, whereas on success it is a string.
        globalConfig.put("spId", 0);
        globalConfig.put("phoneFormats", Collections.emptyList());
        try {
            connection = DbUtil.getConnection();
            if (null == connection) {
                logger.error("queryDate SmsSpWhiteWordCacheSync error: connection is null");
                return globalConfig;
            }
            // Only rows with state 0 contribute to the global formats.
            String sql = "select phone_format from sms_beauty_phone where state = 0";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                String phoneFormat = rs.getString("phone_format");
                list.add(phoneFormat);
            }
            // Joins the formats with commas. For example, rows "a" and "b" give "a,b", and no rows
            // give an empty string.
            globalConfig.put("phoneFormats", CollectionUtil.join(list, ","));
            globalConfig.put("spId", 0);
            return globalConfig;
        } catch (Exception e) {
            logger.error("query global config exception:" + e.getMessage(), e);
            return globalConfig;
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        // Delegates unchanged to BaseSyncImpl's line writer.
        super.writeLine(writer, list);
    }
}

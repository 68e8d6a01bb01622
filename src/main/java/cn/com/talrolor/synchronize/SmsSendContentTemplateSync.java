/*
 * Exports active SMS send-content templates as JSON objects through the file-sync flow of
 * BaseSyncImpl. init supplies the target, .tmp and .done paths plus a label, and queryDate
 * supplies the rows. writeLine hands writing straight to the base class, so when these methods are
 * called and how lines are formatted are decided there.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSendContentTemplateSync extends BaseSyncImpl {
    private final Logger logger = LoggerFactory.getLogger(SmsSendContentTemplateSync.class);
    /**
     * The base path ends with a separator, so the three file names are appended directly.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "send_content_template" + File.separator;
    private final String SendContentTemplateFile = BasePath + "send_content_template";
    private final String SendContentTemplateTemp = BasePath + "send_content_template.tmp";
    private final String SendContentTemplateDone = BasePath + "send_content_template.done";

    @Override
    protected BaseSyncImpl.SyncParams init() {
        return new SyncParams(SendContentTemplateFile,
                SendContentTemplateTemp,
                SendContentTemplateDone,
                "SmsSendContentTemplateSync");
    }

    /**
     * Returns an empty list when there is no connection, the same way as an empty table, and null
     * when the query fails, so no file is written.
     */
    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // Only templates with status 1 are read, and only these six columns become JSON keys.
        String sql = "select id,name,content,variable,sign,type from sms_send_content_template where status = 1";
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("queryDate SmsSendContentTemplateSync error: connection is null");
                return Collections.emptyList();
            }
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Rows keep the order the result set returns; the query has no ORDER BY, so that order
            // is left to the database.
            List<JSONObject> result = new LinkedList<>();
            while (resultSet.next()) {
                JSONObject obj = new JSONObject();
                // getInt yields 0 for SQL NULL, so a null id or type shows up as 0, while null
                // string columns stay null.
                obj.put("id", resultSet.getInt("id"));
                obj.put("name", resultSet.getString("name"));
                obj.put("content", resultSet.getString("content"));
                obj.put("variable", resultSet.getString("variable"));
                obj.put("sign", resultSet.getString("sign"));
                obj.put("type", resultSet.getInt("type"));
                result.add(obj);
            }
            return result;
        } catch (Exception e) {
            logger.error("queryDate SmsSendContentTemplateSync error,sql:{}", sql, e);
        } finally {
            // Runs on every path, including after the return on success, so the connection and
            // statement are closed whether the query works or not.
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
        // Reached only after the catch block has logged an exception.
        return null;
    }

    @Override
    protected void writeLine(BufferedWriter bt, List<JSONObject> result) throws IOException {
        // Delegates unchanged, so the line format is the base class's.
        super.writeLine(bt, result);
    }
}

/*
 * Supplies BaseSyncImpl with the file paths and the data for the virtual send rule sync. init
 * names the final, .tmp and .done files under sync_file_path/xuni_send_rule. queryDate reads every
 * sms_system_config row with group 4 into one JSON object that maps config_key to value. writeLine
 * defers entirely to the base class, so the file format and the write and copy steps come from
 * BaseSyncImpl.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟发送规则配置同步
 */
public class XuniSendRuleConfigSync extends BaseSyncImpl {
    private final Logger logger = LoggerFactory.getLogger(XuniSendRuleConfigSync.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "xuni_send_rule" + File.separator;
    private final String sendRuleFile = BasePath + "xuni_send_rule";
    private final String sendRuleTemp = BasePath + "xuni_send_rule.tmp";
    private final String sendRuleDone = BasePath + "xuni_send_rule.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(sendRuleFile, sendRuleTemp, sendRuleDone, "SendRuleConfigSync");
    }

    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            // Returns null rather than an empty list when no connection is available; any query
            // error returns null as well.
            if (connection == null) {
                logger.error("queryDate XuniSendRuleConfigSync error: connection is null");
                return null;
            }
            String sql = "select * from sms_system_config where `group` = 4";
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            // All rows merge into this one object, so a repeated config_key keeps only its last
            // value. The result is a one-element list even when no rows match, in which case it
            // holds an empty object.
            JSONObject jsonObject = new JSONObject();
            if (resultSet != null) {
                while (resultSet.next()) {
                    String configKey = resultSet.getString("config_key");
                    // A NULL value is kept as null. Line breaks are removed so each value stays on a
                    // single line.
                    String value = resultSet.getString("value");
                    if (value != null) {
                        value = value.replaceAll("\\r\\n", "").replaceAll("\\n", "").replaceAll("\\r+", "");
                    }
                    jsonObject.put(configKey, value);
                }
            }
            return Collections.singletonList(jsonObject);
        } catch (Exception e) {
            logger.error("queryDate XuniSendRuleConfigSync error:" + e.getMessage(), e);
            return null;
        } finally {
            // Also runs after the early null-connection return, where connection and statement are
            // both still null.
            closeDbConnection(connection, preparedStatement);
        }
    }

    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        super.writeLine(writer, list);
    }
}

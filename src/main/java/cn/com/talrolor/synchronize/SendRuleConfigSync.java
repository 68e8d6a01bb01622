/*
 * Supplies the send_rule entry of sms_system_config to BaseSyncImpl. init names the send_rule
 * file, its .tmp and .done siblings under sync_file_path/send_rule, and the label
 * SendRuleConfigSync. queryDate returns that row as a one-element list, with its value under rule
 * and its descp under allow. writeLine is overridden but passes straight through to the base
 * class.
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

public class SendRuleConfigSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(SendRuleConfigSync.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "send_rule" + File.separator;
    private final String sendRuleFile = BasePath + "send_rule";
    private final String sendRuleTemp = BasePath + "send_rule.tmp";
    private final String sendRuleDone = BasePath + "send_rule.done";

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
            // With no connection, the result is the same empty list as a missing row.
            if (connection == null) {
                logger.error("queryDate SendRuleConfigSync error: connection is null");
                return Collections.emptyList();
            }
            String sql = "select * from sms_system_config where config_key = 'send_rule'";
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first matching row is read; any further rows with the same key are ignored.
            if (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("rule", resultSet.getString("value"));
                jsonObject.put("allow", resultSet.getString("descp"));
                return Collections.singletonList(jsonObject);
            }
        } catch (Exception e) {
            logger.error("queryDate SendRuleConfigSync error:" + e.getMessage(), e);
            return null;
        } finally {
            // Runs after every return above, including the null one from the catch.
            closeDbConnection(connection, preparedStatement);
        }
        // Reached when no row matches; an error returns null above, so no file is written.
        return Collections.emptyList();
    }

    @Override
    protected void writeLine(final BufferedWriter writer, final List<JSONObject> list) throws IOException {
        // Delegates unchanged, so this file is written exactly as the base class writes it.
        super.writeLine(writer, list);
    }
}

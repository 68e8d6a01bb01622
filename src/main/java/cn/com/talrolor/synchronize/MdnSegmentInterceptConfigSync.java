/*
 * Exports the rows of mdn_segment_intercept_config as mdnNumber/spId JSON objects through the
 * shared sync base class. init names the mdn_segment_intercept target, .tmp and .done files,
 * queryDate reads every row, and writeLine keeps the base class's format. Unlike the blank filter
 * in InterSpCostMoneyConvertSync, every row is kept here.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手机号段拦截配置
 * **/
public class MdnSegmentInterceptConfigSync extends BaseSyncImpl{

    private final Logger logger = LoggerFactory.getLogger(MdnSegmentInterceptConfigSync.class);
    /**
     * All three paths share the mdn_segment_intercept directory under sync_file_path; SyncParams
     * receives them in the order target, tmp, done.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "mdn_segment_intercept" + File.separator;
    private final String sendRuleFile = BasePath + "mdn_segment_intercept";
    private final String sendRuleTemp = BasePath + "mdn_segment_intercept.tmp";
    private final String sendRuleDone = BasePath + "mdn_segment_intercept.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(sendRuleFile,sendRuleTemp,sendRuleDone,"MdnSegmentInterceptConfigSync");
    }

    /**
     * 查询该数据并且返回
     *
     * @return List<JSONObject> sync return
     * **/
    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            if(connection == null) {
                logger.error("queryDate MdnSegmentInterceptConfigSync error: connection is null");
                // A missing connection returns an empty list rather than null, so this case
                // reaches the base class differently from a query error.
                return Collections.emptyList();
            }
            // Every column is selected, but only mdnNumber and spId are read. If either column is
            // missing, an SQLException is thrown and the method returns null.
            String sql = "select * from mdn_segment_intercept_config";
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<JSONObject> jsonObjects = new ArrayList<>();
            if(resultSet != null) {
                while (resultSet.next()) {
                    JSONObject jsonObject = new JSONObject();
                    // Values are copied without a blank check, so a null mdnNumber or spId still
                    // produces an entry.
                    String mdnNumber = resultSet.getString("mdnNumber");
                    String spId = resultSet.getString("spId");
                    jsonObject.put("mdnNumber", mdnNumber);
                    jsonObject.put("spId", spId);
                    jsonObjects.add(jsonObject);
                }
            }
            return jsonObjects;
        } catch (Exception e) {
            // Errors return null, so no file is written.
            logger.error("queryDate MdnSegmentInterceptConfigSync error:" + e.getMessage(), e);
        } finally {
            // Called without a qualifier, so this is the helper inherited from BaseSyncImpl; it
            // runs on every path, including the early return with a null connection.
            closeDbConnection(connection,preparedStatement);
        }
        return null;
    }

    /**
     * 自定义文件写入内容
     *
     * @param writer    writer
     * @param list      list
     */
    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        // Delegates unchanged, so the file format is whatever BaseSyncImpl.writeLine produces.
        super.writeLine(writer, list);
    }
}

/*
 * Exports the spid-to-billing-account pairs from table sms_sp_money as one JSON array through the
 * shared sync base class. init supplies the target, .tmp and .done paths plus a name, queryDate
 * reads the rows, and writeLine serialises the list; BaseSyncImpl decides when each of them runs.
 * Rows where either column is blank are dropped, and any read failure yields null instead of a
 * list.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterSpCostMoneyConvertSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(InterSpCostMoneyConvertSync.class);

    /**
     * All three paths sit in a directory named inter_sp_cost_money_convert under the configured
     * sync_file_path, and the data file has the same name with no extension.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "inter_sp_cost_money_convert" + File.separator;
    private final String interSpCostMoneyConvert = BasePath + "inter_sp_cost_money_convert";
    private final String interSpCostMoneyConvertTmp = BasePath + "inter_sp_cost_money_convert.tmp";
    private final String interSpCostMoneyConvertDone = BasePath + "inter_sp_cost_money_convert.done";

    @Override
    protected BaseSyncImpl.SyncParams init() {
        return new BaseSyncImpl.SyncParams(interSpCostMoneyConvert, interSpCostMoneyConvertTmp, interSpCostMoneyConvertDone, "interSpCostMoneyConvert");
    }

    /**
     * 查询该数据并且返回
     *
     * @return List<JSONObject> sync return
     * **/
    @Override
    protected List<JSONObject> queryDate() {
        // Both handles start as null so that the finally block can pass them to
        // DbUtil.closeDbConnection even when getConnection or prepareStatement fails.
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("interSpCostMoneyConvert get conn is null");
                // A missing connection returns null, while an empty table returns an empty list,
                // so the two outcomes stay distinguishable.
                return null;
            }
            String sql = "select spid, billing_account_id from sms_sp_money";
            ps = connection.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> data = new LinkedList<>();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                String spId = resultSet.getString("spid");
                String billingAccountId = resultSet.getString("billing_account_id");
                // Only rows with a non-blank spid and a non-blank billing_account_id are kept; for
                // example ('1001', '') is skipped, while ('1001', '2002') becomes
                // {"sourceSp":"1001","targetSp":"2002"}.
                if(StrUtil.isNotBlank(spId) && StrUtil.isNotBlank(billingAccountId)) {
                    jsonObject.put("sourceSp",spId);
                    jsonObject.put("targetSp",billingAccountId);
                    data.add(jsonObject);
                }
            }
            return data;
        } catch (Exception e) {
            logger.error("query inter_sp_cost_money_convert error:" + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    /**
     * 自定义文件写入内容
     *
     * @param writer    writer
     * @param list      list
     */
    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        // The whole list is written as a single JSON array with no trailing newline, e.g.
        // [{"sourceSp":"1001","targetSp":"2002"}].
        String jsonString = JSONObject.toJSONString(list);
        writer.write(jsonString);
    }

}

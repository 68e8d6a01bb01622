/*
 * Builds the record list for the sp_sign_extend_new sync file from the active default signature
 * rows (status 1, gid 0) in sms_sp_signture. init and queryDate are the two hooks this class
 * overrides from BaseSyncImpl. init names the data, .tmp and .done files and a task name, and
 * queryDate returns the rows. queryDate gets its rows from getSpSignExtendListDefault, which hands
 * its SQL to baseQuery. baseQuery turns each row into a JSONObject. Unlike SpSignExtendSync, these
 * objects also carry domain, phones and sms_template, and group rows are not read.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignExtendNewSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(SpSignExtendNewSync.class);

    /**
     * All three paths sit in an sp_sign_extend subfolder of the sync_file_path setting. For
     * example, a setting of /data gives /data/sp_sign_extend/sp_sign_extend_new, and the other two
     * paths append .tmp and .done to it.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_sign_extend" + File.separator;
    private final String spSignExtendFile = BasePath + "sp_sign_extend_new";
    private final String spSignExtendTmp = spSignExtendFile + ".tmp";
    private final String spSignExtendDone = spSignExtendFile + ".done";

    @Override
    protected SyncParams init() {
        return new SyncParams(spSignExtendFile, spSignExtendTmp, spSignExtendDone, "SpSignExtendNewSync");
    }

    @Override
    protected List<JSONObject> queryDate() {
        List<JSONObject> result = new LinkedList<>();
        // A failed query gives null, and then no file is written.
        List<JSONObject> defaults = getSpSignExtendListDefault();
        if (defaults == null) {
            return null;
        }
        // Rows keep the SQL order, oldest create_time first, because addAll appends in the list's
        // iteration order.
        result.addAll(defaults);
        return result;
    }

    private List<JSONObject> getSpSignExtendListDefault() {
        // IFNULL turns a null fixed_extend into 0 inside the query itself, and only gid = 0 rows
        // are selected here.
        String sql = "select sp_id,signture, sp_sign_extend, IFNULL(fixed_extend,0) as fixed_extend,domain,phones,sms_template from sms_sp_signture where status = 1 and gid = 0 ORDER BY create_time asc";
        return baseQuery(sql);
    }

    private List<JSONObject> baseQuery(String sql) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            // A missing connection yields an empty list rather than null, so queryDate treats it
            // as a query that found no rows.
            if (conn == null) {
                logger.error("getSpSignExtendList error: conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            // Asks the driver to fetch 5000 rows per round trip. This is a hint about batching and
            // does not cap how many rows are returned.
            ps.setFetchSize(5000);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new LinkedList<>();
            while (resultSet.next()) {
                // Each object gets the keys sp_id, sign, sp_sign_extend, fixed_extend, domain,
                // phones and sms_template. The signture column is stored under the key sign, so
                // readers of the file must use sign.
                JSONObject jsonObject = new JSONObject();
                String spId = resultSet.getString("sp_id");
                jsonObject.put("sp_id", spId);
                String sign = resultSet.getString("signture");
                jsonObject.put("sign", sign);
                String spSignExtend = resultSet.getString("sp_sign_extend");
                // Blank values, meaning null or whitespace only, are stored as empty strings so
                // the key is always present. sp_id and sign are stored as read and may be null.
                jsonObject.put("sp_sign_extend", StringUtils.isBlank(spSignExtend) ? "" : spSignExtend);
                Integer fixedExtend = resultSet.getInt("fixed_extend");
                jsonObject.put("fixed_extend", fixedExtend);
                // 域名白名单字段
                String domain = resultSet.getString("domain");
                jsonObject.put("domain", StringUtils.isBlank(domain) ? "" : domain);
                // 手机号码白名单字段
                String phones = resultSet.getString("phones");
                jsonObject.put("phones", StringUtils.isBlank(phones) ? "" : phones);

                // sms_template字段
                String sms_template = resultSet.getString("sms_template");
                jsonObject.put("sms_template", StringUtils.isBlank(sms_template) ? "" : sms_template);

                list.add(jsonObject);
            }
            return list;
        } catch (Exception e) {
            // Any exception while connecting, querying or reading rows ends in the null return
            // after the finally block, and rows already read are dropped.
            logger.error("getSpSignExtendList error:" + e.getMessage(), e);
        } finally {
            // The statement is closed before the connection. A failure while closing one is logged
            // and does not stop the other from being closed.
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
        }
        return null;
    }
}

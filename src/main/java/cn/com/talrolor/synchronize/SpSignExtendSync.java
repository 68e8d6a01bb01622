/*
 * Builds the records for the sp_sign_extend sync file from two queries. The first reads default
 * signatures tied to one sp_id (gid 0). The second reads group signatures (gid > 0), which are
 * shared by every sp whose sign_gid list contains that group. init gives BaseSyncImpl the data,
 * .tmp and .done paths and the task name, and queryDate returns the merged rows. Both queries go
 * through baseQuery, which maps each row to a JSONObject with sp_id, sign, sp_sign_extend and
 * fixed_extend.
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

public class SpSignExtendSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(SpSignExtendSync.class);

    /**
     * This uses the same folder as SpSignExtendNewSync but the file name sp_sign_extend, so the
     * two files sit side by side: <sync_file_path>/sp_sign_extend/sp_sign_extend and
     * sp_sign_extend_new.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_sign_extend" + File.separator;
    private final String spSignExtendFile = BasePath + "sp_sign_extend";
    private final String spSignExtendTmp = spSignExtendFile + ".tmp";
    private final String spSignExtendDone = spSignExtendFile + ".done";

    @Override
    protected SyncParams init() {
        return new SyncParams(spSignExtendFile, spSignExtendTmp, spSignExtendDone, "SpSignExtendSync");
    }

    @Override
    protected List<JSONObject> queryDate() {
        List<JSONObject> result = new LinkedList<>();
        // Default rows are listed before group rows. A failed query gives null, and then no file
        // is written.
        List<JSONObject> defaults = getSpSignExtendListDefault();
        // Both queries run before either result is checked, so the group query runs even when the
        // default query has already failed.
        List<JSONObject> others = getSpSignExtendListOther();
        if (defaults == null || others == null) {
            return null;
        }
        result.addAll(defaults);
        result.addAll(others);
        return result;
    }

    private List<JSONObject> getSpSignExtendListOther() {
        // find_in_set matches b.gid against the comma-separated a.sign_gid, so one group row
        // yields one record per sp that lists it. For example, gid 3 with sign_gid values "1,3"
        // and "3" gives two records, each using that sp's a.id as sp_id. Results are ordered by
        // the sp's createtime.
        String sql = "select a.id AS sp_id,signture, sp_sign_extend, IFNULL(fixed_extend,0) as fixed_extend from sms_sp_info a,sms_sp_signture b  where b.status = 1 and b.gid > 0 AND find_in_set(b.gid,a.sign_gid) > 0 ORDER BY a.createtime asc";
        return baseQuery(sql);
    }

    private List<JSONObject> getSpSignExtendListDefault() {
        // Default rows use the signature table's own sp_id and are ordered by the signature's
        // create_time.
        String sql = "select sp_id,signture, sp_sign_extend, IFNULL(fixed_extend,0) as fixed_extend from sms_sp_signture where status = 1 and gid = 0 ORDER BY create_time asc";
        return baseQuery(sql);
    }

    private List<JSONObject> baseQuery(String sql) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            // No connection gives an empty list, not null, so queryDate carries on with no rows
            // from this query.
            if (conn == null) {
                logger.error("getSpSignExtendList error: conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            // No fetch size is set here, unlike SpSignExtendNewSync, so the driver's default
            // batching applies.
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new LinkedList<>();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                String spId = resultSet.getString("sp_id");
                jsonObject.put("sp_id", spId);
                String sign = resultSet.getString("signture");
                jsonObject.put("sign", sign);
                String spSignExtend = resultSet.getString("sp_sign_extend");
                // A blank sp_sign_extend becomes an empty string, and the signture column is
                // stored under the key sign.
                jsonObject.put("sp_sign_extend", StringUtils.isBlank(spSignExtend) ? "" : spSignExtend);
                Integer fixedExtend = resultSet.getInt("fixed_extend");
                jsonObject.put("fixed_extend", fixedExtend);
                list.add(jsonObject);
            }
            return list;
        } catch (Exception e) {
            // Errors fall through to the null return after cleanup, and any rows already read are
            // dropped.
            logger.error("getSpSignExtendList error:" + e.getMessage(), e);
        } finally {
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

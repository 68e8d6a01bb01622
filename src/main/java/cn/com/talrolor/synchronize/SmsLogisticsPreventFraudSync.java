/*
 * Provides a BaseSyncImpl with the file paths and the rows for the logistics anti-fraud strategy
 * export. init supplies the target, temporary and done file names plus the table name. queryDate
 * returns one JSON object per active strategy and bound sp pair, after dropping incomplete rows
 * and normalising the sign list.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsLogisticsPreventFraudSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(SmsLogisticsPreventFraudSync.class);

    private static final String FILE_PATH = SystemMessage.getString("sync_file_path") + File.separator + "sms_logistics_prevent_fraud" + File.separator;

    private static final String OBJECT_FILE = FILE_PATH + "sms_logistics_prevent_fraud";

    private static final String OBJECT_FILE_TMP = FILE_PATH +  "sms_logistics_prevent_fraud.tmp";

    private static final String OBJECT_FILE_DONE = FILE_PATH +  "sms_logistics_prevent_fraud.done";


    @Override
    protected SyncParams init() {
        return new SyncParams(OBJECT_FILE, OBJECT_FILE_TMP, OBJECT_FILE_DONE, "sms_logistics_prevent_fraud");
    }

    @Override
    protected List<JSONObject> queryDate() {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("queryDate SmsLogisticsPreventFraudSync error: connection is null");
                return Collections.emptyList();
            }

            // The left join gives one row per strategy and sp binding. A strategy with no binding
            // comes back with a null sp_id and is skipped below, and a strategy bound to three sps
            // yields three objects.
            String sql = "select id, name, sign_list, strategy, keyword_repository_id, minute, times, b.sp_id from sms_logistics_prevent_fraud a " +
                    "left join sms_logistics_prevent_fraud_sp b on a.id = b.strategy_id " +
                    "where status = 0";
            ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();

            List<JSONObject> configs = new LinkedList<>();
            while (rs.next()) {
                // Any row with a blank strategy, keyword repository, sp, minute, times or sign
                // list is skipped, so every emitted object has all of these filled.
                String strategy = rs.getString("strategy");
                if (StrUtil.isBlank(strategy)) {
                    continue;
                }

                String keywordRepositoryId = rs.getString("keyword_repository_id");
                if (StrUtil.isBlank(keywordRepositoryId)) {
                    continue;
                }

                String spId = rs.getString("sp_id");
                if (StrUtil.isBlank(spId)) {
                    continue;
                }

                String minute = rs.getString("minute");
                if (StrUtil.isBlank(minute)) {
                    continue;
                }

                String times = rs.getString("times");
                if (StrUtil.isBlank(times)) {
                    continue;
                }

                String signList = rs.getString("sign_list");
                if (StrUtil.isBlank(signList)) {
                    continue;
                }

                // Newlines and full-width commas both become plain commas before splitting, so
                // either can separate signs in the stored list.
                signList = signList.replace("\n",",");
                signList = signList.replace("，",",");
                // Blank pieces are dropped, and each remaining sign is wrapped in 【】 unless it
                // already has that bracket. For example, "A\n【B】，C" becomes "【A】,【B】,【C】".
                // Surrounding spaces are not trimmed, so " A" becomes "【 A】".
                String newSignList = Arrays.stream(signList.split(",")).filter(CharSequenceUtil::isNotBlank).map((sign) -> {
                    if (!sign.startsWith("【")) {
                        sign = "【" + sign;
                    }

                    if (!sign.endsWith("】")) {
                        sign += "】";
                    }

                    return sign;
                }).collect(Collectors.joining(","));

                JSONObject jsonObject = new JSONObject();
                // id is read as an int, while minute and times stay strings exactly as stored.
                jsonObject.put("id", rs.getInt("id"));
                String strategyName = rs.getString("name");
                jsonObject.put("strategyName", strategyName);
                jsonObject.put("signList", newSignList);
                jsonObject.put("strategy", strategy);
                jsonObject.put("keywordRepositoryId", keywordRepositoryId);
                jsonObject.put("spId", spId);
                jsonObject.put("minute", minute);
                jsonObject.put("times", times);
                configs.add(jsonObject);
            }

            return configs;
        } catch (Exception e) {
            logger.error("查询sms_logistics_prevent_fraud异常:"+e.getMessage(), e);
        } finally {
            // Runs on every exit, including the early empty-list return, where both handles are
            // still null.
            DbUtil.closeDbConnection(conn, ps);
        }
        // An empty list is returned when there is no connection; a failed query returns null.
        return null;
    }
}

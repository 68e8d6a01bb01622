/*
 * Loads traffic-split configuration as in-memory maps: the keyword group id set for each
 * sms_sp_info row, and every active type-1 (length limit) strategy group from sms_keyword_group.
 * Both methods get a connection from DbUtil, copy every matching row into a new HashMap and pass
 * the connection and statement to closeConnection in finally. On a query error, each method logs
 * and returns the map built so far, which may be empty.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.StrategyGroupBO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsLengthStrategyDAO extends BaseDAO {

    /**
     * Per-instance logger, separate from any logger the base class may define.
     */
    private final Logger logger = LoggerFactory.getLogger(SmsLengthStrategyDAO.class);

    /**
     * 获取所有企业关键字分流的分流策略
     *
     * @return
     */
    public Map<String, String> getSpStrategy() {
        // Keys are sms_sp_info ids and values are keyword_group_id, both read as strings. A
        // repeated id keeps the last value read.
        Map<String, String> result = new HashMap<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Null and empty group ids are filtered in SQL, so no value in the map is null or
            // empty.
            String sql = "select id,keyword_group_id from sms_sp_info where keyword_group_id is not null and keyword_group_id != ''";
            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String id = resultSet.getString("id");
                String groupId = resultSet.getString("keyword_group_id");
                result.put(id, groupId);
            }
        } catch (Exception e) {
            // The partial map is returned instead of null, so callers never get null from this
            // method.
            logger.info("查询所有企业配置的分流策略异常:" + e.getMessage(), e);
            return result;
        } finally {
            closeConnection(conn, stmt);
        }
        return result;
    }

    /**
     * 获取所有长度限制分流策略组
     *
     * @return
     */
    public Map<String, StrategyGroupBO> getAllStrategy() {
        Map<String, StrategyGroupBO> result = new HashMap<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Only rows with state = 0 and type = 1 are loaded. length is read as a string and is
            // not checked as a number here.
            String sql = "select id,unicom_channel,mobile_channel,telecom_channel,mobile_suffix,unicom_suffix,telecom_suffix,suffix_type,length from sms_keyword_group where state = 0 and type = 1";  // type=1 超长分流
            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // Each row gets a new StrategyGroupBO, filled with the nine selected columns as
                // raw strings.
                StrategyGroupBO strategyGroup = new StrategyGroupBO();
                String id = resultSet.getString("id");
                strategyGroup.setId(id);
                String unicomChannel = resultSet.getString("unicom_channel");
                strategyGroup.setUnicomChannel(unicomChannel);
                String mobileChannel = resultSet.getString("mobile_channel");
                strategyGroup.setMobileChannel(mobileChannel);
                String telecomChannel = resultSet.getString("telecom_channel");
                strategyGroup.setTelecomChannel(telecomChannel);
                String unicomSuffix = resultSet.getString("unicom_suffix");
                strategyGroup.setUnicomSuffix(unicomSuffix);
                String mobileSuffix = resultSet.getString("mobile_suffix");
                strategyGroup.setMobileSuffix(mobileSuffix);
                String telecomSuffix = resultSet.getString("telecom_suffix");
                strategyGroup.setTelecomSuffix(telecomSuffix);
                String suffixType = resultSet.getString("suffix_type");
                strategyGroup.setSuffixType(suffixType);
                String length = resultSet.getString("length");
                strategyGroup.setLength(length);
                // Keyed by the group id; a later row with the same id replaces the earlier one.
                result.put(id, strategyGroup);
            }
        } catch (Exception e) {
            logger.error("查询所有长度限制分流策略组异常:" + e.getMessage(), e);
            return result;
        } finally {
            closeConnection(conn, stmt);
        }
        return result;
    }
}

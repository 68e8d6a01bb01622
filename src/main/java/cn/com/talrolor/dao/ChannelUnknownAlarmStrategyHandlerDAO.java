/*
 * Reads three kinds of data for UNKNOWN-result alarms: the strategy rows whose status is 0, the SP
 * ids bound to one strategy, and today's submit and arrive counts per SP on one channel. The
 * queries chain through their arguments, since the id and channel id that selectAllConfig reads
 * are what the other two methods take. Each method opens its own connection from DbUtil and
 * releases it through DbUtil.closeDbConnection in finally. If the connection is null or any
 * exception occurs, a method returns an empty list instead of throwing, so callers cannot tell a
 * failure from an empty result.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.SmsSpProvinceSummaryBO;
import cn.com.talrolor.bo.SmsUnknownAlarmConfigBO;
import cn.com.talrolor.util.DbUtil;
import cn.hutool.core.collection.CollectionUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常告警执行
 *
 */
public class ChannelUnknownAlarmStrategyHandlerDAO {

    /**
     * The logger is the only field, so the DAO keeps no state between calls.
     */
    private final Logger logger = LoggerFactory.getLogger(ChannelUnknownAlarmStrategyHandlerDAO.class);

    /**
     * 查询UNKNOWN 异常告警策略配置
     *
     * @return
     */
    public List<SmsUnknownAlarmConfigBO> selectAllConfig() {
        // Both are declared outside the try so that finally can close them; they are still null
        // when getConnection fails.
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = DbUtil.getConnection();
            // This is the one method here that returns on a null connection without logging;
            // finally still runs and passes the nulls to closeDbConnection.
            if (connection == null) {
                return Collections.emptyList();
            }
            // Only rows with status 0 are loaded, and every selected column is copied into one
            // config object below.
            String sql = "select id, name, unknown_count, unknown_rate, channel_id, alarm_content, alarm_type " +
                    "from sms_unknown_alarm_strategy where status = 0";
            preparedStatement = connection.prepareStatement(sql);

            ResultSet resultSet = preparedStatement.executeQuery();

            List<SmsUnknownAlarmConfigBO> result = new LinkedList<>();

            while (resultSet.next()) {
                // getInt and getLong return 0 for SQL NULL, so a NULL id, channel_id or
                // unknown_count becomes 0 rather than null, even though the fields are boxed
                // types.
                Integer id = resultSet.getInt("id");
                String name = resultSet.getString("name");
                Long unknownCount = resultSet.getLong("unknown_count");
                BigDecimal unknownRate = resultSet.getBigDecimal("unknown_rate");
                Integer channelId = resultSet.getInt("channel_id");
                String alarmContent = resultSet.getString("alarm_content");
                String alarmType = resultSet.getString("alarm_type");

                SmsUnknownAlarmConfigBO config = new SmsUnknownAlarmConfigBO();
                config.setId(id);
                config.setName(name);
                config.setUnknownCount(unknownCount);
                // getBigDecimal returns null for SQL NULL, which is kept as null; otherwise
                // toPlainString avoids exponent notation, e.g. 1E-7 becomes "0.0000001" and 0.05
                // stays "0.05".
                config.setUnknownRate(unknownRate == null ? null : unknownRate.toPlainString());
                config.setChannelId(channelId);
                config.setAlarmContent(alarmContent);
                config.setAlarmType(alarmType);

                result.add(config);
            }

            // Returning from inside the try still runs finally, so the connection is closed before
            // the caller receives the list.
            return result;

        } catch (Exception e) {
            // The exception is logged and swallowed, and execution falls through to the empty-list
            // return after finally.
            logger.error("select all channel unknown alarm config error:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }

        return Collections.emptyList();
    }

    /**
     * 获取当前策略绑定的SP ID 集合
     *
     * @param id 当前策略ID
     * @return
     */
    public List<String> getThisStrategyBindSp(Integer id) {
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                // A missing connection is logged with the strategy id here so the empty result can
                // be traced.
                logger.error("get this strategy bind sp error,strategy id" + id + ",msg:connection is null");
                return Collections.emptyList();
            }

            String sql = "select cf.sp_id as spId from sms_unknown_alarm_sp cf where cf.strategy_id = ?";
            ps = connection.prepareStatement(sql);
            // The Integer id is unboxed here, so a null id throws NullPointerException, which the
            // catch turns into a logged error and an empty list.
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            List<String> result = new LinkedList<>();

            while (rs.next()) {
                // The column is read by its alias spId from the select, not by the raw column
                // name.
                String spId = rs.getString("spId");
                result.add(spId);
            }

            return result;

        } catch (Exception e) {
            logger.error("get this strategy bind sp error,strategy id" + id + ",msg:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        return Collections.emptyList();
    }

    /**
     * 查询当前策略所有SP当天的提交信息
     *
     * @param channelId 通道ID
     * @param spIds SP ID 集合
     * @return
     */
    public List<SmsSpProvinceSummaryBO> selectSpSendSummaryData(Integer channelId, List<String> spIds) {

        Connection connection = null;
        PreparedStatement ps = null;
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The day comes from the JVM's default time zone, and appending " 00:00:00" and "
        // 23:59:59" below gives an inclusive range covering that whole day to the second.
        String currentDay = dateTimeFormatter.format(LocalDate.now());

        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("select sp send summary data error,channel id:" + channelId + ",sp id set:" + spIds + ",msg:connection is null");
                return Collections.emptyList();
            }

            // The three placeholders are parsed by MySQL str_to_date with a matching pattern, and
            // stat_time is compared inclusively at both ends.
            String sql = "select channelid, spid, submit_succ, submit_fail, arrive_fail, arrive_succ from sms_sp_province_summary where channelid = ? and stat_time >= str_to_date(?, '%Y-%m-%d %H:%i:%s') and stat_time <= str_to_date(?, '%Y-%m-%d %H:%i:%s')";

            // A null or empty spIds adds no SP filter, so every SP on the channel for today is
            // returned; otherwise the ids are joined into the SQL text, e.g. ["12","34"] gives "
            // and spid in (12,34)".
            if (CollectionUtil.isNotEmpty(spIds)) {
                sql += " and spid in (" + CollectionUtil.join(spIds, ",") + ")";
            }

            ps = connection.prepareStatement(sql);
            // The appended IN clause has no placeholders, so indexes 1 to 3 still match the three
            // ? in the base query; a null channelId fails on unboxing and is caught.
            ps.setInt(1, channelId);
            ps.setString(2, currentDay + " 00:00:00");
            ps.setString(3, currentDay + " 23:59:59");

            ResultSet rs = ps.executeQuery();
            List<SmsSpProvinceSummaryBO> result = new LinkedList<>();

            while (rs.next()) {
                SmsSpProvinceSummaryBO summary = new SmsSpProvinceSummaryBO();
                summary.setChannelId(rs.getInt("channelid"));
                // spid is read as an int and then turned into a string, so the SP id is the
                // decimal form of that number and SQL NULL becomes "0".
                summary.setSpId(String.valueOf(rs.getInt("spid")));
                summary.setSubmitSuccess(rs.getLong("submit_succ"));
                summary.setSubmitFail(rs.getLong("submit_fail"));
                // Columns are read by name, so the select's order (arrive_fail before arrive_succ)
                // does not matter.
                summary.setArriveSuccess(rs.getLong("arrive_succ"));
                summary.setArriveFail(rs.getLong("arrive_fail"));

                result.add(summary);
            }

            return result;

        } catch (Exception e) {
            logger.error("select sp send summary data error,channel id:" + channelId + ",sp id set:" + spIds + ",msg:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }

        return Collections.emptyList();
    }

}

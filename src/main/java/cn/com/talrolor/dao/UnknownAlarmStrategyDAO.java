/*
 * Reads unknown-rate alarm strategies and computes today's unknown-delivery figures from the SMS
 * summary tables, all through static methods. getUnknownAlarmChannelAndSp() loads the enabled
 * strategies with their linked SP ids. getUnknownAlarmChannel computes per-channel figures for a
 * list of channel ids, and the overload taking BOs does the same per SP and channel.
 * getAllSpInthanThresholdChannel lists the spid/channel pairs seen for a set of channels. Each
 * method opens its own connection via DbUtil and closes it with the statement in finally, and on
 * any exception it logs and returns null, so null means failure while an empty list means no rows.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.UnknownAlarmChannelAndSpBO;
import cn.com.talrolor.bo.UnknownAlarmInfoBO;
import cn.com.talrolor.util.DbUtil;
import cn.hutool.core.collection.CollUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @ClassName: UnknownAlarmStrategyDAO
 * @Description: 获取未知率告警相关属性信息
 */
public class UnknownAlarmStrategyDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnknownAlarmStrategyDAO.class);

    /**
     * 获取未知率告警策略信息
     *
     * @return
     * @methodName: getUnknownAlarmChannelAndSp
     */
    public static List<UnknownAlarmInfoBO> getUnknownAlarmChannelAndSp() {
        List<UnknownAlarmInfoBO> result = new ArrayList<>();
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            // 从数据库中 获取
            conn = DbUtil.getConnection();

            // The left join yields one row per strategy and linked SP, so a strategy with three
            // SPs produces three BOs sharing the same id, and one with no SP row produces a single
            // BO whose spId is null. channelName is built as "ID-CHANNEL_NAME" by the correlated
            // subquery and is null when no channel row matches.
            String sql = "select uas.channel_id ,uap.sp_id,uas.unknown_count,uas.unknown_rate,uas.alarm_content,uas.name, " +
                    "(select concat(sci.ID,'-',sci.CHANNEL_NAME) from sms_send_channel_info sci where sci.ID=uas.channel_id) channelName, uas.id " +
                    "from sms_unknown_alarm_strategy uas left join sms_unknown_alarm_sp uap on uas.id =uap.strategy_id where uas.status =0";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                UnknownAlarmInfoBO unknownAlarmInfoBO = new UnknownAlarmInfoBO();
                String channelId = rs.getString(1);
                String spId = rs.getString(2);
                String unknownCount = rs.getString(3);
                String unknownRate = rs.getString(4);
                String alarmContent = rs.getString(5);
                String name = rs.getString(6);
                String channelName = rs.getString(7);
                int id = rs.getInt(8);

                // Numeric columns are read as strings so a SQL NULL stays null instead of becoming
                // 0; a non-numeric value throws NumberFormatException, which the catch turns into
                // a null result.
                unknownAlarmInfoBO.setChannelId(channelId == null ? null : Long.valueOf(channelId));
                unknownAlarmInfoBO.setSpId(spId == null ? null : Long.valueOf(spId));
                unknownAlarmInfoBO.setUnknownCount(unknownCount == null ? null : Long.valueOf(unknownCount));
                unknownAlarmInfoBO.setUnknownRate(unknownRate == null ? null : new BigDecimal(unknownRate));
                unknownAlarmInfoBO.setAlarmContent(alarmContent);
                unknownAlarmInfoBO.setName(name);
                unknownAlarmInfoBO.setChannelName(channelName);
                unknownAlarmInfoBO.setId(id);
                result.add(unknownAlarmInfoBO);
            }
        } catch (Exception e) {
            LOGGER.error("getUnknownAlarmChannelAndSp" + e.getMessage(), e);
            // Returning from the catch still runs the finally block, so the connection is closed
            // on failure too.
            return null;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }

    /**
     * 获取 通道未知率告警具体信息
     *
     * @param unknownAlarmChannel
     * @return
     * @methodName: getUnknownAlarmChannel
     */
    public static List<UnknownAlarmChannelAndSpBO> getUnknownAlarmChannel(List<Long> unknownAlarmChannel) {
        List<UnknownAlarmChannelAndSpBO> result = new ArrayList<>();
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            // 从数据库中 获取
            conn = DbUtil.getConnection();

            // Sums today's submit and arrive counts per channel, with stat_time from midnight to
            // 23:59:59 of the database's current date. unknownCount is
            // succ+fail-arrive_succ-arrive_fail floored at 0, and unknownRate is
            // unknownCount/(succ+fail)*100 at two decimals: succ 90, fail 10, arrive_succ 80 and
            // arrive_fail 5 give count 15 and rate 15.00. The join with sms_sp_info drops summary
            // rows whose spid has no SP record. Only channels with both a positive count and a
            // positive rate are returned.
            String sql = "SELECT b.unknownCount, "
                    + "convert(case WHEN b.unknownCount >= 0 AND(b.succ + b.fail)>0 THEN "
                    + "b.unknownCount /(b.succ + b.fail)* 100 ELSE 0 end, DECIMAL(10, 2)) unknownRate,b.channelid "
                    + "FROM (select CASE WHEN (a.succ + a.fail-a.arrive_succ-a.arrive_fail)>= 0 "
                    + "THEN a.succ + a.fail-a.arrive_succ-a.arrive_fail ELSE 0 END unknownCount, a.channelid, a.succ, a.fail, a.arrive_succ, "
                    + "a.arrive_fail FROM (SELECT t.channelid, t.succ, t.fail, t.arrive_succ, t.arrive_fail FROM "
                    + "(SELECT spp.channelid, sum( "
                    + "IFNULL(spp.submit_succ, 0)) succ, sum( IFNULL( spp.submit_fail, 0 ) ) fail, sum( IFNULL( spp.arrive_succ, 0 )) "
                    + "arrive_succ, sum(IFNULL( spp.arrive_fail, 0 )) arrive_fail FROM sms_sp_province_summary spp, sms_sp_info sp "
                    + "WHERE spp.spid = sp.id AND spp.channelid IN ({channelids}) AND spp.stat_time>=TIMESTAMP(CURDATE()) "
                    + "AND spp.stat_time<=TIMESTAMP(CURDATE(), '23:59:59') GROUP BY spp.channelid ) t) a)b "
                    + "WHERE convert (case WHEN b.unknownCount >= 0 AND (b.succ + b.fail)>0 THEN b.unknownCount /(b.succ + b.fail)* "
                    + "100 ELSE 0 end, DECIMAL(10, 2))>0 AND b.unknownCount>0";
            // List.toString renders [1, 2, 3], and stripping the brackets leaves "1, 2, 3" for the
            // IN clause. An empty list leaves "IN ()", which is not valid SQL, so the query fails
            // and the method returns null; a null list throws inside the try and also yields null.
            String replace = unknownAlarmChannel.toString().replace("[", "").replace("]", "");
            sql = sql.replace("{channelids}", replace);
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long unknownCount = rs.getLong(1);
                String unknownRate = rs.getString(2);
                String channelId = rs.getString(3);

                UnknownAlarmChannelAndSpBO unknownRateAndCountBO = new UnknownAlarmChannelAndSpBO();
                unknownRateAndCountBO.setUnknownCount(unknownCount);
                // The rate is read as a string so the BigDecimal keeps the exact two decimals of
                // DECIMAL(10, 2).
                unknownRateAndCountBO.setUnknownRate(new BigDecimal(unknownRate));
                unknownRateAndCountBO.setChannelId(channelId == null ? null : Long.valueOf(channelId));
                result.add(unknownRateAndCountBO);
            }
        } catch (Exception e) {
            LOGGER.error("getUnknownAlarmChannel" + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }

    /**
     * 获取 通道与sp未知率告警具体信息
     *
     * @param unknownAlarmChannelAndSpBOS
     * @return
     * @methodName: getUnknownAlarmChannelAndSp
     */
    public static List<UnknownAlarmChannelAndSpBO> getUnknownAlarmChannelAndSp(List<UnknownAlarmChannelAndSpBO> unknownAlarmChannelAndSpBOS) {
        List<UnknownAlarmChannelAndSpBO> result = new ArrayList<>();
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            // 从数据库中 获取
            conn = DbUtil.getConnection();

            // Same count and rate computation as the per-channel query, but grouped by SP and
            // channel, so each returned row is one channel/SP pair with today's figures.
            String sql = "select b.unknownCount, "
                    + "convert(case when b.unknownCount >= 0 and (b.succ + b.fail)>0 then "
                    + "b.unknownCount /(b.succ + b.fail)* 100 else 0 end, DECIMAL(10, 2)) unknownRate,b.sp_id,b.channelid "
                    + "from (select case when (a.succ + a.fail-a.arrive_succ-a.arrive_fail)>= 0 "
                    + "then a.succ + a.fail-a.arrive_succ-a.arrive_fail else 0 end unknownCount, a.channelid, a.succ, a.fail, a.arrive_succ, "
                    + "a.arrive_fail,a.sp_id from (select t.sp_name, t.sp_id, t.channelid, t.succ, t.fail, t.arrive_succ, t.arrive_fail from "
                    + "( "
                    + "select sp.sp_name, sp.id sp_id, spp.channelid, sum( "
                    + "IFNULL(spp.submit_succ, 0) ) succ, sum( IFNULL( spp.submit_fail, 0 ) ) fail, sum( IFNULL( spp.arrive_succ, 0 )) "
                    + "arrive_succ, sum(IFNULL( spp.arrive_fail, 0 )) arrive_fail from sms_sp_province_summary spp, sms_sp_info sp where "
                    + "spp.spid = sp.id and spp.channelid in ({channelids}) and sp.id in ({spids}) and spp.stat_time>=TIMESTAMP(CURDATE()) and spp.stat_time<=TIMESTAMP(CURDATE(), '23:59:59') "
                    + "group by sp.sp_name, sp.id, spp.channelid "
                    + ") t) a)b where convert (case when b.unknownCount >= 0 and (b.succ + b.fail)>0 then b.unknownCount /(b.succ + b.fail)* "
                    + "100 else 0 end, DECIMAL(10, 2))>0 and b.unknownCount>0";
            // Channel ids and SP ids go into two separate IN lists, so any listed channel combined
            // with any listed SP matches, not only the given pairs. For example, pairs (1,A) and
            // (2,B) also return (1,B) if it has data today.
            List<Long> channelIdList = unknownAlarmChannelAndSpBOS.stream()
                    .map(UnknownAlarmChannelAndSpBO::getChannelId).collect(Collectors.toList());
            List<Long> spIdList = unknownAlarmChannelAndSpBOS.stream().map(UnknownAlarmChannelAndSpBO::getSpId)
                    .collect(Collectors.toList());

            String channelIdParam = channelIdList.toString().replace("[", "").replace("]", "");
            String spIdParam = spIdList.toString().replace("[", "").replace("]", "");
            sql = sql.replace("{channelids}", channelIdParam).replace("{spids}", spIdParam);
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long unknownCount = rs.getLong(1);
                String unknownRate = rs.getString(2);
                String spId = rs.getString(3);
                String channelId = rs.getString(4);

                UnknownAlarmChannelAndSpBO unknownRateAndCountBO = new UnknownAlarmChannelAndSpBO();
                unknownRateAndCountBO.setUnknownCount(unknownCount);
                unknownRateAndCountBO.setUnknownRate(new BigDecimal(unknownRate));
                unknownRateAndCountBO.setSpId(spId == null ? null : Long.valueOf(spId));
                unknownRateAndCountBO.setChannelId(channelId == null ? null : Long.valueOf(channelId));
                result.add(unknownRateAndCountBO);
            }
        } catch (Exception e) {
            LOGGER.error("getUnknownAlarmChannelAndSp" + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }


    /**
     * 获取 通道大于 未知率的 sp
     *
     * @param thanThresholdChannelSet
     * @return
     * @methodName: getAllSpInthanThresholdChannel
     */
    public static List<UnknownAlarmChannelAndSpBO> getAllSpInthanThresholdChannel(Set<Long> thanThresholdChannelSet) {
        List<UnknownAlarmChannelAndSpBO> result = new ArrayList<>();
        // A null or empty set returns an empty list before any connection is opened, so this
        // method never builds an empty IN clause.
        if (CollUtil.isEmpty(thanThresholdChannelSet)) {
            return result;
        }
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            // 从数据库中 获取
            conn = DbUtil.getConnection();

            // There is no DISTINCT and no date filter, so a pair is returned once per matching
            // summary row, duplicates included.
            String sql = "select spid,channelid from sms_sp_province_summary where channelid in ({channelid}) and spid is not null";
            String replace = thanThresholdChannelSet.toString().replace("[", "").replace("]", "");
            sql = sql.replace("{channelid}", replace);
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                UnknownAlarmChannelAndSpBO unknownAlarmChannelAndSpBO = new UnknownAlarmChannelAndSpBO();
                // getLong would give 0 for NULL, but the SQL excludes null spid and the IN match
                // on channelid needs a non-null value.
                unknownAlarmChannelAndSpBO.setSpId(rs.getLong(1));
                unknownAlarmChannelAndSpBO.setChannelId(rs.getLong(2));
                result.add(unknownAlarmChannelAndSpBO);
            }
        } catch (Exception e) {
            LOGGER.error("getAllSpInthanThresholdChannel" + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }

}

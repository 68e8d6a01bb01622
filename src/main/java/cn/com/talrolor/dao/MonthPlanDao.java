/*
 * Static JDBC helpers that read traffic summaries, prepaid quota rows and write-off totals, and
 * update or delete rows in the quota and bill tables. Each method takes its own connection from
 * DbUtil and runs one prepared statement with its parameters bound in placeholder order. Read
 * methods turn the rows into HashMaps with string keys or into ExcelAliyunDaDTO and ExcelSpBillDTO
 * objects. The statement and the connection are closed in finally. No state is shared between
 * methods except the SQL constants and the logger inherited from BaseDAO. Every exception raised
 * inside the main try is logged and swallowed, so a failed query returns an empty or partial list
 * and a failed write returns normally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.ExcelAliyunDaDTO;
import cn.com.talrolor.bo.ExcelSpBillDTO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class is used without creating an instance. Each call is
 * independent, with no cached connection or results between calls.
 */
public class MonthPlanDao extends BaseDAO
{


    /**
     * Column-list prefix for sms_charge_record that ends at "values", so one or more eleven-value
     * tuples must be appended in exactly this column order before it can run.
     */
    public static final String INSERT_SMS_CHARGE_RECORD = "insert into sms_charge_record (" +
            "sp_id," +
            "chargenum," +
            "chargeafternum," +
            "descption," +
            "chargeopeartor," +
            "price," +
            "amount," +
            "type," +
            "create_time," +
            "charge_time," +
            "pay_type) values";

    /**
     * Fourteen-column prefix for monthly client bills. The last two columns are today_arrive_succ
     * then today_arrive_fail, the reverse of the order getClientBills reads them, so appended
     * tuples must follow this list and not the query's column order.
     */
    public static final String INSERT_CLIENT_BILL_INFO = "INSERT INTO `sms_client_bill_info` (`spid`, `sp_name`," +
            "`company_name`, `month`, `adjust_date`, `is_api_billing`, `submit_succ`, `submit_fail`, `arrive_succ`," +
            " `arrive_fail`, `sp_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES";



    /**
     * Thirteen-column prefix for channel bills. It mirrors the client prefix with channel_price in
     * place of sp_price and has no is_api_billing column. It keeps the same succ-then-fail order
     * for the two trailing today columns.
     */
    public static final String INSERT_SMS_CHANNEL_BILL_INFO = "INSERT INTO `sms_channel_bill_info` (`channelid`, `channel_name`," +
            "`supplier_name`, `month`, `adjust_date`, `submit_succ`, `submit_fail`, `arrive_succ`," +
            " `arrive_fail`, `channel_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES";



    /**
     * Daily client-bill prefix: the monthly client columns plus business_type between income and
     * today_arrive_succ, which makes fifteen values per tuple. Its `month` column is the one
     * delDayClientBillCount matches against a day string.
     */
    public static final String INSERT_DAY_CLIENT_BILL_INFO = "INSERT INTO `sms_day_client_bill_info` (`spid`, `sp_name`," +
            "`company_name`, `month`, `adjust_date`, `is_api_billing`, `submit_succ`, `submit_fail`, `arrive_succ`," +
            " `arrive_fail`, `sp_price`, `income`,`business_type`,`today_arrive_succ`, `today_arrive_fail`) VALUES";



    /**
     * Same thirteen columns as INSERT_SMS_CHANNEL_BILL_INFO, aimed at the daily channel table,
     * which delDayChannelBillCount clears through its `month` column.
     */
    public static final String INSERT_DAY_SMS_CHANNEL_BILL_INFO = "INSERT INTO `sms_day_channel_bill_info` (`channelid`, `channel_name`," +
            "`supplier_name`, `month`, `adjust_date`, `submit_succ`, `submit_fail`, `arrive_succ`," +
            " `arrive_fail`, `channel_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES";



    /**
     * Seven-column prefix for sale_bill_info. Rows with a given `month` are removed by
     * delSaleBillCount and counted by getSaleBillCount, so that column must be written in the
     * format those methods are passed.
     */
    public static final String INSERT_SALE_BILL_INFO = "INSERT INTO `sale_bill_info` (`spid`, `sp_saler`," +
            "`contact_name`, `complaintsNum`, `totalSuccNum`, `profit`, `month` ) VALUES";

    /**
     * Sets leftover_num on every sms_sp_charge row of one sp_id. Placeholder 1 is the new count
     * and placeholder 2 the SP id, which is the binding order updateSmsCharge uses.
     */
    public static final String UPDATE_SMS_CHARGE_RECORD = "update sms_sp_charge c set c.leftover_num = ? where c.sp_id = ?";

    /**
     * Resets use_num to zero for a single row chosen by its primary key id, not by SP.
     * updateSmsChargeByUseNum binds that id.
     */
    public static final String UPDATE_SMS_CHARGE_USE_NUM_RECORD = "update sms_sp_charge c set c.use_num = 0 where c" +
            ".id = ?";

    /**
     * Returns one map per sms_sp_charge row whose max_num is positive, keyed maxNum, leftoverNum
     * and spId. Rows where max_num is zero, negative or NULL fail the WHERE test and are left out.
     */
    public static List<Map<String, Object>> getSmsCharge(){
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            String sql = "select t.max_num,t.leftover_num,t.sp_id from sms_sp_charge t where t.max_num > 0";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<String,Object>();
                // getInt returns 0 for SQL NULL, so a NULL leftover_num reaches callers as 0
                // rather than null.
                Integer maxNum  = rs.getInt(1);
                Integer leftoverNum = rs.getInt(2);
                String spId = rs.getString(3);
                map.put("maxNum",maxNum);
                map.put("leftoverNum",leftoverNum);
                map.put("spId",spId);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getSmsCharge|查询失败！",e);
        }
        finally{
            // The ResultSet is not closed on its own; under JDBC, closing its statement closes it.
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        // The list is never null. It is empty both when nothing matched and when the query failed,
        // and callers cannot tell these two cases apart.
        return list;
    }

    /**
     * Unlike getSmsCharge, reads every sms_sp_charge row with no filter. It returns id and use_num
     * as Longs and spId as a String; the id is the key updateSmsChargeByUseNum expects.
     */
    public static List<Map<String, Object>> getSmsChargeList(){
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            String sql = "select t.id, t.use_num,t.sp_id from sms_sp_charge t";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<String,Object>();
                Long id  = rs.getLong(1);
                Long use_num = rs.getLong(2);
                String spId = rs.getString(3);
                map.put("id",id);
                map.put("use_num",use_num);
                map.put("spId",spId);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getSmsCharge|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Zeroes use_num on the row with this id; spid only labels the log lines and plays no part in
     * the SQL. A null connection returns without any log entry. A null id fails unboxing in
     * setLong inside the try, so it is caught and logged as an update error.
     */
    public static void updateSmsChargeByUseNum(String spid, Long id){
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            if (conn==null)
                return ;
            stmt = conn.prepareStatement(UPDATE_SMS_CHARGE_USE_NUM_RECORD);
            stmt.setLong(1, id);
            int state=stmt.executeUpdate();
            // executeUpdate returns the number of affected rows. Zero means no row had this id,
            // and that case logs nothing at all.
            if (state>0){
                logger.info("spId:"+spid+" updateSmsChargeByUseNum success");
            }
        }
        catch (Exception e)
        {
            logger.error("spId:"+spid+" updateSmsChargeByUseNum error",e);
        }
        finally{
            // The statement and the connection are closed in separate try blocks, so an error
            // while closing the statement still lets the connection close.
            if(stmt!=null){
                try
                {
                    stmt.close();
                }catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if(conn!=null) {
                try
                {
                    conn.close();
                }catch (SQLException e)
                {
                    logger.error("spId:"+spid+" updateSmsChargeByUseNum close error",e);
                }
            }
        }
    }

    /**
     * Writes leftoverNum into leftover_num for all rows of spId and returns silently when DbUtil
     * gives no connection. A null leftoverNum fails unboxing in setInt and is logged as an update
     * error.
     */
    public static void updateSmsCharge(Integer leftoverNum, String spId){
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            if (conn==null)
                return ;
            stmt = conn.prepareStatement(UPDATE_SMS_CHARGE_RECORD);
            stmt.setInt(1, leftoverNum);
            stmt.setString(2, spId);
            int state=stmt.executeUpdate();
            // Success is logged only when at least one row changed; an unknown spId updates
            // nothing and logs nothing.
            if (state>0){
                logger.info("spId:"+spId+" updateSmsCharge success");
            }
        }
        catch (Exception e)
        {
            logger.error("spId:"+spId+" updateSmsCharge error",e);
        }
        finally{
            if(stmt!=null){
                try
                {
                    stmt.close();
                }catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if(conn!=null) {
                try
                {
                    conn.close();
                }catch (SQLException e)
                {
                    logger.error("spId:"+spId+" updateSmsCharge close error",e);
                }
            }
        }
    }

    /**
     * Per-SP totals of income, cost, successes and failures for a time range. Inner queries group
     * sms_sp_province_summary by SP, channel, stat time and both prices, then compute income as
     * sp_price times successes and cost as channel_price times successes. Rows with nettype 0 or
     * NULL are summed nationally and nettype 1 rows per province; UNION ALL joins the two and the
     * outer query collapses them to one row per SP. Output is ordered by enterprise name
     * descending, then noProfit, then income minus cost descending.
     */
    public static List<Map<String, Object>> getBill(String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            //sql语句
            String sql ="SELECT spid, sp_name, sp_type, noProfit, sum( income) income, sum( cost) cost, ifnull( sum( num ), 0 ) num, " +
                    "sum( ifnull( fail, 0 )) fail, sp_saler, full_name FROM(SELECT sp.id spid, sp.sp_name, " +
                    "se.full_name, sp.sp_saler, sp.sp_type, sp.noProfit, " +
                    "sum( pr.income ) income, sum( pr.cost ) cost, ifnull( sum( pr.succ ), 0 ) num, " +
                    "sum( ifnull( pr.fail, 0 )) fail FROM (SELECT prs.*, ifnull( prs.sp_price, 0 )* prs.succ income, " +
                    "ifnull( prs.sp_price, 0 )* prs.unkonw un_income, ifnull( prs.channel_price, 0 )* prs.succ cost, " +
                    "ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM (SELECT sum( ifnull( sps.arrive_succ, 0 )) succ, sum( ifnull( sps.arrive_fail, 0 )) fail, " +
                    "sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw, sps.spid, " +
                    "sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price " +
                    "FROM sms_sp_province_summary sps " +
                    "WHERE ifnull( sps.nettype, 0 )= 0 AND sps.stat_time >= ? AND sps.stat_time " +
                    "< DATE_ADD( str_to_date(?, '%Y-%m-%d %H:%i:%s' ), INTERVAL 1 DAY ) GROUP BY sps.spid, " +
                    "sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price ) " +
                    "AS prs ) pr INNER JOIN sms_sp_info sp ON " +
                    "pr.spid = sp.id LEFT JOIN sms_enterprise se ON sp.eid = se.id " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit " +
                    "UNION ALL " +
                    "SELECT sp.id spid, sp.sp_name, " +
                    "se.full_name, sp.sp_saler, sp.sp_type, sp.noProfit, sum( pr.income ) income, sum( pr.cost ) cost, " +
                    "ifnull( sum( pr.succ ), 0 ) num, sum( ifnull( pr.fail, 0 )) fail FROM (SELECT prs.*, " +
                    "ifnull( prs.sp_price, 0 )* prs.succ income, ifnull( prs.sp_price, 0 )* prs.unkonw un_income, " +
                    "ifnull( prs.channel_price, 0 )* prs.succ cost, ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM (SELECT sum( ifnull( sps.arrive_succ, 0 )) succ, sum( ifnull( sps.arrive_fail, 0 )) fail, " +
                    "sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw, " +
                    "sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price, sps.province " +
                    "FROM sms_sp_province_summary sps WHERE ifnull( sps.nettype, 0 )= 1 AND sps.stat_time " +
                    ">= ? AND sps.stat_time < DATE_ADD( str_to_date(?, '%Y-%m-%d %H:%i:%s' ), INTERVAL 1 DAY ) " +
                    "GROUP BY sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.province, sps.channel_price ) AS prs ) pr " +
                    "INNER JOIN sms_sp_info sp ON pr.spid = sp.id LEFT JOIN sms_enterprise se ON sp.eid = se.id " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit, pr.province ) list " +
                    "GROUP BY spid, sp_name, sp_type, noProfit, sp_saler, full_name ORDER BY full_name DESC, noProfit ASC, sum( income )- sum( cost ) DESC";
            // endTime is parsed with a full date-time format and moved one day forward, so
            // midnight of day D includes all of D. Placeholders 1-2 feed the nettype 0 branch and
            // 3-4 the nettype 1 branch, so both halves must get the same range.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            stmt.setString(3, startTime);
            stmt.setString(4, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                String spId  = rs.getString(1);
                String spName = rs.getString(2);
                String spType = rs.getString(3);
                String noProfit = rs.getString(4);
                // income and cost are the raw products of stored prices and counts, with no
                // division by the 10000 price scale. getLong reads a NULL sum as 0.
                Long income = rs.getLong(5);
                Long cost = rs.getLong(6);
                Long num = rs.getLong(7);
                Long fail = rs.getLong(8);
                String spSaler = rs.getString(9);
                // The enterprise comes from a LEFT JOIN, so an SP with no enterprise has full_name
                // NULL. It is replaced by "" here, so fullName is never null in the map.
                String fullName = rs.getString(10) == null ? "":rs.getString(10);
                map.put("spId",spId);
                map.put("spName",spName);
                map.put("spType",spType);
                map.put("noProfit",noProfit);
                map.put("income",income);
                map.put("cost",cost);
                map.put("num",num);
                map.put("fail",fail);
                map.put("spSaler",spSaler);
                map.put("fullName",fullName);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getBill|查询账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * One ExcelAliyunDaDTO per SP whose name contains spname, over stat times from startTime to
     * the end of endTime's day. For nettype 0, inner rows are split per output type, day and
     * price; for nettype 1, per province, day and price. The outer query sums income and successes
     * per SP and takes the lowest price seen. Results are ordered by success count descending.
     * Because MySQL CONCAT returns NULL when any argument is NULL, a null spname makes the LIKE
     * match nothing and the list is empty.
     */
    public static List<ExcelAliyunDaDTO> getAliyunProfitSend(String startTime, String endTime,String spname)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<ExcelAliyunDaDTO> list = new ArrayList<ExcelAliyunDaDTO>();
        try
        {
            conn = DbUtil.getConnection();
            //sql语句
            String sql ="SELECT" +
                    " list.spid," +
                    " list.sp_name," +
                    " SUM( list.income) income," +
                    " SUM( list.num ) succNum," +
                    " MIN( sprice ) price " +
                    "FROM( SELECT" +
                    " sp.id spid," +
                    " sp.sp_name," +
                    " sp.sp_type," +
                    " sp.commission_price," +
                    " sp.noProfit," +
                    " sa.saleprice * 10000 * count( pr.sp_price ) newPrice," +
                    " sum( pr.sp_price ) oldPrice," +
                    " sum( pr.unkonw ) unknown," +
                    " sum( pr.income ) income," +
                    " sum( pr.cost ) cost," +
                    " sum( pr.un_income ) un_income," +
                    " sum( pr.un_cost ) un_cost," +
                    " ifnull( sum( pr.succ ), 0 ) num," +
                    " sum( ifnull( pr.fail, 0 )) fail," +
                    " '全国' AS province," +
                    " 0 AS nettype," +
                    " pr.otype," +
                    " DATE_FORMAT( pr.stat_time, '%Y-%m-%d' ) AS stateTime," +
                    " pr.sp_price sprice " +
                    "FROM" +
                    " ( SELECT prs.*," +
                    " ifnull( prs.sp_price, 0 )* prs.succ income," +
                    " ifnull( prs.sp_price, 0 )* prs.unkonw un_income," +
                    " ifnull( prs.channel_price, 0 )* prs.succ cost," +
                    " ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM ( SELECT" +
                    " sum( ifnull( sps.arrive_succ, 0 )) succ," +
                    " sum( ifnull( sps.arrive_fail, 0 )) fail," +
                    " sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw," +
                    " sps.spid," +
                    " sps.channelid," +
                    " sps.stat_time," +
                    " sps.sp_price," +
                    " sps.channel_price," +
                    " sps.otype " +
                    "FROM sms_sp_province_summary sps " +
                    "WHERE ifnull( sps.nettype, 0 )= 0 " +
                    "AND sps.stat_time >= ? " +
                    "AND sps.stat_time < DATE_ADD( str_to_date(?, '%Y-%m-%d' ), " +
                    "INTERVAL 1 DAY ) GROUP BY sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price, sps.otype ) AS prs ) pr " +
                    "INNER JOIN sms_sp_info sp ON pr.spid = sp.id " +
                    "LEFT JOIN sms_api_setting sa ON sp.id = sa.sp_id " +
                    "WHERE sp.sp_name LIKE concat( '%',?, '%' )" +
                    " " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit, pr.otype, stateTime, pr.sp_price " +
                    "UNION ALL " +
                    "SELECT" +
                    " sp.id spid," +
                    " sp.sp_name," +
                    " sp.sp_type," +
                    " sp.commission_price," +
                    " sp.noProfit," +
                    " sa.saleprice * 10000 * count( pr.sp_price ) newPrice," +
                    " sum( pr.sp_price ) oldPrice," +
                    " sum( pr.unkonw ) unknown," +
                    " sum( pr.income ) income," +
                    " sum( pr.cost ) cost," +
                    " sum( pr.un_income ) un_income," +
                    " sum( pr.un_cost ) un_cost," +
                    " ifnull( sum( pr.succ ), 0 ) num," +
                    " sum( ifnull( pr.fail, 0 )) fail," +
                    " pr.province," +
                    " 1 AS nettype," +
                    " 0 otype," +
                    " DATE_FORMAT( pr.stat_time, '%Y-%m-%d' ) AS stateTime," +
                    " pr.sp_price sprice " +
                    "FROM" +
                    " ( SELECT prs.*," +
                    " ifnull( prs.sp_price, 0 )* prs.succ income," +
                    " ifnull( prs.sp_price, 0 )* prs.unkonw un_income, " +
                    "ifnull( prs.channel_price, 0 )* prs.succ cost, " +
                    "ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM ( SELECT sum( ifnull( sps.arrive_succ, 0 )) succ, " +
                    "sum( ifnull( sps.arrive_fail, 0 )) fail, " +
                    "sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw, " +
                    "sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price, sps.province " +
                    "FROM sms_sp_province_summary sps WHERE ifnull( sps.nettype, 0 )= 1 " +
                    "AND sps.stat_time >= ? " +
                    "AND sps.stat_time < DATE_ADD( str_to_date(?, '%Y-%m-%d' ), " +
                    "INTERVAL 1 DAY ) GROUP BY sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.province, sps.channel_price ) AS prs ) pr " +
                    "INNER JOIN sms_sp_info sp ON pr.spid = sp.id " +
                    "LEFT JOIN sms_api_setting sa ON sp.id = sa.sp_id " +
                    "WHERE sp.sp_name LIKE concat( '%',?, '%' ) " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit, pr.province, stateTime, pr.sp_price ) list " +
                    "GROUP BY spid, sp_name order by succNum desc ;";
            // Placeholders 1-3 bind start, end and name filter for the nettype 0 branch, and 4-6
            // repeat them for nettype 1. endTime is parsed as a date only, unlike getBill, and one
            // day is added so endTime's own day is included.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            stmt.setString(3, spname);
            stmt.setString(4, startTime);
            stmt.setString(5, endTime);
            stmt.setString(6, spname);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                ExcelAliyunDaDTO map = new ExcelAliyunDaDTO();
                String spId  = rs.getString(1);
                String spName = rs.getString(2);
                Long income = rs.getLong(3);
                Long succNum = rs.getLong(4);
                Long sprice = rs.getLong(5);
                map.setSpid(spId);
                map.setSpName(spName);
                // Dividing by a power of ten always gives a terminating decimal, so this divide
                // without a scale cannot throw; setScale then rounds half-up to four places.
                // Example: income 1234567890 divides to 12.3456789 and becomes 12.3457.
                map.setIncome(income == null ? BigDecimal.ZERO:BigDecimal.valueOf(income).divide(BigDecimal.valueOf(100000000)).setScale(4, RoundingMode.HALF_UP));
                // Successes are reported in units of 10000 and the price is divided by the 10000
                // price scale. succNum 1234567 gives 123.4567, and sprice 350 on the next line
                // gives 0.0350.
                map.setSucc(succNum == null ? BigDecimal.ZERO:BigDecimal.valueOf(succNum).divide(BigDecimal.valueOf(10000)).setScale(4, RoundingMode.HALF_UP));
                map.setPrice(sprice == null ? BigDecimal.ZERO:BigDecimal.valueOf(sprice).divide(BigDecimal.valueOf(10000)).setScale(4, RoundingMode.HALF_UP));
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getAliyunProfitSend|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * spNameList entries are parsed with Integer.parseInt and matched against spp.spid, so each
     * must be a decimal SP id. Totals run from startTime's day to the end of endTime's day. Every
     * DTO carries startTime as its date, so each row is a range total per SP, not a daily figure.
     */
    public static List<ExcelSpBillDTO> getSpProfitBill(String startTime, String endTime,List<String> spNameList)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<ExcelSpBillDTO> list = new ArrayList<ExcelSpBillDTO>();
        try
        {
            conn = DbUtil.getConnection();
            // One placeholder per list entry, so three ids give "?,?,?". An empty list produces
            // "IN ()", which MySQL rejects; the error is logged and an empty list returned. A
            // non-numeric entry throws NumberFormatException, with the same outcome.
            String inClause = String.join(",", Collections.nCopies(spNameList.size(), "?"));

            // The succ column holds everything submitted, submit_succ plus submit_fail. The arrive
            // sums have no IFNULL, so an SP whose arrive values are all NULL sums to NULL, which
            // getLong reads as 0.
            String sql = "SELECT     sp.sp_name,     sp.id sp_id,     (SUM(IFNULL(spp.submit_succ, 0)) + SUM(IFNULL(spp.submit_fail, 0))) succ,     SUM(spp.arrive_succ) arrive_succ,     SUM(spp.arrive_fail) arrive_fail FROM     sms_sp_province_summary spp,     sms_sp_info sp WHERE     spp.spid = sp.id     AND spp.stat_time >= STR_TO_DATE(?, '%Y-%m-%d')     AND spp.stat_time < DATE_ADD( str_to_date(?, '%Y-%m-%d' ), INTERVAL 1 DAY )      AND spp.spid IN (" + inClause + ")GROUP BY     sp.sp_name,     sp.id";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            for (int i = 0; i < spNameList.size(); i++) {
                // Placeholders 1 and 2 hold the dates, so the ids start at index 3.
                stmt.setInt(i + 3, Integer.parseInt(spNameList.get(i)));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                String spId  = rs.getString(2);
                Long submitSucc = rs.getLong(3);
                Long arriveSucc = rs.getLong(4);
                Long arrive_fail = rs.getLong(5);
                // unknown counts messages that were submitted but have no delivery outcome either
                // way. For example, 1000 submitted, 900 arrived and 40 failed gives 60.
                Long unknown = submitSucc - arriveSucc - arrive_fail;
                ExcelSpBillDTO excelSpBillDTO = new ExcelSpBillDTO();
                excelSpBillDTO.setDatetime(startTime);
                excelSpBillDTO.setSpId(spId);
                excelSpBillDTO.setSubmitSucc(submitSucc);
                excelSpBillDTO.setArriveSucc(arriveSucc);
                excelSpBillDTO.setArriveFail(arrive_fail);
                excelSpBillDTO.setUnknown(unknown);
                list.add(excelSpBillDTO);
            }
        }
        catch (Exception e)
        {
            logger.error("|getSpProfitBill|查询账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same filter and columns as getSpProfitBill, but grouped per SP per stat_time and ordered by
     * SP id then time, so it returns a time series for each SP. endTime is exclusive here, with no
     * day added, so the end date itself is left out. Each DTO takes its date from the row's
     * stat_time through STR_TO_DATE rather than from startTime.
     */
    public static List<ExcelSpBillDTO> getSpMonthProfitBill(String startTime, String endTime,List<String> spNameList)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<ExcelSpBillDTO> list = new ArrayList<ExcelSpBillDTO>();
        try
        {
            conn = DbUtil.getConnection();
            String inClause = String.join(",", Collections.nCopies(spNameList.size(), "?"));

            String sql = "SELECT     STR_TO_DATE( spp.stat_time, '%Y-%m-%d' ) statTime,     sp.id sp_id,     (SUM(IFNULL(spp.submit_succ, 0)) + SUM(IFNULL(spp.submit_fail, 0))) succ,     SUM(spp.arrive_succ) arrive_succ,     SUM(spp.arrive_fail) arrive_fail FROM     sms_sp_province_summary spp,     sms_sp_info sp WHERE     spp.spid = sp.id     AND spp.stat_time >= STR_TO_DATE(?, '%Y-%m-%d')     AND spp.stat_time < str_to_date(?, '%Y-%m-%d' )     AND spp.spid IN (" + inClause + ")GROUP BY     sp.id,     spp.stat_time ORDER BY     sp.id,     spp.stat_time;";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            // Ids bind from placeholder 3 on, after the two dates; empty or non-numeric entries
            // fail as in getSpProfitBill.
            for (int i = 0; i < spNameList.size(); i++) {
                stmt.setInt(i + 3, Integer.parseInt(spNameList.get(i)));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                String dataTime = rs.getString(1);
                String spId  = rs.getString(2);
                Long submitSucc = rs.getLong(3);
                Long arriveSucc = rs.getLong(4);
                Long arrive_fail = rs.getLong(5);
                // Same derivation as in getSpProfitBill, applied per stat_time row instead of per
                // range.
                Long unknown = submitSucc - arriveSucc - arrive_fail;
                ExcelSpBillDTO excelSpBillDTO = new ExcelSpBillDTO();
                excelSpBillDTO.setDatetime(dataTime);
                excelSpBillDTO.setSpId(spId);
                excelSpBillDTO.setSubmitSucc(submitSucc);
                excelSpBillDTO.setArriveSucc(arriveSucc);
                excelSpBillDTO.setArriveFail(arrive_fail);
                excelSpBillDTO.setUnknown(unknown);
                list.add(excelSpBillDTO);
            }
        }
        catch (Exception e)
        {
            logger.error("|getSpProfitBill|查询账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same SQL, parameters and row mapping as getBill, except that the outer GROUP BY keys only
     * spid, sp_name, sp_type and noProfit, leaving sp_saler and full_name out of the grouping.
     */
    public static List<Map<String, Object>> getGrossProfitBill(String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            //sql语句
            String sql ="SELECT spid, sp_name, sp_type, noProfit, sum( income) income, sum( cost) cost, ifnull( sum( num ), 0 ) num, " +
                    "sum( ifnull( fail, 0 )) fail, sp_saler, full_name FROM(SELECT sp.id spid, sp.sp_name, " +
                    "se.full_name, sp.sp_saler, sp.sp_type, sp.noProfit, " +
                    "sum( pr.income ) income, sum( pr.cost ) cost, ifnull( sum( pr.succ ), 0 ) num, " +
                    "sum( ifnull( pr.fail, 0 )) fail FROM (SELECT prs.*, ifnull( prs.sp_price, 0 )* prs.succ income, " +
                    "ifnull( prs.sp_price, 0 )* prs.unkonw un_income, ifnull( prs.channel_price, 0 )* prs.succ cost, " +
                    "ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM (SELECT sum( ifnull( sps.arrive_succ, 0 )) succ, sum( ifnull( sps.arrive_fail, 0 )) fail, " +
                    "sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw, sps.spid, " +
                    "sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price " +
                    "FROM sms_sp_province_summary sps " +
                    "WHERE ifnull( sps.nettype, 0 )= 0 AND sps.stat_time >= ? AND sps.stat_time " +
                    "< DATE_ADD( str_to_date(?, '%Y-%m-%d %H:%i:%s' ), INTERVAL 1 DAY ) GROUP BY sps.spid, " +
                    "sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price ) " +
                    "AS prs ) pr INNER JOIN sms_sp_info sp ON " +
                    "pr.spid = sp.id LEFT JOIN sms_enterprise se ON sp.eid = se.id " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit " +
                    "UNION ALL " +
                    "SELECT sp.id spid, sp.sp_name, " +
                    "se.full_name, sp.sp_saler, sp.sp_type, sp.noProfit, sum( pr.income ) income, sum( pr.cost ) cost, " +
                    "ifnull( sum( pr.succ ), 0 ) num, sum( ifnull( pr.fail, 0 )) fail FROM (SELECT prs.*, " +
                    "ifnull( prs.sp_price, 0 )* prs.succ income, ifnull( prs.sp_price, 0 )* prs.unkonw un_income, " +
                    "ifnull( prs.channel_price, 0 )* prs.succ cost, ifnull( prs.channel_price, 0 )* prs.unkonw un_cost " +
                    "FROM (SELECT sum( ifnull( sps.arrive_succ, 0 )) succ, sum( ifnull( sps.arrive_fail, 0 )) fail, " +
                    "sum( ifnull( sps.submit_succ, 0 )) + sum( ifnull( sps.submit_fail, 0 )) - sum( ifnull( sps.arrive_fail, 0 )) - sum( ifnull( sps.arrive_succ, 0 )) unkonw, " +
                    "sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.channel_price, sps.province " +
                    "FROM sms_sp_province_summary sps WHERE ifnull( sps.nettype, 0 )= 1 AND sps.stat_time " +
                    ">= ? AND sps.stat_time < DATE_ADD( str_to_date(?, '%Y-%m-%d %H:%i:%s' ), INTERVAL 1 DAY ) " +
                    "GROUP BY sps.spid, sps.channelid, sps.stat_time, sps.sp_price, sps.province, sps.channel_price ) AS prs ) pr " +
                    "INNER JOIN sms_sp_info sp ON pr.spid = sp.id LEFT JOIN sms_enterprise se ON sp.eid = se.id " +
                    "GROUP BY sp.id, sp.sp_name, sp.commission_price, sp.sp_type, sp.noProfit, pr.province ) list " +
                    "GROUP BY spid, sp_name, sp_type, noProfit ORDER BY full_name DESC, noProfit ASC, sum( income )- sum( cost ) DESC";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            stmt.setString(3, startTime);
            stmt.setString(4, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                String spId  = rs.getString(1);
                String spName = rs.getString(2);
                String spType = rs.getString(3);
                String noProfit = rs.getString(4);
                Long income = rs.getLong(5);
                Long cost = rs.getLong(6);
                Long num = rs.getLong(7);
                Long fail = rs.getLong(8);
                String spSaler = rs.getString(9);
                String fullName = rs.getString(10) == null ? "":rs.getString(10);
                map.put("spId",spId);
                map.put("spName",spName);
                map.put("spType",spType);
                map.put("noProfit",noProfit);
                map.put("income",income);
                map.put("cost",cost);
                map.put("num",num);
                map.put("fail",fail);
                map.put("spSaler",spSaler);
                map.put("fullName",fullName);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getBill|查询账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Deletes every sms_client_bill_info row whose `month` equals the argument exactly. Because
     * this is a string match, the value must have the same format as the stored rows. Errors are
     * only logged, so the caller cannot see that a delete failed.
     */
    public static void delClientBillCount(String month)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "delete from sms_client_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            stmt.execute();
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|delBillCount|删除核销企业账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                logger.error("MonthPlanDao|delClientBillCount,e=",e);
            }
        }
    }
    /**
     * Clears the daily client-bill table for one day by matching the day value against that
     * table's `month` column.
     */
    public static void delDayClientBillCount(String day)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "delete from sms_day_client_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, day);
            stmt.execute();
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|delDayClientBillCount|删除核销企业账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                logger.error("MonthPlanDao|delDayClientBillCount,e=",e);
            }
        }
    }

    /**
     * Channel counterpart of delClientBillCount, for sms_channel_bill_info; the month is again
     * matched as an exact string.
     */
    public static void delChannelBillCount(String month)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "delete  from sms_channel_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            stmt.execute();
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|delBillCount|删除核销通道账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                logger.error("MonthPlanDao|delChannelBillCount,e=",e);
            }
        }
    }
    /**
     * Daily channel counterpart: the day is matched against the `month` column of
     * sms_day_channel_bill_info.
     */
    public static void delDayChannelBillCount(String day)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "delete  from sms_day_channel_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, day);
            stmt.execute();
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|delBillCount|删除核销通道日账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                logger.error("MonthPlanDao|delDayChannelBillCount,e=",e);
            }
        }
    }
    /**
     * 销售账单删除
     */
    public static void delSaleBillCount(String month)
    {
        // Deletes by exact string match on `month`, the same key getSaleBillCount counts, so the
        // two agree only if both receive the same format.
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "delete  from sale_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            stmt.execute();
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|delSaleBillCount|删除核销通道账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                logger.error("MonthPlanDao|delSaleBillCount,e=",e);
            }
        }
    }
    /**
     * 根据月份查询企业账单记录数
     */
    public static int getBillCount(String month)
    {
        // count(1) without GROUP BY always returns exactly one row, so the loop assigns once and
        // the Integer is unboxed into the int return value.
        Connection conn = null;
        PreparedStatement stmt = null;
        Integer count = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "select count(1) from sms_client_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                count  = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getBillCount|查询核销账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * 根据月份查询销售账单记录数
     */
    public static int getSaleBillCount(String month)
    {
        // Same shape as getBillCount, but over sale_bill_info.
        Connection conn = null;
        PreparedStatement stmt = null;
        Integer count = null;
        try
        {
            conn = DbUtil.getConnection();
            String sql = "select count(1) from sale_bill_info where `month` =?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                count  = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getSaleBillCount|查询销售账单失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Per-SP, per-price rows for SPs with billing_type 1. The write-off subquery sums amount per
     * SP for the month over billing_type 1 rows. Its status is 1 when that sum reaches income and
     * 2 otherwise, and IFNULL turns it into 3 when no write-off matched. The join also requires
     * the write-off price times 10000 to equal the summary price, so write-off prices are stored
     * unscaled. The outer select re-sorts by successes, SP id and stat time, all descending.
     */
    public static List<Map<String,Object>> getWeekClientBills(String month,String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            String sql ="select mm.* from ( " +
                    "SELECT sps.spid, sp.sp_name, sps.stat_time, sp.is_api_billing, se.full_name, " +
                    "SUM(ifnull(sps.submit_succ, 0 )) submit_succ, SUM(ifnull(sps.arrive_succ, 0 )) arrive_succ, " +
                    "SUM(ifnull(sps.arrive_fail, 0 )) arrive_fail, SUM(ifnull(sps.submit_fail, 0 )) submit_fail, " +
                    "ifnull(sso.writeAmt, 0 ) writeAmt, ifnull( sso.writeOffStatus, 3 ) writeOffStatus, sps.sp_price " +
                    "FROM sms_sp_province_summary sps inner join sms_sp_info sp on sps.spid = sp.id left join sms_enterprise se " +
                    "on se.id = sp.eid left join ( SELECT sp_id, `month`, SUM( amount ) writeAmt, sp_price,(" +
                    " CASE WHEN SUM( amount ) >= income THEN 1 ELSE 2 END ) AS writeOffStatus from sms_sp_write_off" +
                    " WHERE `month` = ? and billing_type = 1 GROUP BY sp_id ) sso " +
                    "on sso.sp_id = sp.id and sso.sp_price*10000 = sps.sp_price WHERE sps.stat_time >= ?" +
                    " AND sps.stat_time < ? and sp.billing_type = 1 GROUP BY sps.spid,sps.sp_price ORDER BY sps.arrive_succ desc,sps.spid desc,sps.stat_time desc ) mm " +
                    "ORDER BY mm.arrive_succ desc,mm.spid desc,mm.stat_time desc";
            //sql语句
            stmt = conn.prepareStatement(sql);
            // Placeholder 1 is the write-off month and 2-3 the stat-time range, with the start
            // inclusive and the end exclusive.
            stmt.setString(1, month);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                Integer spid  = rs.getInt(1);
                String sp_name = rs.getString(2);
                Date stat_time = rs.getDate(3);
                Integer is_api_billing  = rs.getInt(4);
                String full_name = rs.getString(5);
                Long submit_succ = rs.getLong(6);
                Long arrive_succ = rs.getLong(7);
                Long arrive_fail = rs.getLong(8);
                Long submit_fail = rs.getLong(9);
                // IFNULL in the SQL makes writeAmt 0 rather than NULL when no write-off matched.
                BigDecimal writeAmt = rs.getBigDecimal(10);
                Integer writeOffStatus = rs.getInt(11);
                Integer sp_price = rs.getInt(12);
                // The price is sp_price divided by 10000, rounded half-up to four places, and
                // income is arrive_succ times that price. Example: sp_price 350 with arrive_succ
                // 2000 gives 0.0350 and 70.0000.
                BigDecimal price = new BigDecimal(sp_price).divide(BigDecimal.valueOf(10000L), 4, RoundingMode.HALF_UP);
                BigDecimal income = BigDecimal.valueOf(arrive_succ).multiply(price);
                String statTime = StringUtil.date2Str(stat_time, "yyyy-MM-dd");
                map.put("spid",spid);
                map.put("sp_name",sp_name);
                map.put("stat_time",statTime);
                map.put("is_api_billing",is_api_billing);
                map.put("full_name",full_name);
                map.put("submit_succ",submit_succ);
                map.put("arrive_succ",arrive_succ);
                map.put("arrive_fail",arrive_fail);
                map.put("submit_fail",submit_fail);
                map.put("writeAmt",writeAmt);
                map.put("writeOffStatus",writeOffStatus);
                map.put("sp_price",price);
                map.put("income",income);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getClientBills|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }



    /**
     * Like getWeekClientBills, but without the billing_type filters and with the summary LEFT
     * JOINed to sms_sp_info, so rows for unknown SPs still appear with null names. The write-off
     * subquery is grouped per SP and price and compares against SUM(income). Rows are grouped by
     * SP, price and write-off status, and stat_time is the earliest in each group. Each map also
     * carries today's arrive counts and businessType "sms".
     */
    public static List<Map<String,Object>> getClientBills(String month,String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            // writeAmt is summed over the summary rows in each group, and each of those rows
            // carries the write-off total joined for its SP and price.
            String sql ="SELECT sps.spid, sp.sp_name, MIN(sps.stat_time) stat_time, sp.is_api_billing, se.full_name," +
                    " SUM( ifnull( sps.submit_succ, 0)) submit_succ, SUM( ifnull( sps.arrive_succ, 0 )) arrive_succ, " +
                    "SUM( ifnull( sps.arrive_fail, 0 )) arrive_fail, SUM( ifnull( sps.submit_fail, 0 )) submit_fail, " +
                    "SUM( ifnull( sso.writeAmt, 0 )) writeAmt, ifnull( sso.writeOffStatus, 3 ) writeOffStatus, sps.sp_price," +
                    "SUM(ifnull( sps.today_arrive_fail, 0 )) today_arrive_fail,SUM(ifnull( sps.today_arrive_succ, 0 )) today_arrive_succ " +
                    "FROM sms_sp_province_summary sps LEFT JOIN sms_sp_info sp ON sps.spid = sp.id " +
                    "LEFT JOIN sms_enterprise se ON se.id = sp.eid LEFT JOIN( SELECT sp_id, `month`, SUM( amount ) writeAmt, " +
                    "sp_price,( CASE WHEN SUM( amount ) >= SUM(income) THEN 1 ELSE 2 END ) AS writeOffStatus " +
                    "FROM sms_sp_write_off WHERE `month` = ? " +
                    "GROUP BY sp_id, sp_price ) sso ON sso.sp_id = sp.id AND sso.sp_price * 10000 = sps.sp_price " +
                    "WHERE sps.stat_time >= ? AND sps.stat_time < ? GROUP BY sps.spid, sps.sp_price, sso.writeOffStatus " +
                    "ORDER BY arrive_succ DESC, sps.spid DESC, stat_time DESC";
            //sql语句
            stmt = conn.prepareStatement(sql);
            // Placeholder order is month, then range start (inclusive), then range end
            // (exclusive); the SQL text has no other placeholders.
            stmt.setString(1, month);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                Integer spid  = rs.getInt(1);
                String sp_name = rs.getString(2);
                Date stat_time = rs.getDate(3);
                Integer is_api_billing  = rs.getInt(4);
                String full_name = rs.getString(5);
                Long submit_succ = rs.getLong(6);
                Long arrive_succ = rs.getLong(7);
                Long arrive_fail = rs.getLong(8);
                Long submit_fail = rs.getLong(9);
                BigDecimal writeAmt = rs.getBigDecimal(10);
                Integer writeOffStatus = rs.getInt(11);
                Integer sp_price = rs.getInt(12);
                // Column 13 is today_arrive_fail and column 14 today_arrive_succ, the reverse of
                // the INSERT_CLIENT_BILL_INFO column order.
                Long today_arrive_fail = rs.getLong(13);
                Long today_arrive_succ = rs.getLong(14);
                BigDecimal price = new BigDecimal(sp_price).divide(BigDecimal.valueOf(10000L), 4, RoundingMode.HALF_UP);
                BigDecimal income = BigDecimal.valueOf(arrive_succ).multiply(price);
                String statTime = StringUtil.date2Str(stat_time, "yyyy-MM-dd");
                map.put("spid",spid);
                map.put("sp_name",sp_name);
                map.put("stat_time",statTime);
                map.put("is_api_billing",is_api_billing);
                map.put("full_name",full_name);
                map.put("submit_succ",submit_succ);
                map.put("arrive_succ",arrive_succ);
                map.put("arrive_fail",arrive_fail);
                map.put("submit_fail",submit_fail);
                map.put("writeAmt",writeAmt);
                map.put("writeOffStatus",writeOffStatus);
                map.put("sp_price",price);
                map.put("income",income);
                map.put("today_arrive_fail",today_arrive_fail);
                map.put("today_arrive_succ",today_arrive_succ);
                // The fixed businessType tag distinguishes these maps from the "mms" maps of
                // getMmsClientBills when both are put in one list.
                map.put("businessType","sms");
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getClientBills|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Same query and mapping as getClientBills, but reading mms_sp_province_summary and tagging
     * maps with businessType "mms". SP, enterprise and write-off data still come from the sms_
     * tables, so SMS and MMS rows for the same SP and price join the same write-off rows.
     */
    public static List<Map<String,Object>> getMmsClientBills(String month,String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            String sql ="SELECT sps.spid, sp.sp_name, MIN(sps.stat_time) stat_time, sp.is_api_billing, se.full_name," +
                    " SUM( ifnull( sps.submit_succ, 0)) submit_succ, SUM( ifnull( sps.arrive_succ, 0 )) arrive_succ, " +
                    "SUM( ifnull( sps.arrive_fail, 0 )) arrive_fail, SUM( ifnull( sps.submit_fail, 0 )) submit_fail, " +
                    "SUM( ifnull( sso.writeAmt, 0 )) writeAmt, ifnull( sso.writeOffStatus, 3 ) writeOffStatus, sps.sp_price," +
                    "SUM(ifnull( sps.today_arrive_fail, 0 )) today_arrive_fail,SUM(ifnull( sps.today_arrive_succ, 0 )) today_arrive_succ " +
                    "FROM mms_sp_province_summary sps " +
                    "LEFT JOIN sms_sp_info sp ON sps.spid = sp.id " +
                    "LEFT JOIN sms_enterprise se ON se.id = sp.eid LEFT JOIN( SELECT sp_id, `month`, SUM( amount ) " +
                    "writeAmt, " +
                    "sp_price,( CASE WHEN SUM( amount ) >= SUM(income) THEN 1 ELSE 2 END ) AS writeOffStatus " +
                    "FROM sms_sp_write_off WHERE `month` = ? " +
                    "GROUP BY sp_id, sp_price ) sso ON sso.sp_id = sp.id AND sso.sp_price * 10000 = sps.sp_price " +
                    "WHERE sps.stat_time >= ? AND sps.stat_time < ? GROUP BY sps.spid, sps.sp_price, sso.writeOffStatus " +
                    "ORDER BY arrive_succ DESC, sps.spid DESC, stat_time DESC";
            //sql语句
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                Integer spid  = rs.getInt(1);
                String sp_name = rs.getString(2);
                Date stat_time = rs.getDate(3);
                Integer is_api_billing  = rs.getInt(4);
                String full_name = rs.getString(5);
                Long submit_succ = rs.getLong(6);
                Long arrive_succ = rs.getLong(7);
                Long arrive_fail = rs.getLong(8);
                Long submit_fail = rs.getLong(9);
                BigDecimal writeAmt = rs.getBigDecimal(10);
                Integer writeOffStatus = rs.getInt(11);
                Integer sp_price = rs.getInt(12);
                Long today_arrive_fail = rs.getLong(13);
                Long today_arrive_succ = rs.getLong(14);
                // Same 10000 price scaling and rounding as getWeekClientBills.
                BigDecimal price = new BigDecimal(sp_price).divide(BigDecimal.valueOf(10000L), 4, RoundingMode.HALF_UP);
                BigDecimal income = BigDecimal.valueOf(arrive_succ).multiply(price);
                String statTime = StringUtil.date2Str(stat_time, "yyyy-MM-dd");
                map.put("spid",spid);
                map.put("sp_name",sp_name);
                map.put("stat_time",statTime);
                map.put("is_api_billing",is_api_billing);
                map.put("full_name",full_name);
                map.put("submit_succ",submit_succ);
                map.put("arrive_succ",arrive_succ);
                map.put("arrive_fail",arrive_fail);
                map.put("submit_fail",submit_fail);
                map.put("today_arrive_fail",today_arrive_fail);
                map.put("today_arrive_succ",today_arrive_succ);
                map.put("writeAmt",writeAmt);
                map.put("writeOffStatus",writeOffStatus);
                map.put("sp_price",price);
                map.put("income",income);
                map.put("businessType","mms");
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getClientBills|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }



    /**
     * Same query as getClientBills minus the two today_arrive columns; the maps carry no
     * businessType key.
     */
    public static List<Map<String,Object>> getDayClientBills(String month,String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            //sql语句
            String sql ="SELECT sps.spid, sp.sp_name, MIN(sps.stat_time) stat_time, sp.is_api_billing, se.full_name, " +
                    "SUM( ifnull( sps.submit_succ, 0)) submit_succ, SUM( ifnull( sps.arrive_succ, 0 )) arrive_succ, " +
                    "SUM( ifnull( sps.arrive_fail, 0 )) arrive_fail, SUM( ifnull( sps.submit_fail, 0 )) submit_fail, " +
                    "SUM( ifnull( sso.writeAmt, 0 )) writeAmt, ifnull( sso.writeOffStatus, 3 ) writeOffStatus, sps.sp_price " +
                    "FROM sms_sp_province_summary sps " +
                    "LEFT JOIN sms_sp_info sp ON sps.spid = sp.id " +
                    "LEFT JOIN sms_enterprise se ON se.id = sp.eid " +
                    "LEFT JOIN( SELECT sp_id, `month`, SUM( amount ) writeAmt, sp_price," +
                    "( CASE WHEN SUM( amount ) >= SUM(income) THEN 1 ELSE 2 END ) AS writeOffStatus " +
                    "FROM sms_sp_write_off WHERE `month` = ? GROUP BY sp_id, sp_price " +
                    ") sso ON sso.sp_id = sp.id AND sso.sp_price * 10000 = sps.sp_price WHERE sps.stat_time >= ? " +
                    "AND sps.stat_time < ? GROUP BY sps.spid, sps.sp_price, sso.writeOffStatus " +
                    "ORDER BY arrive_succ DESC, sps.spid DESC, stat_time DESC";
            // Placeholder order is month, then start (inclusive), then end (exclusive), as in
            // getClientBills.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, month);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                Integer spid  = rs.getInt(1);
                String sp_name = rs.getString(2);
                Date stat_time = rs.getDate(3);
                Integer is_api_billing  = rs.getInt(4);
                String full_name = rs.getString(5);
                Long submit_succ = rs.getLong(6);
                Long arrive_succ = rs.getLong(7);
                Long arrive_fail = rs.getLong(8);
                Long submit_fail = rs.getLong(9);
                BigDecimal writeAmt = rs.getBigDecimal(10);
                Integer writeOffStatus = rs.getInt(11);
                Integer sp_price = rs.getInt(12);
                // Example: sp_price 12500 gives price 1.2500, and 300 successes give income
                // 375.0000.
                BigDecimal price = new BigDecimal(sp_price).divide(BigDecimal.valueOf(10000L), 4, RoundingMode.HALF_UP);
                BigDecimal income = BigDecimal.valueOf(arrive_succ).multiply(price);
                String statTime = StringUtil.date2Str(stat_time, "yyyy-MM-dd");
                map.put("spid",spid);
                map.put("sp_name",sp_name);
                map.put("stat_time",statTime);
                map.put("is_api_billing",is_api_billing);
                map.put("full_name",full_name);
                map.put("submit_succ",submit_succ);
                map.put("arrive_succ",arrive_succ);
                map.put("arrive_fail",arrive_fail);
                map.put("submit_fail",submit_fail);
                map.put("writeAmt",writeAmt);
                map.put("writeOffStatus",writeOffStatus);
                map.put("sp_price",price);
                map.put("income",income);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getClientBills|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Per-channel, per-price totals from pa_day_count over startTime inclusive to endTime
     * exclusive. The inner query groups by channel, total_time and price, turning a NULL price
     * into 0. Channel names come from the UNION of the SMS and MMS channel tables. MMS rows have a
     * NULL supplier_id and so get a NULL supplier_name. The outer query regroups per channel and
     * price, keeps the earliest total_time, and sorts by successes descending.
     */
    public static List<Map<String,Object>> getChannelBills(String startTime, String endTime)
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try
        {
            conn = DbUtil.getConnection();
            //sql语句
            String sql ="SELECT sps.channelid, m.channel_name, min( sps.total_time) total_time, m.supplier_name, " +
                    "SUM( ifnull( sps.SUBMITRESP_SUCC, 0 )) submit_succ, SUM( ifnull( sps.REPORT_SUCC, 0 )) arrive_succ, " +
                    "SUM( ifnull( sps.REPORT_FAIL, 0 )) arrive_fail, SUM( ifnull( sps.SUBMITRESP_FAIL, 0 )) submit_fail, " +
                    "sps.channel_price,SUM(ifnull( sps.today_arrive_fail, 0 )) today_arrive_fail,SUM(ifnull( sps.today_arrive_succ, 0 )) today_arrive_succ " +
                    "FROM( SELECT channelid, total_time, IFNULL( price, 0 ) AS channel_price," +
                    " SUM( SUBMITRESP_SUCC ) SUBMITRESP_SUCC, SUM( REPORT_SUCC ) REPORT_SUCC, " +
                    "SUM( REPORT_FAIL ) REPORT_FAIL, SUM( SUBMITRESP_FAIL ) SUBMITRESP_FAIL " +
                    ",SUM(ifnull( today_arrive_fail, 0 )) today_arrive_fail,SUM(ifnull( today_arrive_succ, 0 )) today_arrive_succ " +
                    "FROM pa_day_count WHERE total_time >= ? AND total_time < ? GROUP BY channelid, total_time, channel_price " +
                    ") sps LEFT JOIN ( SELECT sc.id, cs.supplier_name, sc.channel_name FROM (" +
                    " SELECT id, channel_name, supplier_id FROM sms_send_channel_info " +
                    "UNION SELECT id, channel_name, NULL AS supplier_id FROM mms_send_channel_info ) sc " +
                    "LEFT JOIN channel_supplier cs ON sc.supplier_id = cs.id ) AS m ON sps.channelid = m.id " +
                    "GROUP BY sps.channelid, sps.channel_price, m.channel_name, m.supplier_name " +
                    "ORDER BY arrive_succ DESC, sps.channelid DESC, total_time DESC;";
            // Only two placeholders here, both on pa_day_count.total_time; unlike the client
            // queries, there is no month or write-off parameter.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            stmt.setString(2, endTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String, Object> map = new HashMap<String, Object>();
                Integer channelid  = rs.getInt(1);
                String channel_name = rs.getString(2);
                // stat_time holds the earliest total_time in the group, truncated to a date.
                Date stat_time = rs.getDate(3);
                String supplier_name = rs.getString(4);
                Long submit_succ = rs.getLong(5);
                Long arrive_succ = rs.getLong(6);
                Long arrive_fail = rs.getLong(7);
                Long submit_fail = rs.getLong(8);
                // The price is read as a string; IFNULL in the SQL keeps it non-null, so the
                // BigDecimal constructor below always gets a value.
                String channel_price = rs.getString(9);
                Long today_arrive_fail = rs.getLong(10);
                Long today_arrive_succ = rs.getLong(11);
                // Unlike the client methods, there is no division by 10000, so income is
                // arrive_succ times the stored price as written. A price of "350" with 1000
                // successes gives 350000.
                BigDecimal income = BigDecimal.valueOf(arrive_succ).multiply(new BigDecimal(channel_price));
                String statTime = StringUtil.date2Str(stat_time, "yyyy-MM-dd");
                map.put("channelid",channelid);
                map.put("channel_name",channel_name);
                map.put("stat_time",statTime);
                map.put("supplier_name",supplier_name);
                map.put("submit_succ",submit_succ);
                map.put("arrive_succ",arrive_succ);
                map.put("arrive_fail",arrive_fail);
                map.put("submit_fail",submit_fail);
                map.put("channel_price",channel_price);
                map.put("income",income);
                map.put("today_arrive_fail",today_arrive_fail);
                map.put("today_arrive_succ",today_arrive_succ);
                list.add(map);
            }
        }
        catch (Exception e)
        {
            logger.error("MonthPlanDao|getChannelBills|查询失败！",e);
        }
        finally{
            try
            {
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

}

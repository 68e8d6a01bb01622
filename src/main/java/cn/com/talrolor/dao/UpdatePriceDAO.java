/*
 * Reads and writes price data for SMS and MMS senders and channels in a MySQL database over plain
 * JDBC. The data covers per-carrier prices, province prices, dated price-change history and the
 * daily province summary tables. Each public method is static and does the whole job itself: it
 * builds its SQL, gets a connection from DbUtil, binds parameters, runs one statement and closes
 * the connection and statement in a finally block. No state passes between calls except the
 * database itself. Writers report success only when at least one row changed, and readers return
 * string maps keyed by fixed aliases such as spid, sp_price, channel_price, province and gid. The
 * history readers select today's rows with status 0 and the history updaters set those same rows
 * to status 1, so reading after marking finds nothing.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class holds no mutable state. Every method takes its own
 * connection, so two calls are never joined into one transaction opened here.
 */
public class UpdatePriceDAO extends BaseDAO {

	private static final Logger log = LoggerFactory.getLogger(UpdatePriceDAO.class);
	/**
	 * 距离当前时间前面 null_price_update_before_day 天内，用来更新空字段，默认为30天
	 */
	public static final int nullPriceUpdateBeforeDay = SystemMessage.getInteger("null_price_update_before_day", 30);

	/**
	 * Trims before parsing, so " 0.05 " becomes 0.05, and null maps to null. A blank or
	 * non-numeric string throws NumberFormatException. In the single-row updaters that happens
	 * inside the try block, so the method returns false. In the summary updaters it happens while
	 * the SQL is being built, before the try, so the exception reaches the caller.
	 */
	private static BigDecimal toDecimal(String value) {
		return value == null ? null : new BigDecimal(value.trim());
	}

	/**
	 * Binds list elements to placeholders 1..n in list order, so callers must append each value in
	 * the same order as its ? mark in the SQL. A null element is sent through setNull typed
	 * VARCHAR rather than setObject, e.g. a missing start_time in updateSummaryPriceByTime.
	 */
	private static void bindParams(PreparedStatement stmt, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value == null) {
				stmt.setNull(i + 1, Types.VARCHAR);
			} else {
				stmt.setObject(i + 1, value);
			}
		}
	}
    
    /**
     * 更新sp通道价格历史记录
     * @return
     */
    public static boolean updateSpHisPrice() {
    	// 更新历史价格状态
    	Connection conn = null;
		PreparedStatement stmt = null;
        // Compares effecttime with today's date as formatted by the database clock. It marks only
        // rows still pending (status 0), so running it again on the same day changes nothing and
        // returns false. A false return can mean no pending rows, no connection or an exception;
        // only the error log tells them apart.
        String sql = "update sp_history_price "
				+ "set status=1 where effecttime=DATE_FORMAT(now(), '%Y-%m-%d') and status=0";
        log.info("updateSpHisPrice sql:" + sql);
        try {
			conn = DbUtil.getConnection();
			// The early return still passes through finally, so closeDbConnection is called with a
			// null connection and statement.
			if(conn == null){
				log.error("updateSpHisPrice get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			int state = stmt.executeUpdate();
			log.info("updateSpHisPrice sql:" + sql + ",state:" + state);
			// executeUpdate returns the affected row count; any count above zero is success.
			return state > 0;
		} catch (Exception e) {
			log.error("updateSpHisPrice exception,sql:"+sql+",msg"+e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
    }
    
    /**
     * 更新通道成本价历史记录
     * @return
     */
    public static boolean updateChannelHisPrice() {
    	// 更新历史价格状态
    	Connection conn = null;
		PreparedStatement stmt = null;
        // Channel counterpart of updateSpHisPrice. It marks today's pending channel_history_price
        // rows applied, which are the rows getChannelPrice reads.
        String sql = "update channel_history_price "
				+ "set status=1 where effecttime=DATE_FORMAT(now(), '%Y-%m-%d') and status=0";
        log.info("updateChannelHisPrice sql:" + sql);
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateChannelHisPrice get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			int state = stmt.executeUpdate();
			log.info("updateChannelHisPrice sql:" + sql + ",state:" + state);
			return state > 0;
		} catch (Exception e) {
			log.error("updateChannelHisPrice exception,sql:"+sql+",msg"+e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
    }
    
    /**
	 * 更新SP价格
	 * @param spid
	 * @return
	 */
	public static boolean updateSpPrice(String price,String spid,String province){
		Connection conn = null;
		PreparedStatement stmt = null;
        // The national path writes saleprice on the sms_api_setting row whose sp_id matches.
        String sql = "update sms_api_setting set saleprice=? where sp_id=?";
        
        // A blank province, or the literal 全国, takes the national path. Any other value switches
        // to sms_sp_info and stores the province name and provinceNetPrice on the row whose id is
        // spid, leaving saleprice unchanged.
        boolean byProvince = StringUtils.isNotBlank(province) && !"全国".equals(province);
        if(byProvince){
        	 sql = "update sms_sp_info set province=?,provinceNetPrice=? where id=?";
        }
		
		logger.info("updateSpPrice sql:"+sql);
		
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				logger.error("updateSpPrice get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			// Parameter positions differ by branch. The province path binds province, price and id
			// at 1, 2 and 3; the national path binds price and id at 1 and 2.
			if(byProvince){
				stmt.setString(1, province);
				stmt.setBigDecimal(2, toDecimal(price));
				stmt.setString(3, spid);
			}else{
				stmt.setBigDecimal(1, toDecimal(price));
				stmt.setString(2, spid);
			}
			int state = stmt.executeUpdate();
			log.info("updateSpPrice sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			logger.error("updateSpPrice error,sql"+sql+"price:"+price+", spid:"+spid+", province:"+province+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新sp价格-运营商
	 * @param spid
	 * @return
	 */
	public static boolean updateSpPriceOtype(String price,String spid,Integer otype){
		Connection conn = null;
		PreparedStatement stmt = null;
        // The default statement covers any otype other than 1, 2 or 3, including 0, and writes the
        // same price to all three carrier columns.
        String sql = "update sp_price set unicom_price=?,mobile_price=?,telecom_price=? where spid=?";
        int priceCount = 3;
        
        // otype is unboxed here, before the try block, so a null otype throws NullPointerException
        // to the caller instead of returning false.
        if(otype == 1){
        	sql = "update sp_price set unicom_price=? where spid=?";
        	priceCount = 1;
        }else if(otype == 2){
        	sql = "update sp_price set mobile_price=? where spid=?";
        	priceCount = 1;
        }else if(otype == 3){
        	sql = "update sp_price set telecom_price=? where spid=?";
        	priceCount = 1;
        }
		
		logger.info("updateSpPriceOtype sql:"+sql);
		
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				logger.error("updateSpPriceOtype get jdbc connection is null, sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql);
			BigDecimal value = toDecimal(price);
			// priceCount fixes where spid is bound. With otype 2, the price goes to index 1 and
			// spid to 2. With otype 0, the price fills 1, 2 and 3 and spid goes to 4.
			for(int i = 1; i <= priceCount; i++){
				stmt.setBigDecimal(i, value);
			}
			stmt.setString(priceCount + 1, spid);
			int state = stmt.executeUpdate();
			log.info("updateSpPriceOtype sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			logger.error("updateSpPriceOtype error,sql:"+sql+"price:"+price+", spid:"+spid+", otype:"+otype+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 添加sp价格-运营商
	 * @param spid
	 * @return
	 */
	public static boolean insertSpPriceOtype(String spid){
		Connection conn = null;
		PreparedStatement stmt = null;
        // Creates a sp_price row with all three carrier prices at 0. updateSpPriceOtype only
        // updates, so it returns false for a spid that has no row yet. If the insert throws, for
        // instance when the table rejects a duplicate spid, the error is logged and false is
        // returned.
        String sql = "insert sp_price(spid,unicom_price,mobile_price,telecom_price) values(?,0,0,0)";
		
		log.info("insertSpPriceOtype sql:"+sql);
		
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("insertSpPriceOtype get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spid);
			int state = stmt.executeUpdate();
			log.info("insertSpPriceOtype sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("insertSpPriceOtype error,sql:"+sql+", spid:"+spid+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 添加通道价格-运营商
	 * @param channelid
	 * @return
	 */
	public static boolean insertChannelPriceOtype(String channelid){
		Connection conn = null;
		PreparedStatement stmt = null;
        // Channel counterpart of insertSpPriceOtype. It seeds zero carrier prices in channel_price
        // so that updateChannelPriceOtype has a row to change.
        String sql = "insert channel_price(channelid,unicom_price,mobile_price,telecom_price) values(?,0,0,0)";
		
		log.info("insertChannelPriceOtype sql:"+sql);
		
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("insertChannelPriceOtype get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, channelid);
			int state = stmt.executeUpdate();
			log.info("insertChannelPriceOtype sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("insertChannelPriceOtype error,sql:"+sql+", channelid:"+channelid+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新通道成本价-运营商
	 * @return
	 */
	public static boolean updateChannelPriceOtype(String price,String channelid, Integer otype){
		Connection conn = null;
		PreparedStatement stmt = null;
        // Follows the same otype rules as updateSpPriceOtype on channel_price keyed by channelid.
        // Any otype outside 1 to 3 writes all three columns, and a null otype fails before the try
        // block.
        String sql = "update channel_price set unicom_price=?,mobile_price=?,telecom_price=? where channelid=?";
        int priceCount = 3;
        
        if(otype == 1){
        	sql = "update channel_price set unicom_price=? where channelid=?";
        	priceCount = 1;
        }else if(otype == 2){
        	sql = "update channel_price set mobile_price=? where channelid=?";
        	priceCount = 1;
        }else if(otype == 3){
        	sql = "update channel_price set telecom_price=? where channelid=?";
        	priceCount = 1;
        }
		
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateChannelPriceOtype get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql);
			BigDecimal value = toDecimal(price);
			for(int i = 1; i <= priceCount; i++){
				stmt.setBigDecimal(i, value);
			}
			// channelid follows the last price placeholder: index 2 for a single carrier, index 4
			// for all three.
			stmt.setString(priceCount + 1, channelid);
			int state = stmt.executeUpdate();
			log.info("updateChannelPriceOtype sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("updateChannelPriceOtype error,sql:"+sql+", price:"+price+", channelid:"+channelid+", otype:"+otype+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新汇总表SP价格
	 * @return
	 */
	public static boolean updateSummaryPrice(Map<String, String> map, Integer isNow, Integer channelOrSp, Integer isInt){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        List<Object> params = new ArrayList<Object>();
        // Builds a single UPDATE on sms_sp_province_summary. channelOrSp 0 sets sp_price and 1
        // sets channel_price, and params collects the bound values in placeholder order for
        // bindParams. All branching on the Integer arguments and map values happens before the try
        // block, so a null map or argument throws to the caller.
        sql.append("update sms_sp_province_summary set ");
        if(channelOrSp == 0){
        	sql.append("sp_price = ");
        	// A blank or missing price writes the literal 0 instead of a placeholder, so nothing
        	// is added to params for it.
        	if(StringUtils.isNotBlank(map.get("sp_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("sp_price")));
        	}else{
        		sql.append("0");
        	}
        	// When isInt is 0 the value is scaled in SQL: a sp_price of "0.045" becomes ?*10000
        	// and stores 450. Any other isInt value stores the price as given, e.g. a value
        	// already scaled to 450.
        	if(isInt == 0){
        		sql.append("*10000");
        	}
        }
        if(channelOrSp == 1){
        	sql.append("channel_price = ");
        	if(StringUtils.isNotBlank(map.get("channel_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("channel_price")));
        	}else{
        		sql.append("0");
        	}
        	if(isInt == 0){
        		sql.append("*10000");
        	}
        }
        // nettype records whether the row carries a province price: 1 when the map has a non-blank
        // province, otherwise 0.
        if(StringUtils.isNotBlank(map.get("province"))){
        	sql.append(",nettype = 1");
        }else{
        	sql.append(",nettype = 0");
        }
        sql.append(" where ");
        // A non-blank id targets that one row and skips every filter in the else branch, including
        // otype and today's date.
        if(StringUtils.isNotBlank(map.get("id"))){
        	sql.append("id = ?");
        	params.add(map.get("id"));
        }else{
        	// Without an id, the key column follows channelOrSp, and the province, otype and date
        	// conditions are appended after it with and.
        	if(StringUtils.isNotBlank(map.get("spid")) && channelOrSp==0){
        		sql.append("spid = ?");
                params.add(map.get("spid"));
        	}
        	if(StringUtils.isNotBlank(map.get("channelid")) && channelOrSp==1){
        		sql.append("channelid = ?");
                params.add(map.get("channelid"));
        	}
        	if(StringUtils.isNotBlank(map.get("province"))){
        		sql.append(" and province = ?");
                params.add(map.get("province"));
        	}
        	// Both "0" and blank mean no carrier filter. This matches getSpPrice and
        	// getChannelPrice, which return otype "0" when the column is null.
        	if(StringUtils.isNotBlank(map.get("otype")) && !"0".equals(map.get("otype"))){
        		sql.append(" and otype = ?");
                params.add(map.get("otype"));
        	}
        	// isNow 1 restricts the update to today's stat_time; any other value updates the
        	// matching rows on every date.
        	if(isNow == 1){
        		sql.append(" and stat_time=DATE_FORMAT(now(), '%Y-%m-%d')");	
        	}
        }
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateSummaryPrice get jdbc connection is null");
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			// Example: map {spid=12, sp_price=0.05, province=P} with channelOrSp 0, isInt 0 and
			// isNow 1 produces "set sp_price = ?*10000,nettype = 1 where spid = ? and province = ?
			// and stat_time=today". params becomes [0.05, "12", P], bound at 1 to 3.
			bindParams(stmt, params);
			int state = stmt.executeUpdate();
			log.info("updateSummaryPrice sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("updateSummaryPrice error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新通道价格
	 * @return
	 */
	public static boolean updateChannelPrice(String price,String channelid,String province){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        sql.append("update sms_send_channel_info set");
        // Uses the same province rule as updateSpPrice. The province path sets provinceNetPrice
        // and province, and the national path sets price, both on the sms_send_channel_info row
        // whose id is channelid.
        boolean byProvince = StringUtils.isNotBlank(province) && !"全国".equals(province);
        if(byProvince){
        	sql.append(" provinceNetPrice = ?");
            sql.append(" , province = ?");
        }else{
        	sql.append(" price = ?");
        }
        sql.append(" where id=?");
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateChannelPrice get jdbc connection is null");
				return false;
			}
			log.info("updateChannelPrice sql:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			// The price is parameter 1 in both branches because the price column comes first in
			// either SQL form. channelid is bound at 3 on the province path and at 2 otherwise.
			stmt.setBigDecimal(1, toDecimal(price));
			if(byProvince){
				stmt.setString(2, province);
				stmt.setString(3, channelid);
			}else{
				stmt.setString(2, channelid);
			}
			int state = stmt.executeUpdate();
			log.info("updateChannelPrice sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("updateChannelPrice error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新彩信通道价格
	 * @return
	 */
	public static boolean updateMmsChannelPrice(String price,String channelid,String province){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        // MMS channels have a single price column, keyed by id, with no province form.
        sql.append("update mms_send_channel_info set");
    	sql.append(" price = ?");
        sql.append(" where id=?");
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateMmsChannelPrice get jdbc connection is null, sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setBigDecimal(1, toDecimal(price));
			stmt.setString(2, channelid);
			int state = stmt.executeUpdate();
			log.info("updateMmsChannelPrice sql:"+sql+",state:"+state);
			return state > 0;
		}catch (Exception e) {
			log.error("updateMmsChannelPrice error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 获取sp即将跟新的价格
	 * @return
	 */
	public static List<Map<String, String>> getSpPrice() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Reads today's pending SMS price changes. ifnull turns a null sp_price or otype into "0",
        // so callers see otype "0" when no carrier is set. old_price is passed through and may be
        // null.
        sql.append("select id,spid,ifnull(sp_price,0) sp_price,ifnull(otype,0) otype,province,old_price from sp_history_price ");
        sql.append("where effecttime=DATE_FORMAT(now(), '%Y-%m-%d') and status=0");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPrice get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString(1));
				result.put("spid", rs.getString(2));
				result.put("sp_price", rs.getString(3));
				result.put("otype", rs.getString(4));
				// The province key is set only when the column is non-blank and not the stored
				// text "null". map.get("province") therefore returns null in all three cases,
				// which in updateSummaryPrice means nettype 0 and no province filter.
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					result.put("province", rs.getString(5));
				}
				result.put("old_price", rs.getString(6));
				list.add(result);
			}
			log.info("getSpPrice sql:"+sql+",result size:"+list.size());

		} catch (Exception e) {
			log.error("getSpPrice error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        // On a null connection or an exception, returns whatever was collected so far, which may
        // be empty or partial. Only the error log distinguishes this from a day with few pending
        // rows.
        return list;
	}
	
	/**
	 * 获取通道即将跟新的价格
	 * @return
	 */
	public static List<Map<String, String>> getChannelPrice() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Channel counterpart of getSpPrice on channel_history_price, with the same ifnull
        // defaults and province filtering but no old_price column.
        sql.append("select id,channelid,ifnull(channel_price,0) channel_price,ifnull(otype,0) otype,province from channel_history_price ");
        sql.append("where effecttime=DATE_FORMAT(now(), '%Y-%m-%d') and status=0");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getChannelPrice get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString(1));
				result.put("channelid", rs.getString(2));
				result.put("channel_price", rs.getString(3));
				result.put("otype", rs.getString(4));
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					result.put("province", rs.getString(5));
				}
				list.add(result);
			}
			log.info("getChannelPrice sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getChannelPrice error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取所有sp的价格
	 * @return
	 */
	public static List<Map<String, String>> getAllSpPrice() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Reads only active SPs (sp.status=1) that also have a sms_api_setting row. sp_price is
        // saleprice and provinceNetPrice is passed through; either may be null because no ifnull
        // is applied here.
        sql.append("select sa.sp_id,sa.saleprice,sp.provinceNetPrice,sp.province,sp.pro_group_price_id ");
        sql.append("from sms_api_setting sa,sms_sp_info sp where sa.sp_id=sp.id and sp.status=1");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getAllSpPrice get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("spid", rs.getString(1));
				result.put("sp_price", rs.getString(2));
				result.put("provinceNetPrice", rs.getString(3));
				if(StringUtils.isNotBlank(rs.getString(4)) && !"null".equals(rs.getString(4))){
					result.put("province", rs.getString(4));
				}
				// gid, the group key that getPriceProvinceById and getPriceProvinceByIdMap query
				// with, is kept when non-blank. Unlike province, the stored text "null" is not
				// filtered out here.
				if(StringUtils.isNotBlank(rs.getString(5))){
					result.put("gid", rs.getString(5));
				}
				
				list.add(result);
			}
			log.info("getAllSpPrice success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getAllSpPrice error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取免利润的sp的价格
	 * @return
	 */
	public static List<Map<String, String>> getAllSpNoProfit() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        sql.append("select sa.sp_id,sa.saleprice,sp.provinceNetPrice,sp.province,sp.pro_group_price_id ");
        // Same columns, keys and filtering as getAllSpPrice, further limited to rows with
        // noProfit=1.
        sql.append("from sms_api_setting sa,sms_sp_info sp where sa.sp_id=sp.id and sp.status=1 and noProfit=1");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getAllSpNoProfit get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("spid", rs.getString(1));
				result.put("sp_price", rs.getString(2));
				result.put("provinceNetPrice", rs.getString(3));
				if(StringUtils.isNotBlank(rs.getString(4)) && !"null".equals(rs.getString(4))){
					result.put("province", rs.getString(4));
				}
				if(StringUtils.isNotBlank(rs.getString(5))){
					result.put("gid", rs.getString(5));
				}
				
				list.add(result);
			}
			log.info("getAllSpNoProfit success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getAllSpNoProfit error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取sp的价格
	 * @return
	 */
	public static Map<String, String> getSpPriceById(String spid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        // ifnull makes sp_price and provinceNetPrice read as "0" when the columns are null.
        sql.append("select sa.sp_id,ifnull(sa.saleprice,0) sp_price,ifnull(sp.provinceNetPrice,0) provinceNetPrice,sp.province,sp.pro_group_price_id ");
        sql.append("from sms_api_setting sa,sms_sp_info sp where sa.sp_id=sp.id and sp.status=1 and sp.id=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, spid);
			ResultSet rs = stmt.executeQuery();
			// Fills a single map. If the join returns several rows, later rows overwrite earlier
			// values, and an optional key set by an earlier row stays when a later row lacks it.
			// An unknown or inactive SP yields an empty map.
			while (rs.next()) {
				map.put("spid", rs.getString(1));
				map.put("sp_price", rs.getString(2));
				map.put("provinceNetPrice", rs.getString(3));
				if(StringUtils.isNotBlank(rs.getString(4)) && !"null".equals(rs.getString(4))){
					map.put("province", rs.getString(4));
				}
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					map.put("gid", rs.getString(5));
				}
				
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取sp价格-运营商
	 * @return
	 */
	public static Map<String, String> getSpPriceOtypeById(String spid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        // Reads per-carrier prices, with null columns returned as "0". An empty map means no
        // sp_price row exists for the spid, which is the case insertSpPriceOtype fills.
        sql.append("select spr.spid,ifnull(spr.unicom_price,0) unicom_price,ifnull(spr.mobile_price,0) mobile_price,ifnull(spr.telecom_price,0) telecom_price ");
        sql.append("from sp_price spr where spid=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, spid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put("spid", rs.getString(1));
				map.put("unicom_price", rs.getString(2));
				map.put("mobile_price", rs.getString(3));
				map.put("telecom_price", rs.getString(4));
				
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取通道价格-运营商
	 * @return
	 */
	public static Map<String, String> getChannelPriceOtypeById(String channelid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        sql.append("select spr.channelid,ifnull(spr.unicom_price,0) unicom_price,ifnull(spr.mobile_price,0) mobile_price,ifnull(spr.telecom_price,0) telecom_price ");
        sql.append("from channel_price spr where channelid=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, channelid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The channel id is stored under the key spid, so callers must read it with that
				// key, not channelid.
				map.put("spid", rs.getString(1));
				map.put("unicom_price", rs.getString(2));
				map.put("mobile_price", rs.getString(3));
				map.put("telecom_price", rs.getString(4));
				
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取省份变价
	 * @return
	 */
	public static List<Map<String, String>> getPriceProvinceById(String gid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Builds one map per province row of group gid. The gid value is stored under the key
        // spid, and a null price reads as "0".
        sql.append("select gid,province,ifnull(price,0) price from sms_price_province spr where gid=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, gid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("spid", rs.getString(1));
				map.put("province", rs.getString(2));
				map.put("price", rs.getString(3));
				list.add(map);
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取省份变价key-value
	 * @param gid
	 * @return 省份到价格的映射
	 */
	public static Map<String, String> getPriceProvinceByIdMap(String gid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        sql.append("select gid,province,price from sms_price_province spr where gid=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, gid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Maps province to price. A repeated province keeps the last row read, and with no
				// ifnull a null price stays null, so only containsKey separates it from a province
				// that has no row.
				map.put(rs.getString(2), rs.getString(3));
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取所有通道的价格
	 * @return
	 */
	public static List<Map<String, String>> getAllChannelPrice() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        sql.append("select id,price, provinceNetPrice,province,pro_group_price_id ");
        // id>0 skips rows with id 0 or below. Otherwise this mirrors getAllSpPrice with channel
        // keys, except that gid is also filtered against the text "null".
        sql.append("from sms_send_channel_info where id>0");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("channelid", rs.getString(1));
				result.put("channel_price", rs.getString(2));
				result.put("provinceNetPrice", rs.getString(3));
				if(StringUtils.isNotBlank(rs.getString(4)) && !"null".equals(rs.getString(4))){
					result.put("province", rs.getString(4));
				}
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					result.put("gid", rs.getString(5));
				}
				list.add(result);
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取所有彩信通道的价格
	 * @return
	 */
	public static List<Map<String, String>> getAllMmsChannelPrice() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Reads every MMS channel's id and price, with no filter and no ifnull, so channel_price
        // may be null.
        sql.append("select id,price from mms_send_channel_info");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("channelid", rs.getString(1));
				result.put("channel_price", rs.getString(2));
				list.add(result);
			}
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取通道的价格
	 * @return
	 */
	public static Map<String, String> getChannelPriceById(String channelid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        // A null price falls back to "0", while provinceNetPrice is passed through and may be
        // null. Several rows would overwrite each other as in getSpPriceById.
        sql.append("select id,ifnull(price,0),provinceNetPrice,province,pro_group_price_id ");
        sql.append("from sms_send_channel_info where id=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, channelid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put("channelid", rs.getString(1));
				map.put("channel_price", rs.getString(2));	
				map.put("provinceNetPrice", rs.getString(3));	
				if(StringUtils.isNotBlank(rs.getString(4)) && !"null".equals(rs.getString(4))){
					map.put("province", rs.getString(4));
				}
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					map.put("gid", rs.getString(5));
				}
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取彩信通道的价格
	 * @return
	 */
	public static Map<String, String> getMmsChannelPriceById(String channelid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
        StringBuffer sql = new StringBuffer();
        // MMS channels expose only id and price; an unknown id leaves the map empty.
        sql.append("select id,ifnull(price,0) from mms_send_channel_info where id=?");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return map;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, channelid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put("channelid", rs.getString(1));
				map.put("channel_price", rs.getString(2));	
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+map.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return map;
	}
	
	/**
	 * 获取sp空价格
	 * @return
	 */
	public static List<Map<String, String>> getSpSummaryNullPrice() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        sql.append("select id,spid,channelid,ifnull(nettype,0) nettype,province,otype from sms_sp_province_summary ");
        // Selects rows whose nettype is still null, from nullPriceUpdateBeforeDay days before
        // today up to but not including today. Because the filter requires nettype to be null, the
        // ifnull always returns nettype "0" here. province and otype are stored exactly as read
        // and may be null.
        sql.append("where nettype is null and stat_time >=DATE_FORMAT(DATE_SUB(now(),INTERVAL "+nullPriceUpdateBeforeDay+" day), '%Y-%m-%d') and stat_time<DATE_FORMAT(now(), '%Y-%m-%d')");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString(1));
				result.put("spid", rs.getString(2));
				result.put("channelid", rs.getString(3));
				result.put("nettype", rs.getString(4));
				result.put("province", rs.getString(5));
				result.put("otype", rs.getString(6));
				list.add(result);
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取通道空价格
	 * @return
	 */
	public static List<Map<String, String>> getChannelSummaryNullPrice() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        sql.append("select id,channelid,ifnull(nettype,0) nettype from sms_sp_province_summary ");
        // Uses a fixed 3-day window, not the configurable setting, and selects rows whose
        // channel_price is null. Today's rows are excluded by the upper bound.
        sql.append("where channel_price is null and stat_time >=DATE_FORMAT(DATE_SUB(now(),INTERVAL 3 day), '%Y-%m-%d') and stat_time<DATE_FORMAT(now(), '%Y-%m-%d') ");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString(1));
				result.put("channelid", rs.getString(2));
				result.put("nettype", rs.getString(3));
				list.add(result);
			}
			log.info("getSpPriceById success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 更新SP价格,汇总表
	 * @return
	 */
	public static boolean updateSummaryPriceByTime(Map<String, String> map, Integer channelOrSp){
	
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        List<Object> params = new ArrayList<Object>();
        // Like updateSummaryPrice, but it always scales the price by 10000 and has no id or otype
        // path. It also limits stat_time to the inclusive range from start_time to end_time taken
        // from the map.
        sql.append("update sms_sp_province_summary set ");
        if(channelOrSp == 0){
        	sql.append("sp_price = ");
        	if(StringUtils.isNotBlank(map.get("sp_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("sp_price")));
        	}else{
        		sql.append("0");
        	}
        	sql.append("*10000");
        }
        if(channelOrSp == 1){
        	sql.append("channel_price = ");
        	if(StringUtils.isNotBlank(map.get("channel_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("channel_price")));
        	}else{
        		sql.append("0");
        	}
        	sql.append("*10000");
        	
        }
        if(StringUtils.isNotBlank(map.get("province"))){
        	sql.append(",nettype = 1");
        }else{
        	sql.append(",nettype = 0");
        }
        sql.append(" where ");
        // The key column follows channelOrSp. A province adds a filter and sets nettype 1, as in
        // updateSummaryPrice.
        if(StringUtils.isNotBlank(map.get("spid")) && channelOrSp==0){
    		sql.append("spid = ?");
            params.add(map.get("spid"));
    	}
    	if(StringUtils.isNotBlank(map.get("channelid")) && channelOrSp==1){
    		sql.append("channelid = ?");
            params.add(map.get("channelid"));
    	}
    	if(StringUtils.isNotBlank(map.get("province"))){
    		sql.append(" and province = ?");
            params.add(map.get("province"));
    	}
        // A missing start_time or end_time is bound as NULL by bindParams. A comparison with NULL
        // is never true in SQL, so no row changes and the method returns false.
        sql.append(" and stat_time>=?");
        params.add(map.get("start_time"));
        sql.append(" and stat_time<=?");
        params.add(map.get("end_time"));
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int state = stmt.executeUpdate();
			return state > 0;
		}catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	
	}
	
	/**
	 * 更新SP相关已经入库的短信利润为0
	 * @param spid
	 * @return
	 */
	public static boolean updateSummaryProfitPrice(String spid){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        // The copy happens within each row, so sp_price takes on channel_price's stored scale; a
        // scaled 450 stays 450. Only today's rows for spid are touched.
        sql.append("update sms_sp_province_summary set sp_price =channel_price");
        sql.append(" where ");
        sql.append("spid = ?");
        sql.append(" and stat_time=DATE_FORMAT(now(), '%Y-%m-%d')");	
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, spid);
			int state = stmt.executeUpdate();
			return state > 0;
		}catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新汇总表SP价格，通过时间条件
	 * @return
	 */
	public static boolean updateSummaryPriceByTimeOld(Map<String, String> map, Integer channelOrSp){
	
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        List<Object> params = new ArrayList<Object>();
        // Like updateSummaryPriceByTime, but it writes the price unscaled and matches one exact
        // stat_time from the map. That key is the one under which getAllSpPriceOld and
        // getAllChannelPriceOld return createtime.
        sql.append("update sms_sp_province_summary set ");
        if(channelOrSp == 0){
        	sql.append("sp_price = ");
        	if(StringUtils.isNotBlank(map.get("sp_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("sp_price")));
        	}else{
        		sql.append("0");
        	}
        }
        if(channelOrSp == 1){
        	sql.append("channel_price = ");
        	if(StringUtils.isNotBlank(map.get("channel_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("channel_price")));
        	}else{
        		sql.append("0");
        	}
        	
        }
        if(StringUtils.isNotBlank(map.get("province"))){
        	sql.append(",nettype = 1");
        }else{
        	sql.append(",nettype = 0");
        }
        sql.append(" where ");
        if(StringUtils.isNotBlank(map.get("spid")) && channelOrSp==0){
    		sql.append("spid = ?");
            params.add(map.get("spid"));
    	}
    	if(StringUtils.isNotBlank(map.get("channelid")) && channelOrSp==1){
    		sql.append("channelid = ?");
            params.add(map.get("channelid"));
    	}
    	if(StringUtils.isNotBlank(map.get("province"))){
    		sql.append(" and province = ?");
            params.add(map.get("province"));
    	}
        // A missing stat_time binds NULL, matches no rows and returns false.
        sql.append(" and stat_time=?");
        params.add(map.get("stat_time"));
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int state = stmt.executeUpdate();
			return state > 0;
		}catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	
	}
	
	/**
	 * 获取所有sp的历史价格
	 * @return
	 */
	public static List<Map<String, String>> getAllSpPriceOld() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Returns createtime under the key stat_time. No province column is read for SPs here,
        // unlike getAllChannelPriceOld.
        sql.append("select spid,price,provinceNetPrice,createtime ");
        sql.append("from sms_sp_price");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("spid", rs.getString(1));
				result.put("sp_price", rs.getString(2));
				result.put("provinceNetPrice", rs.getString(3));
				result.put("stat_time", rs.getString(4));
				list.add(result);
			}
			log.info("getAllSpPriceOld success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 获取所有通道的历史价格
	 * @return
	 */
	public static List<Map<String, String>> getAllChannelPriceOld() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
        StringBuffer sql = new StringBuffer();
        // Returns createtime as stat_time and applies the same province filter as the other
        // readers, dropping blank values and the text "null".
        sql.append("select channelid,price,provinceNetPrice,createtime,province ");
        sql.append("from sms_channel_price");
        try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("getSpPriceById get jdbc connection is null, sql:"+sql);
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> result = new HashMap<String, String>();
				result.put("channelid", rs.getString(1));
				result.put("channel_price", rs.getString(2));	
				result.put("provinceNetPrice", rs.getString(3));
				result.put("stat_time", rs.getString(4));
				if(StringUtils.isNotBlank(rs.getString(5)) && !"null".equals(rs.getString(5))){
					result.put("province", rs.getString(5));
				}
				list.add(result);
			}
			log.info("getAllChannelPriceOld success,sql:"+sql+",result size:"+list.size());
		} catch (Exception e) {
			log.error("getSpPriceById error,sql:"+sql+", error:"+e.getMessage(), e);
		}
		finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
        
        return list;
	}
	
	/**
	 * 更新彩信汇总表SP价格
	 * @return
	 */
	public static boolean updateMmsSummaryPrice(Map<String, String> map, Integer isNow, Integer channelOrSp, Integer isInt){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        List<Object> params = new ArrayList<Object>();
        // Built exactly like updateSummaryPrice: the same channelOrSp, isInt, id, otype and isNow
        // rules, but on mms_sp_province_summary. Exceptions from building the SQL also escape
        // before the try block.
        sql.append("update mms_sp_province_summary set ");
        if(channelOrSp == 0){
        	sql.append("sp_price = ");
        	if(StringUtils.isNotBlank(map.get("sp_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("sp_price")));
        	}else{
        		sql.append("0");
        	}
        	if(isInt == 0){
        		sql.append("*10000");
        	}
        }
        if(channelOrSp == 1){
        	sql.append("channel_price = ");
        	if(StringUtils.isNotBlank(map.get("channel_price"))){
        		sql.append("?");
        		params.add(toDecimal(map.get("channel_price")));
        	}else{
        		sql.append("0");
        	}
        	if(isInt == 0){
        		sql.append("*10000");
        	}
        }
        if(StringUtils.isNotBlank(map.get("province"))){
        	sql.append(",nettype = 1");
        }else{
        	sql.append(",nettype = 0");
        }
        sql.append(" where ");
        if(StringUtils.isNotBlank(map.get("id"))){
        	sql.append("id = ?");
        	params.add(map.get("id"));
        }else{
        	if(StringUtils.isNotBlank(map.get("spid")) && channelOrSp==0){
        		sql.append("spid = ?");
                params.add(map.get("spid"));
        	}
        	if(StringUtils.isNotBlank(map.get("channelid")) && channelOrSp==1){
        		sql.append("channelid = ?");
                params.add(map.get("channelid"));
        	}
        	if(StringUtils.isNotBlank(map.get("province"))){
        		sql.append(" and province = ?");
                params.add(map.get("province"));
        	}
        	if(StringUtils.isNotBlank(map.get("otype")) && !"0".equals(map.get("otype"))){
        		sql.append(" and otype = ?");
                params.add(map.get("otype"));
        	}
        	if(isNow == 1){
        		sql.append(" and stat_time=DATE_FORMAT(now(), '%Y-%m-%d')");	
        	}
        }
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateMmsSummaryPrice get connection is null,sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int state = stmt.executeUpdate();
			return state > 0;
		}catch (Exception e) {
			log.error("updateMmsSummaryPrice error,sql:"+sql, e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 更新彩信SP利润
	 * @param spid
	 * @return
	 */
	public static boolean updateMmsSummaryProfitPrice(String spid){
		Connection conn = null;
		PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        // MMS counterpart of updateSummaryProfitPrice. It copies channel_price into sp_price for
        // today's rows of spid in mms_sp_province_summary.
        sql.append("update mms_sp_province_summary set sp_price =channel_price");
        sql.append(" where ");
        sql.append("spid = ?");
        sql.append(" and stat_time=DATE_FORMAT(now(), '%Y-%m-%d')");	
        
		try {
			conn = DbUtil.getConnection();
			if(conn == null){
				log.error("updateMmsSummaryProfitPrice get connection is null,sql:"+sql);
				return false;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, spid);
			int state = stmt.executeUpdate();
			return state > 0;
		}catch (Exception e) {
			log.error("updateMmsSummaryProfitPrice error,sql:"+sql, e);
			return false;
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
}

/*
 * Reads the current unit prices of sps and channels, reads the prices already stored for today,
 * and inserts today's price rows. The readers return id -> comma-joined price strings. The insert
 * methods take the fields separately and pass each through nullText, so the text null that
 * getAllChannel writes for a NULL column goes back to the table as SQL NULL. Readers rethrow
 * failures, while inserts log them and return false.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Daily unit-price records of sps (sms_sp_price) and channels (sms_channel_price).
 */
public class SmsPriceDAO {
	private static Logger log = Logger.getLogger(SmsPriceDAO.class);

	public SmsPriceDAO() {
		super();
	}

	/**
	 * 获取所有企业的单价
	 * spid -> "price[,provinceNetPrice]" for every active sp with an api setting; a missing
	 * saleprice counts as 0, a missing provinceNetPrice leaves the second field out.
	 */
	public static Map<String, String> getAllSp() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		// Because of ifnull the first field is never NULL: a price of 0.05 with provinceNetPrice
		// 0.04 gives "0.05,0.04", and with no provinceNetPrice it gives just "0.05".
		String sql = "select sa.sp_id,ifnull(sa.saleprice,0),sp.provinceNetPrice from sms_api_setting sa,sms_sp_info sp where sa.sp_id=sp.id and sp.status=1";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String value = rs.getString(2);
				String provinceNetPrice = rs.getString(3);
				if (provinceNetPrice != null) {
					value = value + "," + provinceNetPrice;
				}
				// An sp with several api setting rows keeps the value of the last row read, since
				// put overwrites the earlier entry.
				map.put(rs.getString(1), value);
			}
			log.info("getAllSp success, size:" + map.size());
		} catch (Exception e) {
			log.error("getAllSp error,sql:" + sql + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}

	/**
	 * 获取所有通道的单价
	 * channelid -> "price,provinceNetPrice,province"; a NULL column is written as the text "null".
	 */
	public static Map<String, String> getAllChannel() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "select id,price,provinceNetPrice,province from sms_send_channel_info where id>0";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Concatenating a NULL column gives the text null in its position, so price 0.03
				// with no provinceNetPrice and no province becomes "0.03,null,null". Unlike
				// getAllSp, every entry always has three fields.
				map.put(rs.getString(1), rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4));
			}
			log.info("getAllChannel success, size:" + map.size());
		} catch (Exception e) {
			log.error("getAllChannel error,sql:" + sql + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}

	/**
	 * 获取当天已记录单价的企业
	 * spid -> price of the rows recorded today.
	 */
	public static Map<String, String> getSpPrice() throws Exception {
		return getTodayPrice("select spid,price from sms_sp_price where createtime=curdate()");
	}

	/**
	 * 获取当天已记录单价的通道
	 * channelid -> price of the rows recorded today.
	 */
	public static Map<String, String> getChannelPrice() throws Exception {
		return getTodayPrice("select channelid,price from sms_channel_price where createtime=curdate()");
	}

	/**
	 * Shared by the two today readers: it runs the fixed SQL it is given and maps column 1 to
	 * column 2. A key that appears twice keeps the value from the later row.
	 */
	private static Map<String, String> getTodayPrice(String sql) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			log.error("getTodayPrice error,sql:" + sql + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}

	/**
	 * 记录企业当天单价
	 */
	public static boolean insertIntoSmsSpPriceNow(String spid, String price, String provinceNetPrice) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// curdate() takes the date from the database server, the same date that the
		// createtime=curdate() filter in getTodayPrice compares against.
		String sql = "insert into sms_sp_price(spid,price,provinceNetPrice,createtime) values(?,?,?,curdate())";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spid);
			stmt.setString(2, nullText(price));
			stmt.setString(3, nullText(provinceNetPrice));
			// executeUpdate returns the affected row count, so true means the row was written.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			log.error("insertIntoSmsSpPriceNow error,spid:" + spid + ", error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		// Reached only after an exception, which is logged rather than rethrown.
		return false;
	}

	/**
	 * 记录通道当天单价
	 */
	public static boolean insertIntoSmsChannelPriceNow(String channelid, String price, String provinceNetPrice, String province) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "insert into sms_channel_price(channelid,price,provinceNetPrice,createtime,province) values(?,?,?,curdate(),?)";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, channelid);
			stmt.setString(2, nullText(price));
			stmt.setString(3, nullText(provinceNetPrice));
			stmt.setString(4, nullText(province));
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			log.error("insertIntoSmsChannelPriceNow error,channelid:" + channelid + ", error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return false;
	}

	/**
	 * The price strings carry the text "null" for a missing value; that and blank become SQL NULL.
	 */
	private static String nullText(String value) {
		// isBlank covers null, empty and whitespace-only values; "null" is matched exactly, so
		// "NULL" passes through unchanged.
		if (StringUtils.isBlank(value) || "null".equals(value)) {
			return null;
		}
		return value;
	}
}

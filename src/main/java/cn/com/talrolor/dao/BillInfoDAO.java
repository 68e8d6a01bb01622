/*
 * Reads one day of SMS billing from MySQL and maps each result row onto a new
 * SmsSpProvinceSummary. Two client-side queries sum sms_day_client_bill_info per SP and price,
 * then recompute income in Java from arrivals times price. Three channel-side queries either read
 * stored rows from sms_day_channel_bill_info or sum pa_day_count per channel, SP and day, with
 * income computed in SQL. Every method builds its SQL, binds the day string from getMonth(), opens
 * its own connection through DbUtil and closes result set, statement and connection in a finally
 * block. Nothing is kept between calls, and each call returns a new list that is empty when no row
 * matches.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.util.DbUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Declares no fields of its own, and logger comes from BaseDAO; each method opens and closes
 * everything it uses within one call.
 */
public class BillInfoDAO extends BaseDAO {

	/**
	 * Sums one day of client bills using the today_arrive_succ and today_arrive_fail columns as
	 * arrival counts. getMonth() must hold a year-month-day string, an is_day of "1" adds the
	 * month column, and sort may replace the final order. The returned income is arrive_succ times
	 * sp_price rounded to 4 places, not the summed stored income. A SQLException is logged
	 * together with the SQL text and rethrown.
	 */
	public List<SmsSpProvinceSummary> clientBillListByDay(SmsSpProvinceSummary smsSpProvinceSummary)
			throws Exception {
		// Only the exact string "1" turns on day mode; null or any other value leaves month out of
		// SELECT, GROUP BY and both ORDER BY clauses alike.
		String isDay = smsSpProvinceSummary.getIs_day();
		String sort = smsSpProvinceSummary.getSort();
		StringBuilder sql = new StringBuilder();
		// The aggregating query is wrapped as derived table mm so that the outer ORDER BY can name
		// aggregate aliases such as arrive_succ through mm.
		sql.append("SELECT mm.* FROM ( SELECT scb.spid, sp.sp_name,sp.sub_account_billing_mode,")
				.append(" sp.sp_saler, sss.clientid, sp.acct_type, sp.test_billing, su.username,")
				.append(" scb.is_api_billing, se.full_name, SUM(IFNULL(scb.submit_succ, 0)) submit_succ,")
				.append(" SUM(IFNULL(scb.today_arrive_succ, 0)) arrive_succ, SUM(IFNULL(scb.today_arrive_fail, 0)) arrive_fail,")
				.append(" SUM(IFNULL(scb.submit_fail, 0)) submit_fail, SUM(scb.income) income,")
				.append(" sp.billing_type, sp.agreement_number, sp.selfUseFlag ,")
				.append(" sp.sms_acct_type, ");

		// month is selected only in day mode, which is why the read of the month column further
		// down sits behind the same test.
		if ("1".equals(isDay)) {
			sql.append("scb.month, ");
		}
		// The LEFT JOINs keep every bill row even when the SP, socket, enterprise or user record
		// is missing, and those columns then come back NULL. Users are joined only with role_id 0.
		// WHERE 1=1 lets each following condition start with AND.
		sql.append(
				"scb.sp_price FROM sms_day_client_bill_info scb LEFT JOIN sms_sp_info sp ON scb.spid = sp.id LEFT JOIN sms_api_socket_sp sss ON scb.spid = sss.spid LEFT JOIN sms_enterprise se ON se.id = sp.eid LEFT JOIN sms_sp_user_info su ON su.sp_id = sp.id AND su.role_id = 0 WHERE 1=1");

		// Both placeholders take the same day string, giving the half-open range from that day's
		// midnight up to the next midnight. This still selects one calendar day if month carries a
		// time part. A string that STR_TO_DATE can't parse yields NULL, and then no row matches.
		sql.append(" AND scb.month >= STR_TO_DATE(?, '%Y-%m-%d') ");
		sql.append(" AND scb.month < DATE_ADD(STR_TO_DATE(?, '%Y-%m-%d'), INTERVAL 1 DAY) ");
		// A row passes when acct_type is 1 or NULL, or when test_billing is 1 or NULL. A bill
		// whose SP row is missing has both columns NULL and therefore passes.
		sql.append(" AND ( (sp.acct_type = 1 OR sp.acct_type IS NULL) ");
		sql.append(" OR (sp.test_billing = 1 OR sp.test_billing IS NULL) ) ");
		// Because scb.sp_price is a grouping column, an SP billed at two prices in the day comes
		// back as two rows, each with its own sums and its own recomputed income.
		sql.append("GROUP BY se.full_name, scb.spid, scb.sp_price, sp.sp_name, sp.sp_saler, sss.clientid, sp.acct_type, sp.test_billing, su.username, scb.is_api_billing ");
		// In day mode each distinct month value within the range forms its own group.
		if ("1".equals(isDay)) {
			sql.append(", scb.month ");
		}
		// This inner ORDER BY sorts the derived table; the final row order is set by the outer
		// ORDER BY appended next.
		sql.append("ORDER BY se.full_name DESC, ");
		if ("1".equals(isDay)) {
			sql.append("scb.month DESC, ");
		}
		// A sort value is used only if it is non-blank and consists solely of letters, digits,
		// underscores, dots, commas and whitespace; anything else, such as a quote or parenthesis,
		// falls back to the default order. "mm." is prefixed once, so "income DESC, spid" becomes
		// "mm.income DESC, spid", and the later column is still resolved against mm.
		sql.append("submit_succ DESC, scb.spid DESC ) mm ORDER BY ");

		// 检查是否有合法的排序参数（只允许列名、逗号和空白）
		if (sort != null && !sort.trim().isEmpty() && sort.matches("[\\w.,\\s]+")) {
			// 如果有排序参数，优先按照排序参数排序
			sql.append("mm.").append(sort);
		} else {
			// 如果没有合法排序参数，按默认方式排序
			if ("1".equals(isDay)) {
				// The default order puts the newest month first in day mode, then enterprise name,
				// SP id and arrivals, all descending.
				sql.append("mm.month DESC, ");
			}
			sql.append("mm.full_name DESC, mm.spid DESC, mm.arrive_succ DESC ");
		}

		// These are declared outside the try so the finally block can close whatever was opened;
		// each stays null if an earlier step threw.
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SmsSpProvinceSummary> list = new java.util.ArrayList<>();

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// 设置查询参数
			ps.setString(1, smsSpProvinceSummary.getMonth());
			// Index 1 is the lower bound and index 2 the upper bound; both get the same day
			// string.
			ps.setString(2, smsSpProvinceSummary.getMonth());

			rs = ps.executeQuery();
			while (rs.next()) {
				SmsSpProvinceSummary vo = new SmsSpProvinceSummary();
				// getInt and getLong return 0 for SQL NULL, so a numeric column with no value
				// reads as 0 rather than null.
				vo.setSpId(rs.getInt("spid"));
				vo.setSpName(rs.getString("sp_name"));
				vo.setSp_saler(rs.getString("sp_saler"));
				vo.setAcct_type(rs.getString("acct_type"));
				vo.setTest_billing(rs.getString("test_billing"));
				vo.setUsername(rs.getString("username"));
				vo.setIs_api_billing(rs.getInt("is_api_billing"));
				vo.setCompanyName(rs.getString("full_name"));
				vo.setSubmit_succ(rs.getLong("submit_succ"));
				vo.setArrive_succ(rs.getLong("arrive_succ"));
				vo.setArrive_fail(rs.getLong("arrive_fail"));
				vo.setSubmit_fail(rs.getLong("submit_fail"));
				// This summed stored income is overwritten below by the value recomputed from
				// arrivals and price.
				vo.setIncome(rs.getBigDecimal("income"));
				vo.setBilling_type(rs.getInt("billing_type"));
				vo.setAgreement_number(rs.getString("agreement_number"));
				vo.setSelfUseFlag(rs.getString("selfUseFlag"));
				vo.setSms_acct_type(rs.getString("sms_acct_type"));
				vo.setSubAccountBillingMode(rs.getString("sub_account_billing_mode"));
				// Reading month outside day mode would fail because the column is not in the
				// SELECT list.
				if ("1".equals(isDay)) {
					vo.setMonth(rs.getString("month"));
				}
				vo.setSp_price(rs.getBigDecimal("sp_price"));
				// 根据SP价格计算收入，四舍五入保留4位小数
				BigDecimal spPrice = vo.getSp_price() == null ? BigDecimal.ZERO : vo.getSp_price();
				// getLong already maps a NULL arrive_succ to 0, so in that case arriveSucc is 0
				// either way.
				long arriveSucc = vo.getArrive_succ() == null ? 0 : vo.getArrive_succ();
				// Example: 3 arrivals at sp_price 0.03456 give 0.10368, which HALF_UP at scale 4
				// makes 0.1037. A NULL sp_price gives 0.0000.
				BigDecimal income = new BigDecimal(arriveSucc).multiply(spPrice)
						.setScale(4, RoundingMode.HALF_UP);
				vo.setIncome(income);
				list.add(vo);
			}
		} catch (SQLException e) {
			// The logged text holds the placeholders, not the bound day. Exceptions other than
			// SQLException skip this log and propagate directly.
			logger.error("SQL执行失败: " + sql, e);
			throw e;
		} finally {
			// Resources are closed in reverse order of opening. A close failure is only logged, so
			// an exception from the query stays the one the caller sees, and the later closes
			// still run.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("ResultSet关闭失败", e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					logger.error("PreparedStatement关闭失败", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error("Connection关闭失败", e);
				}
			}
		}
		return list;
	}

	/**
	 * Matches clientBillListByDay except that arrivals are summed from arrive_succ and arrive_fail
	 * instead of the today_ columns, so the recomputed income follows those counts. Parameters,
	 * sort handling, day mode and rounding are the same, and an edit to one method's SQL does not
	 * carry over to the other.
	 */
	public List<SmsSpProvinceSummary> clientBillListByDayAll(SmsSpProvinceSummary smsSpProvinceSummary)
			throws Exception {
		// As in the first client query, only the exact string "1" enables day mode.
		String isDay = smsSpProvinceSummary.getIs_day();
		String sort = smsSpProvinceSummary.getSort();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT mm.* FROM ( SELECT scb.spid, sp.sp_name,sp.sub_account_billing_mode,")
				.append(" sp.sp_saler, sss.clientid, sp.acct_type, sp.test_billing, su.username,")
				.append(" scb.is_api_billing, se.full_name, SUM(IFNULL(scb.submit_succ, 0)) submit_succ,")
				.append(" SUM(IFNULL(scb.arrive_succ, 0)) arrive_succ, SUM(IFNULL(scb.arrive_fail, 0)) arrive_fail,")
				.append(" SUM(IFNULL(scb.submit_fail, 0)) submit_fail, SUM(scb.income) income,")
				.append(" sp.billing_type, sp.agreement_number, sp.selfUseFlag ,")
				.append(" sp.sms_acct_type, ");

		if ("1".equals(isDay)) {
			sql.append("scb.month, ");
		}
		sql.append(
				"scb.sp_price FROM sms_day_client_bill_info scb LEFT JOIN sms_sp_info sp ON scb.spid = sp.id LEFT JOIN sms_api_socket_sp sss ON scb.spid = sss.spid LEFT JOIN sms_enterprise se ON se.id = sp.eid LEFT JOIN sms_sp_user_info su ON su.sp_id = sp.id AND su.role_id = 0 WHERE 1=1");

		// Both placeholders take the day string from getMonth(), giving one calendar day from
		// midnight to midnight.
		sql.append(" AND scb.month >= STR_TO_DATE(?, '%Y-%m-%d') ");
		sql.append(" AND scb.month < DATE_ADD(STR_TO_DATE(?, '%Y-%m-%d'), INTERVAL 1 DAY) ");
		sql.append(" AND ( (sp.acct_type = 1 OR sp.acct_type IS NULL) ");
		sql.append(" OR (sp.test_billing = 1 OR sp.test_billing IS NULL) ) ");
		sql.append("GROUP BY se.full_name, scb.spid, scb.sp_price, sp.sp_name, sp.sp_saler, sss.clientid, sp.acct_type, sp.test_billing, su.username, scb.is_api_billing ");
		if ("1".equals(isDay)) {
			sql.append(", scb.month ");
		}
		sql.append("ORDER BY se.full_name DESC, ");
		if ("1".equals(isDay)) {
			sql.append("scb.month DESC, ");
		}
		// The derived table is named mm, and the sort value or the default order below is applied
		// to it.
		sql.append("submit_succ DESC, scb.spid DESC ) mm ORDER BY ");

		// 检查是否有合法的排序参数（只允许列名、逗号和空白）
		if (sort != null && !sort.trim().isEmpty() && sort.matches("[\\w.,\\s]+")) {
			// 如果有排序参数，优先按照排序参数排序
			sql.append("mm.").append(sort);
		} else {
			// 如果没有合法排序参数，按默认方式排序
			if ("1".equals(isDay)) {
				sql.append("mm.month DESC, ");
			}
			sql.append("mm.full_name DESC, mm.spid DESC, mm.arrive_succ DESC ");
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SmsSpProvinceSummary> list = new java.util.ArrayList<>();

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// 设置查询参数
			ps.setString(1, smsSpProvinceSummary.getMonth());
			ps.setString(2, smsSpProvinceSummary.getMonth());

			rs = ps.executeQuery();
			// getLong returns 0 for a NULL sum, so an SP with no arrivals reads 0 here.
			while (rs.next()) {
				SmsSpProvinceSummary vo = new SmsSpProvinceSummary();
				vo.setSpId(rs.getInt("spid"));
				vo.setSpName(rs.getString("sp_name"));
				vo.setSp_saler(rs.getString("sp_saler"));
				vo.setAcct_type(rs.getString("acct_type"));
				vo.setTest_billing(rs.getString("test_billing"));
				vo.setUsername(rs.getString("username"));
				vo.setIs_api_billing(rs.getInt("is_api_billing"));
				vo.setCompanyName(rs.getString("full_name"));
				vo.setSubmit_succ(rs.getLong("submit_succ"));
				vo.setArrive_succ(rs.getLong("arrive_succ"));
				vo.setArrive_fail(rs.getLong("arrive_fail"));
				vo.setSubmit_fail(rs.getLong("submit_fail"));
				// Replaced a few lines down by arrive_succ times sp_price at scale 4.
				vo.setIncome(rs.getBigDecimal("income"));
				vo.setBilling_type(rs.getInt("billing_type"));
				vo.setAgreement_number(rs.getString("agreement_number"));
				vo.setSelfUseFlag(rs.getString("selfUseFlag"));
				vo.setSms_acct_type(rs.getString("sms_acct_type"));
				vo.setSubAccountBillingMode(rs.getString("sub_account_billing_mode"));
				if ("1".equals(isDay)) {
					vo.setMonth(rs.getString("month"));
				}
				vo.setSp_price(rs.getBigDecimal("sp_price"));
				// 根据SP价格计算收入，四舍五入保留4位小数
				BigDecimal spPrice = vo.getSp_price() == null ? BigDecimal.ZERO : vo.getSp_price();
				// Example: 1200 arrivals at 0.0455 give 54.6000. A NULL price falls back to zero,
				// giving 0.0000.
				long arriveSucc = vo.getArrive_succ() == null ? 0 : vo.getArrive_succ();
				BigDecimal income = new BigDecimal(arriveSucc).multiply(spPrice)
						.setScale(4, RoundingMode.HALF_UP);
				vo.setIncome(income);
				list.add(vo);
			}
		} catch (SQLException e) {
			// The error is logged with the SQL text and rethrown unchanged, so callers still see
			// the SQLException.
			logger.error("SQL执行失败: " + sql, e);
			throw e;
		} finally {
			// Close errors are logged and swallowed so that each of the three closes is attempted.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("ResultSet关闭失败", e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					logger.error("PreparedStatement关闭失败", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error("Connection关闭失败", e);
				}
			}
		}
		return list;
	}

	/**
	 * Reads stored per-channel daily bills for one day. month is matched by equality rather than
	 * by the range the client queries use, and only rows with arrive_succ above zero are kept.
	 * sp_price and income come straight from the table and are not recomputed. A SQLException is
	 * logged and rethrown.
	 */
	public List<SmsSpProvinceSummary> channelDayBillList(SmsSpProvinceSummary smsSpProvinceSummary)
			throws Exception {
		// The SQL below has a single placeholder, bound to the day string from getMonth().
		StringBuilder sql = new StringBuilder();
		// Because sms_day_channel_bill_info is matched by equality, a month value carrying a time
		// part other than midnight would not match. billing_type comes from
		// send_channel_info_excel through a LEFT JOIN, so a channel missing there reads 0 through
		// getInt.
		sql.append(
				"SELECT scb.month, scb.supplier_name AS supplierName, scb.channel_name AS channelName, scb.channelid AS channelid, ")
				.append("scie.bill_type AS billing_type, scb.arrive_succ AS arrive_succ, ")
				.append("scb.channel_price AS sp_price, scb.income AS income ")
				.append("FROM sms_day_channel_bill_info scb ")
				.append("LEFT JOIN send_channel_info_excel scie ON scb.channelid = scie.channel_id ")
				.append("WHERE scb.month = STR_TO_DATE(?, '%Y-%m-%d')")
				.append("AND scb.arrive_succ > 0");

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SmsSpProvinceSummary> list = new java.util.ArrayList<>();

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// 设置月份参数
			ps.setString(1, smsSpProvinceSummary.getMonth());

			rs = ps.executeQuery();
			while (rs.next()) {
				SmsSpProvinceSummary vo = new SmsSpProvinceSummary();
				vo.setMonth(rs.getString("month"));
				vo.setSupplierName(rs.getString("supplierName"));
				vo.setChannelName(rs.getString("channelName"));
				// getInt turns a NULL channelid into 0.
				vo.setChannelid(rs.getInt("channelid"));
				// This value goes to setBill_type, while the client queries fill setBilling_type
				// from the SP record.
				vo.setBill_type(rs.getInt("billing_type"));
				vo.setArrive_succ(rs.getLong("arrive_succ"));
				vo.setSp_price(rs.getBigDecimal("sp_price"));
				// The stored income is kept as read; unlike the client queries, nothing is
				// recomputed here.
				vo.setIncome(rs.getBigDecimal("income"));
				list.add(vo);
			}
		} catch (SQLException e) {
			logger.error("SQL执行失败: " + sql, e);
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("ResultSet关闭失败", e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					logger.error("PreparedStatement关闭失败", e);
				}
			}
			// Here only a SQLException from closing the connection is caught and logged, while
			// ResultSet and statement close failures of any type are logged.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("关闭数据库连接失败", e);
				}
			}
		}
		return list;
	}

	/**
	 * Builds one row per channel, SP and day from pa_day_count, counting arrivals from
	 * today_arrive_succ. It attaches the supplier, channel name, bill type, enterprise and a login
	 * name per channel. Price and income are rounded to 5 places in SQL and are not recomputed in
	 * Java.
	 */
	public List<SmsSpProvinceSummary> channelDayBillListNew(SmsSpProvinceSummary smsSpProvinceSummary)
			throws Exception {
		StringBuilder sql = new StringBuilder();

		// ANY_VALUE lets non-grouped columns appear under MySQL's ONLY_FULL_GROUP_BY and returns
		// any one value from the group. If a channel, SP and day group holds rows with different
		// prices, only one of them is used for both sp_price and income.
		sql.append(
				"SELECT DATE_FORMAT(p.total_time, '%Y-%m-%d') AS month, ")
				.append("ANY_VALUE(c.supplier_name) AS supplierName, ")
				.append("ANY_VALUE(COALESCE(s.CHANNEL_NAME, m.CHANNEL_NAME)) AS channelName, ")
				.append("p.channelid AS channelid, ")
				.append("ANY_VALUE(scie.bill_type) AS billing_type, ")
				.append("SUM(p.today_arrive_succ) AS arrive_succ, ")
				// 单价保留5位小数
				.append("ROUND(ANY_VALUE(p.price), 5) AS sp_price, ")
				// 按DECIMAL(20,5)计算收入并保留5位小数
				.append("ROUND(SUM(p.today_arrive_succ) * CAST(ANY_VALUE(p.price) AS DECIMAL(20,5)), 5) AS income, ")
				.append("ANY_VALUE(p.SP_ID) AS spId, ")
				.append("ANY_VALUE(se.full_name) AS fullName, ")
				.append("ANY_VALUE(login_info.loginname) AS loginName ")
				.append("FROM pa_day_count p ")
				.append("LEFT JOIN send_channel_info_excel scie ON p.channelid = scie.channel_id ")
				// 关联sms通道表
				.append("LEFT JOIN sms_send_channel_info s ON p.channelid = CAST(s.ID AS CHAR) AND s.protocol_type != 20 ")
				// 关联mms通道表
				.append("LEFT JOIN mms_send_channel_info m ON p.channelid = CAST(m.ID AS CHAR) AND m.PROTOCOL_TYPE != '4' ")
				// 关联供应商表，使用COALESCE获取非空的供应商ID
				.append("LEFT JOIN channel_supplier c ON COALESCE(s.supplier_id, m.supplier_id) = c.id ")
				// 关联登录信息表（整合多个来源）
				.append("LEFT JOIN ( ")
				.append("    SELECT channelid, loginname FROM ( ")
				.append("        SELECT id AS channelid, loginname FROM sms_carrier_channel_info ")
				.append("        UNION ALL ")
				.append("        SELECT channelid, ")
				.append("            CASE ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appid') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appid')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.LoginName') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.LoginName')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.uname') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.uname')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKeyId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKeyId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.username') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.username')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AccountId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AccountId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.Account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.Account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AppKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AppKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.api_key') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.api_key')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.apiKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.apiKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID')) ")
				.append("            END AS loginname ")
				.append("        FROM http_channel_template_config ")
				.append("        UNION ALL ")
				.append("        SELECT channelid, ")
				.append("            CASE ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appid') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appid')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.LoginName') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.LoginName')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.uname') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.uname')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKeyId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKeyId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.username') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.username')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AccountId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AccountId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.Account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.Account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AppKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AppKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.api_key') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.api_key')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.apiKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.apiKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID')) ")
				.append("            END AS loginname ")
				.append("        FROM mms_http_channel_template_config WHERE channelid != 0 ")
				.append("    ) c ")
				.append(") login_info ON p.channelid = login_info.channelid ")
				.append("LEFT JOIN sms_sp_info si ON p.SP_ID = si.id ")
				.append("LEFT JOIN sms_enterprise se ON si.eid = se.id ")
				.append("WHERE (s.ID IS NOT NULL OR m.ID IS NOT NULL) ")
				.append("AND p.total_time = STR_TO_DATE(?, '%Y-%m-%d') ")
				// 按通道、SP和日期分组
				.append("GROUP BY p.channelid, p.SP_ID, DATE_FORMAT(p.total_time, '%Y-%m-%d') ")
				.append("ORDER BY p.total_time DESC, supplierName, p.channelid");

		// The same close-in-finally pattern applies, but close failures below are swallowed
		// without logging.
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SmsSpProvinceSummary> list = new java.util.ArrayList<>();

		try {
			conn = DbUtil.getConnection();

			ps = conn.prepareStatement(sql.toString());
			// 设置月份参数
			ps.setString(1, smsSpProvinceSummary.getMonth());

			// Rows whose channelid matches neither the sms nor the mms channel table are dropped
			// by the WHERE clause. So are rows that match only a channel excluded by protocol,
			// meaning sms protocol_type 20 or mms PROTOCOL_TYPE '4'. Channel ids are compared as
			// text against IDs cast to CHAR.
			rs = ps.executeQuery();
			while (rs.next()) {
				SmsSpProvinceSummary vo = new SmsSpProvinceSummary();
				// month comes back already formatted as a year-month-day string by DATE_FORMAT.
				vo.setMonth(rs.getString("month"));
				// Enterprise name is reached through sms_sp_info and sms_enterprise; an unknown SP
				// gives null.
				vo.setFullName(rs.getString("fullName"));
				vo.setSpId(rs.getInt("spId"));
				// The supplier id is taken from the sms channel first and from the mms channel
				// only when the sms side has none.
				vo.setSupplierName(rs.getString("supplierName"));
				// The channel name is taken the same way, sms first, then mms.
				vo.setChannelName(rs.getString("channelName"));
				vo.setBill_type(rs.getInt("billing_type"));
				vo.setArrive_succ(rs.getLong("arrive_succ"));
				// Example: a price of 0.031236 rounds to 0.03124.
				vo.setSp_price(rs.getBigDecimal("sp_price"));
				// Income is the summed arrivals times the price cast to DECIMAL(20,5), then
				// rounded to 5 places. For example, 1000 arrivals at 0.031236 become 1000 ×
				// 0.03124 = 31.24000.
				vo.setIncome(rs.getBigDecimal("income"));
				// The login name comes from a union of three sources:
				// sms_carrier_channel_info.loginname, and both HTTP template tables where
				// channelid 0 is excluded for mms. In the template tables, the first JSON key
				// present in the listed order wins, so a template with both uname and username
				// yields the uname value. A template with none of the keys gives null.
				vo.setLoginname(rs.getString("loginName"));
				vo.setChannelid(rs.getInt("channelid"));
				list.add(vo);
			}
		} catch (SQLException e) {
			logger.error("SQL执行失败: " + sql, e);
			throw e;
		} finally {
			// Close exceptions are swallowed here without logging, so a query failure is still the
			// exception that reaches the caller.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
		return list;
	}

	/**
	 * Same as channelDayBillListNew except that arrivals, and therefore income, are summed from
	 * REPORT_SUCC instead of today_arrive_succ. Joins, filters, grouping and rounding are
	 * otherwise identical, and a change to one method's SQL is not shared with the other.
	 */
	public List<SmsSpProvinceSummary> channelDayBillListNewAll(SmsSpProvinceSummary smsSpProvinceSummary)
			throws Exception {
		StringBuilder sql = new StringBuilder();

		// As in the other pa_day_count query, ANY_VALUE picks one price per channel, SP and day
		// group, and income is the REPORT_SUCC sum times that price at 5 decimals.
		sql.append(
				"SELECT DATE_FORMAT(p.total_time, '%Y-%m-%d') AS month, ")
				.append("ANY_VALUE(c.supplier_name) AS supplierName, ")
				.append("ANY_VALUE(COALESCE(s.CHANNEL_NAME, m.CHANNEL_NAME)) AS channelName, ")
				.append("p.channelid AS channelid, ")
				.append("ANY_VALUE(scie.bill_type) AS billing_type, ")
				.append("SUM(p.REPORT_SUCC) AS arrive_succ, ")
				// 单价保留5位小数
				.append("ROUND(ANY_VALUE(p.price), 5) AS sp_price, ")
				// 按DECIMAL(20,5)计算收入并保留5位小数
				.append("ROUND(SUM(p.REPORT_SUCC) * CAST(ANY_VALUE(p.price) AS DECIMAL(20,5)), 5) AS income, ")
				.append("ANY_VALUE(p.SP_ID) AS spId, ")
				.append("ANY_VALUE(se.full_name) AS fullName, ")
				.append("ANY_VALUE(login_info.loginname) AS loginName ")
				.append("FROM pa_day_count p ")
				.append("LEFT JOIN send_channel_info_excel scie ON p.channelid = scie.channel_id ")
				// 关联sms通道表
				.append("LEFT JOIN sms_send_channel_info s ON p.channelid = CAST(s.ID AS CHAR) AND s.protocol_type != 20 ")
				// 关联mms通道表
				.append("LEFT JOIN mms_send_channel_info m ON p.channelid = CAST(m.ID AS CHAR) AND m.PROTOCOL_TYPE != '4' ")
				// 关联供应商表，使用COALESCE获取非空的供应商ID
				.append("LEFT JOIN channel_supplier c ON COALESCE(s.supplier_id, m.supplier_id) = c.id ")
				// 关联登录信息表（整合多个来源）
				.append("LEFT JOIN ( ")
				.append("    SELECT channelid, loginname FROM ( ")
				.append("        SELECT id AS channelid, loginname FROM sms_carrier_channel_info ")
				.append("        UNION ALL ")
				.append("        SELECT channelid, ")
				.append("            CASE ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appid') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appid')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.LoginName') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.LoginName')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.uname') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.uname')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKeyId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKeyId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.username') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.username')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AccountId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AccountId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.Account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.Account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AppKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AppKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.api_key') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.api_key')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.apiKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.apiKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID')) ")
				.append("            END AS loginname ")
				.append("        FROM http_channel_template_config ")
				.append("        UNION ALL ")
				.append("        SELECT channelid, ")
				.append("            CASE ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.appid') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.appid')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.LoginName') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.LoginName')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.uname') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.uname')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKeyId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKeyId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.accessKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.accessKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.username') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.username')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AccountId') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AccountId')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.Account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.Account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.account') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.account')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.AppKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.AppKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.api_key') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.api_key')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.apiKey') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.apiKey')) ")
				.append("                WHEN JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID') IS NOT NULL THEN JSON_UNQUOTE(JSON_EXTRACT(channeltemplatevar, '$.X_APP_ID')) ")
				.append("            END AS loginname ")
				.append("        FROM mms_http_channel_template_config WHERE channelid != 0 ")
				.append("    ) c ")
				.append(") login_info ON p.channelid = login_info.channelid ")
				.append("LEFT JOIN sms_sp_info si ON p.SP_ID = si.id ")
				.append("LEFT JOIN sms_enterprise se ON si.eid = se.id ")
				.append("WHERE (s.ID IS NOT NULL OR m.ID IS NOT NULL) ")
				.append("AND p.total_time = STR_TO_DATE(?, '%Y-%m-%d') ")
				// 按通道、SP和日期分组
				.append("GROUP BY p.channelid, p.SP_ID, DATE_FORMAT(p.total_time, '%Y-%m-%d') ")
				.append("ORDER BY p.total_time DESC, supplierName, p.channelid");

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SmsSpProvinceSummary> list = new java.util.ArrayList<>();

		try {
			conn = DbUtil.getConnection();

			// The statement has one placeholder, bound below to the day string matched against
			// p.total_time.
			ps = conn.prepareStatement(sql.toString());
			// 设置月份参数
			ps.setString(1, smsSpProvinceSummary.getMonth());

			rs = ps.executeQuery();
			while (rs.next()) {
				SmsSpProvinceSummary vo = new SmsSpProvinceSummary();
				vo.setMonth(rs.getString("month"));
				vo.setFullName(rs.getString("fullName"));
				vo.setSpId(rs.getInt("spId"));
				vo.setSupplierName(rs.getString("supplierName"));
				vo.setChannelName(rs.getString("channelName"));
				vo.setBill_type(rs.getInt("billing_type"));
				// getLong yields 0 when no REPORT_SUCC values were summed.
				vo.setArrive_succ(rs.getLong("arrive_succ"));
				vo.setSp_price(rs.getBigDecimal("sp_price"));
				vo.setIncome(rs.getBigDecimal("income"));
				// The login name is chosen by the same three-source union and JSON key order as in
				// channelDayBillListNew.
				vo.setLoginname(rs.getString("loginName"));
				vo.setChannelid(rs.getInt("channelid"));
				list.add(vo);
			}
		} catch (SQLException e) {
			logger.error("SQL执行失败: " + sql, e);
			throw e;
		} finally {
			// Close failures are swallowed silently here, so the query's own exception stays the
			// one the caller sees.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
		return list;
	}

}

/*
 * Reports successful-arrival counts per channel and sub-account, optionally split by day, filtered
 * by a SubAccountTaskInfo. Both methods build the same dynamic SQL and bind parameters in the
 * order their placeholders appear in the text. They differ only in summing today_arrive_succ
 * versus arrive_succ from sms_sp_user_summary. The caller-supplied sp_price is echoed back as a
 * constant column on every row rather than read from a table. SQL errors are logged together with
 * the statement text and then rethrown.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.SubAccountTaskInfo;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SpInfoDAO extends BaseDAO {

	/**
	 * is_day equal to "1" adds a per-day column (aliased month but holding yyyy-MM-dd), also
	 * groups by that day, and orders the newest day first. Any other value, including null, totals
	 * the whole filtered range per channel and sub-account.
	 */
	public List<SubAccountTaskInfo> querySpSubAcctCountNewByDay(SubAccountTaskInfo t) throws Exception {
		String isDay = t.getIs_day();
		List<Integer> spIds = t.getSpIds();
		String createTime = t.getCreateTime();
		StringBuilder sql = new StringBuilder();
		// The sp_price placeholder sits in the select list, so it is always parameter 1, before
		// any filter parameter. Sub-accounts with role_id 0 report uid 0, but grouping still uses
		// su.id, so each such account keeps its own row.
		sql.append("SELECT " + (isDay != null && isDay.equals("1") ? "DATE_FORMAT(tk.stat_time, '%Y-%m-%d') AS month, " : "") + 
				"sp.sp_name, sp.id AS sp_id, CASE WHEN su.role_id = 0 THEN 0 ELSE su.id END AS uid, su.username, su.name subAccountName, su.role_id roleId " + 
				",SUM(tk.today_arrive_succ) AS arrive_succ, ? AS sp_price, se.full_name AS companyName "
				+ "FROM sms_sp_user_summary tk "
				+ "INNER JOIN sms_sp_user_info su ON tk.uid = su.id "
				+ "INNER JOIN sms_sp_info sp ON su.sp_id = sp.id "
				+ "LEFT JOIN sms_enterprise se ON sp.eid = se.id "
				+ "WHERE 1=1 ");
		
        // Keeps channels whose acct_type is 1 or NULL, or whose test_billing is 1 or NULL. A
        // channel is dropped only when both columns hold other values.
        sql.append(" AND ( (sp.acct_type = 1 OR sp.acct_type IS NULL) ");
        sql.append(" OR (sp.test_billing = 1 OR sp.test_billing IS NULL) ) ");

		// A null or empty spIds list adds no channel filter. Otherwise one placeholder is emitted
		// per id, so three ids give AND sp.id IN (?,?,?).
		if (spIds != null && !spIds.isEmpty()) {
			StringJoiner spids = new StringJoiner(",", "AND sp.id IN (", ") ");
			for (int i = 0; i < spIds.size(); i++) {
				spids.add("?");
			}
			sql.append(spids.toString());
		}

		// createTime must be a yyyy-MM-dd string. It bounds a single day, from that midnight up to
		// but not including the next one, and the same value fills both placeholders.
		if (createTime != null && !createTime.isEmpty()) {
			sql.append("AND tk.stat_time >= STR_TO_DATE(?, '%Y-%m-%d') AND tk.stat_time < STR_TO_DATE(?, '%Y-%m-%d') + INTERVAL 1 DAY ");
		}

		sql.append("GROUP BY sp.id, su.id").append(isDay != null && isDay.equals("1") ? ", DATE_FORMAT(tk.stat_time, '%Y-%m-%d') " : " ");
		sql.append("ORDER BY ").append(isDay != null && isDay.equals("1") ? "DATE_FORMAT(tk.stat_time, '%Y-%m-%d') DESC, sp.id, su.id " : "sp.id, su.id ");

		try (Connection conn = DbUtil.getConnection();
			 PreparedStatement ps = conn.prepareStatement(sql.toString())) {

			// Binding order mirrors placeholder order: price first, then each spId, then the date
			// twice. With three ids the date lands at indexes 5 and 6. Reordering the SQL without
			// reordering these calls misbinds values.
			int idx = 1;
			ps.setBigDecimal(idx++, t.getSp_price());
			if (spIds != null && !spIds.isEmpty()) {
				for (int i = 0; i < spIds.size(); i++) {
					ps.setInt(idx++, spIds.get(i));
				}
			}

			if (createTime != null && !createTime.isEmpty()) {
				ps.setString(idx++, createTime);
				ps.setString(idx++, createTime);
			}

			try (ResultSet rs = ps.executeQuery()) {
				List<SubAccountTaskInfo> result = new ArrayList<>();

				while (rs.next()) {
					SubAccountTaskInfo info = new SubAccountTaskInfo();
					// month is read only when the query selected it; otherwise the column does not
					// exist in the result.
					if (isDay != null && isDay.equals("1")) {
						info.setMonth(rs.getString("month"));
					}
					info.setSp_name(rs.getString("sp_name"));
					info.setSp_id(rs.getInt("sp_id"));
					info.setUid(rs.getInt("uid"));
					info.setUsername(rs.getString("username"));
					// getInt turns a NULL sum into 0.
					info.setArrive_succ(rs.getInt("arrive_succ"));
					info.setSp_price(rs.getBigDecimal("sp_price"));
					info.setCompanyName(rs.getString("companyName"));
					info.setSubAccountName(rs.getString("subAccountName"));
					info.setRoleId(rs.getInt("roleId"));
					result.add(info);
				}

				return result;
			}
		} catch (SQLException e) {
			logger.error("SQL执行失败: {}", sql, e);
			throw e;
		}
	}

	/**
	 * Same query and flow as querySpSubAcctCountNewByDay, except that it sums tk.arrive_succ
	 * instead of tk.today_arrive_succ. Filter, grouping and binding rules are identical, so a
	 * change to one method needs the same change in the other.
	 */
	public List<SubAccountTaskInfo> querySpSubAcctCountNewByDayAll(SubAccountTaskInfo t) throws Exception {
		String isDay = t.getIs_day();
		List<Integer> spIds = t.getSpIds();
		String createTime = t.getCreateTime();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT " + (isDay != null && isDay.equals("1") ? "DATE_FORMAT(tk.stat_time, '%Y-%m-%d') AS month, " : "") + 
				"sp.sp_name, sp.id AS sp_id, CASE WHEN su.role_id = 0 THEN 0 ELSE su.id END AS uid, su.username, su.name subAccountName, su.role_id roleId " + 
				",SUM(tk.arrive_succ) AS arrive_succ, ? AS sp_price, se.full_name AS companyName "
				+ "FROM sms_sp_user_summary tk "
				+ "INNER JOIN sms_sp_user_info su ON tk.uid = su.id "
				+ "INNER JOIN sms_sp_info sp ON su.sp_id = sp.id "
				+ "LEFT JOIN sms_enterprise se ON sp.eid = se.id "
				+ "WHERE 1=1 ");
		
        sql.append(" AND ( (sp.acct_type = 1 OR sp.acct_type IS NULL) ");
        sql.append(" OR (sp.test_billing = 1 OR sp.test_billing IS NULL) ) ");

		if (spIds != null && !spIds.isEmpty()) {
			StringJoiner spids = new StringJoiner(",", "AND sp.id IN (", ") ");
			for (int i = 0; i < spIds.size(); i++) {
				spids.add("?");
			}
			sql.append(spids.toString());
		}

		if (createTime != null && !createTime.isEmpty()) {
			sql.append("AND tk.stat_time >= STR_TO_DATE(?, '%Y-%m-%d') AND tk.stat_time < STR_TO_DATE(?, '%Y-%m-%d') + INTERVAL 1 DAY ");
		}

		sql.append("GROUP BY sp.id, su.id").append(isDay != null && isDay.equals("1") ? ", DATE_FORMAT(tk.stat_time, '%Y-%m-%d') " : " ");
		sql.append("ORDER BY ").append(isDay != null && isDay.equals("1") ? "DATE_FORMAT(tk.stat_time, '%Y-%m-%d') DESC, sp.id, su.id " : "sp.id, su.id ");

		try (Connection conn = DbUtil.getConnection();
			 PreparedStatement ps = conn.prepareStatement(sql.toString())) {

			int idx = 1;
			ps.setBigDecimal(idx++, t.getSp_price());
			if (spIds != null && !spIds.isEmpty()) {
				for (int i = 0; i < spIds.size(); i++) {
					ps.setInt(idx++, spIds.get(i));
				}
			}

			if (createTime != null && !createTime.isEmpty()) {
				ps.setString(idx++, createTime);
				ps.setString(idx++, createTime);
			}

			try (ResultSet rs = ps.executeQuery()) {
				List<SubAccountTaskInfo> result = new ArrayList<>();

				while (rs.next()) {
					SubAccountTaskInfo info = new SubAccountTaskInfo();
					if (isDay != null && isDay.equals("1")) {
						info.setMonth(rs.getString("month"));
					}
					info.setSp_name(rs.getString("sp_name"));
					info.setSp_id(rs.getInt("sp_id"));
					info.setUid(rs.getInt("uid"));
					info.setUsername(rs.getString("username"));
					info.setArrive_succ(rs.getInt("arrive_succ"));
					info.setSp_price(rs.getBigDecimal("sp_price"));
					info.setCompanyName(rs.getString("companyName"));
					info.setSubAccountName(rs.getString("subAccountName"));
					info.setRoleId(rs.getInt("roleId"));
					result.add(info);
				}

				return result;
			}
		} catch (SQLException e) {
			logger.error("SQL执行失败: {}", sql, e);
			throw e;
		}
	}

}

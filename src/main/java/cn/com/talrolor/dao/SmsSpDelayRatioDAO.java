/*
 * Builds per-day delay and report-rate statistics for one SMS channel (SP), and looks up active
 * channel IDs by name prefix. Each method gets its own connection from DbUtil and closes the JDBC
 * resources by hand. getSpDailyDelayStats runs one grouped query over the daily delay table,
 * joined to the channel summary and pricing tables. For each result row it then calls
 * getSingleSucessRate, which opens its own connection and queries the summary table again for that
 * channel and day. The stats and prefix methods log SQL errors and rethrow them, while the
 * success-rate lookup falls back to zero.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.DelayRatio;
import cn.com.talrolor.util.DbUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SmsSpDelayRatioDAO extends BaseDAO {

	/**
	 * Returns one DelayRatio per calendar day for the channel, ordered by day. The date strings
	 * are bound as they are against sdd.createtime, so they must be in a form the database
	 * compares correctly with that column. An empty list means no delay row in the range joined to
	 * a channel and summary row.
	 */
	public List<DelayRatio> getSpDailyDelayStats(Integer spid, String startDateParam, String endDateParam) throws Exception {
		StringBuilder sql = new StringBuilder();
		// Rows are grouped per channel and day, with createtime formatted as yyyy-MM-dd. Summary
		// rows join on the same spid and the same formatted day, so a day missing from
		// sms_sp_summary drops out entirely. The ten-second rate is (five_less + ten_less) / (succ
		// + fail) * 100, rounded to two places, and 0 when the divisor is 0. For example, 300 +
		// 200 over 900 succ + 100 fail gives 500 / 1000 * 100 = 50.00. GREATEST clamps a negative
		// sum to 0, and the left-joined price falls back to 0 when no sms_api_setting row exists.
		sql.append("SELECT ")
		   .append("sp.id AS sp_id, ")
		   .append("sp.sp_name AS sp_name, ")
		   .append("DATE_FORMAT(sdd.createtime, '%Y-%m-%d') AS createTime, ")
		   // 总的发送量（成功+失败）
		   .append("SUM(IFNULL(ss.succ, 0)) + SUM(IFNULL(ss.fail, 0)) AS all_number, ")
		   .append("SUM(IFNULL(sdd.five_less, 0)) AS five_less, ")
		   .append("SUM(IFNULL(sdd.ten_less, 0)) AS ten_less, ")
		   .append("GREATEST(0, (SUM(IFNULL(sdd.five_less, 0)) + SUM(IFNULL(sdd.ten_less, 0)))) AS zeroToTenSecTotal, ")
			// 十秒回执率
		   .append("CASE WHEN (SUM(IFNULL(ss.succ, 0)) + SUM(IFNULL(ss.fail, 0))) = 0 THEN 0 ")
		   .append(" ELSE ROUND( GREATEST(0, (SUM(IFNULL(sdd.five_less, 0)) + SUM(IFNULL(sdd.ten_less, 0))))  ")
		   .append("/ (SUM(IFNULL(ss.succ, 0)) + SUM(IFNULL(ss.fail, 0))) * 100, 2) END AS ten_sec_report_rate, ")
		   // 单价
		   .append("IFNULL(api.SALEPRICE, 0) AS saleprice ")
		   .append("FROM sms_sp_delay_day sdd ")
		   .append("INNER JOIN sms_sp_info sp ON sdd.spid = sp.id ")
		   // 关联通道汇总表（使用 stat_time 字段）
		   .append("INNER JOIN sms_sp_summary ss ON sdd.spid = ss.spid ")
		   .append("AND DATE_FORMAT(sdd.createtime, '%Y-%m-%d') = DATE_FORMAT(ss.stat_time, '%Y-%m-%d') ")
		   // 关联通道配置获取单价
		   .append("LEFT JOIN sms_api_setting api ON sp.id = api.SP_ID ")
		   .append("WHERE sdd.spid = ? ")
		   .append("AND sdd.createtime >= ? ")
		   .append("AND sdd.createtime <= ? ")
		   .append("GROUP BY sp.id, sp.sp_name, DATE_FORMAT(sdd.createtime, '%Y-%m-%d') ")
		   .append("ORDER BY createTime");

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<DelayRatio> statsList = new ArrayList<>();

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// setInt takes an int, so a null spid throws NullPointerException during unboxing,
			// before the query runs.
			ps.setInt(1, spid);
			ps.setString(2, startDateParam);
			ps.setString(3, endDateParam);
			rs = ps.executeQuery();

			while (rs.next()) {
				DelayRatio delayRatio = new DelayRatio();
				delayRatio.setSp_id(rs.getInt("sp_id"));
				delayRatio.setSp_name(rs.getString("sp_name"));
				// The formatted day is kept in a local because it is also the key for the per-row
				// success-rate lookup below.
				String createTime = rs.getString("createTime");
				delayRatio.setCreateTime(createTime);
				delayRatio.setAll_number(rs.getString("all_number"));
				delayRatio.setFive_less(rs.getString("five_less"));
				delayRatio.setTen_less(rs.getString("ten_less"));
				delayRatio.setZeroToTenSecTotal(rs.getString("zeroToTenSecTotal"));
				delayRatio.setTenSecReportRate(rs.getBigDecimal("ten_sec_report_rate"));
				// Issues one extra query per result row, each on a separate connection opened
				// while this query's connection and result set are still open.
				BigDecimal sucessRate = getSingleSucessRate(spid,createTime);
				delayRatio.setSucess_rate(sucessRate);
				delayRatio.setSaleprice(rs.getString("saleprice"));
				statsList.add(delayRatio);
			}

		} catch (SQLException e) {
			// The full SQL text is logged, then the exception is rethrown so callers see the
			// failure. Non-SQL exceptions skip this log but still propagate.
			logger.error("getSpDailyDelayStats SQL执行失败！SQL: " + sql + ", SPID: " + spid, e);
			throw e;
		} finally {
			// Each resource is closed on its own and close errors are ignored, so a failed close
			// never stops the later ones from closing.
			if (rs != null) try {
				rs.close();
			} catch (Exception e) {}
			if (ps != null) try {
				ps.close();
			} catch (Exception e) {}
			if (conn != null) try {
				conn.close();
			} catch (Exception e) {}
		}

		return statsList;
	}

	/**
	 * 根据SP通道名称前缀查询有效的SPID列表
	 * @param spNamePrefix SP通道名称前缀
	 * @return SPID列表
	 */
	public List<Integer> getSpIdsByPrefix(String spNamePrefix) throws Exception {
		// LIKE CONCAT(?, '%') makes this a prefix match, so % or _ inside the prefix still act as
		// wildcards. An empty prefix returns every channel with status 1, and IDs come back in
		// ascending order.
		String sql = "SELECT id FROM sms_sp_info WHERE status = 1 AND sp_name LIKE CONCAT(?, '%') ORDER BY id";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> spIdList = new ArrayList<>();

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, spNamePrefix);
			rs = ps.executeQuery();

			while (rs.next()) {
				spIdList.add(rs.getInt("id"));
			}

			logger.info("根据前缀[{}]查询到{}个有效SPID", spNamePrefix, spIdList.size());

		} catch (SQLException e) {
			logger.error("getSpIdsByPrefix SQL执行失败！前缀: " + spNamePrefix, e);
			throw e;
		} finally {
			if (rs != null) try {
				rs.close();
			} catch (Exception e) {}
			if (ps != null) try {
				ps.close();
			} catch (Exception e) {}
			if (conn != null) try {
				conn.close();
			} catch (Exception e) {}
		}

		return spIdList;
	}

	// 单个spId+日期 获取成功率
	private BigDecimal getSingleSucessRate(Integer spId, String date) throws Exception {
		// The rate is arrive_succ / allnumber * 100 over all summary rows for that channel and
		// day, rounded to two places; for example, 970 of 1000 gives 97.00. It is 0 when allnumber
		// sums to 0. date must be a yyyy-MM-dd string to match the formatted stat_time.
		String sql = "SELECT " +
				"CASE WHEN SUM(IFNULL(tk.allnumber, 0)) = 0 THEN 0  " +
				"ELSE ROUND( SUM(IFNULL(tk.arrive_succ, 0)) / SUM(IFNULL(tk.allnumber, 0)) * 100, 2) END AS sucess_rate " +
				"FROM sms_sp_summary tk " +
				"WHERE tk.spid = ? " +
				"AND DATE_FORMAT(tk.stat_time, '%Y-%m-%d') = ? " +
				"GROUP BY tk.spid, DATE_FORMAT(tk.stat_time, '%Y-%m-%d')";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, spId);
			ps.setString(2, date);
			rs = ps.executeQuery();

			// GROUP BY on the filtered spid and day yields at most one row. If there are no
			// summary rows, there is no row here and the method falls through to zero.
			if (rs.next()) {
				return rs.getBigDecimal("sucess_rate");
			}
		} catch (SQLException e) {
			// SQL errors are logged but not rethrown, so a failed lookup gives a 0 rate instead of
			// aborting the caller's stats query.
			logger.error("获取spId=" + spId + " 日期=" + date + "的sucess_rate失败", e);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (ps != null) try { ps.close(); } catch (Exception e) {}
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
		return BigDecimal.ZERO;
	}
}

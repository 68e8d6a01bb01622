/*
 * Deletes aged SMS delivery-receipt rows and builds pipe-delimited receipt lines for a
 * comma-separated set of sp_id values. Each public method gets its own connection from DbUtil,
 * runs one statement and closes the statement and connection in finally. Errors are printed, and
 * the method then returns 0 or whatever list it had built so far. The two query methods use
 * splitSpIds and inPlaceholders to expand sp_id into an IN list, setParameter to bind values by
 * position, and taskidToTime to turn the first six taskid characters into a yyyy-MM-dd date. The
 * order of values in the params list must match the order of ? marks in the SQL text.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveDao {

	/**
	 * The cutoff time is bound as a string in this pattern. Because the pattern runs from year
	 * down to second with fixed widths, comparing two such strings gives the same order as
	 * comparing the times.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * sdf3 parses the eight-digit date that taskidToTime builds, and sdf2 formats it again for
	 * output.
	 */
	private static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * 清理TD回执API三天以前的数据
	 * @return
	 */
	public static int deleteApiArrive() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// The three-day cutoff comes from the database clock, while the two socket cleanups
			// below compute their cutoff in the JVM.
			String sql = "delete from sms_arrive_api where CREATE_TIME<(now() + interval -3 day)";
			stmt = conn.prepareStatement(sql);
			int num = stmt.executeUpdate();
			return num;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Reached only after a caught exception, so a return of 0 can mean either a failure or
		// that no rows were old enough.
		return 0;
	}
	
	/**
	 * 清理TD回执Socket五天以前的数据
	 * @return
	 */
	public static int deleteSocketArrive() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// The cutoff is the current local time minus five calendar days. The time of day is
			// kept, so rows from the fifth day back that are later than the current clock time
			// survive.
			Calendar c = Calendar.getInstance(); //只需要改动时间量可向前或向后 
			c.add(Calendar.DATE, -5);  
			String time = sdf.format(c.getTime());  
			String sql = "delete from sms_arrive_socket where ARRIVE_TIME<?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, time);
			int num = stmt.executeUpdate();
			return num;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * 清理Socket回流SN五天以前的数据
	 * @return
	 */
	public static int deleteSocketSN() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// Same five-day cutoff as deleteSocketArrive, applied to the TIME column of
			// sms_socket_sn.
			Calendar c = Calendar.getInstance(); //只需要改动时间量可向前或向后 
			c.add(Calendar.DATE, -5);  
			String time = sdf.format(c.getTime());  
			String sql = "delete from sms_socket_sn where TIME<?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, time);
			int num = stmt.executeUpdate();
			return num;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 查询当天（或指定时刻起）短信回执明细  按任务筛选
	 * @return
	 */
	public static List<String> getSmsArriveNow(String time, String sp_id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// map records multi-part taskids that already have a success line in result. map_fail
		// keeps one failure line per multi-part taskid, and a later row for the same taskid
		// overwrites an earlier one.
		Map<String, String> map = new HashMap<>();
		Map<String, String> map_fail = new HashMap<>();
		List<String> taskidList = new ArrayList<>();
		List<String> result = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("select taskid,sizes,mdn,stat_desc from sms_arrive ");
			// sp_id and time must be non-null. For example, "a,b" gives two ids and the
			// placeholder text "?,?".
			List<String> spIds = splitSpIds(sp_id);
			String spIdPlaceholders = inPlaceholders(spIds.size());
			List<Object> params = new ArrayList<>();
			// A non-empty time is used twice: once as the day whose yyMMdd prefix taskids must
			// carry, and once as the lower bound on create_time. An empty time falls back to today
			// in both places.
			if(time.length() > 0) {
				sql.append("where taskid like CONCAT(DATE_FORMAT(?, '%y%m%d'),'%') and sp_id in ("+ spIdPlaceholders +") and create_time>=?");
				stmt = conn.prepareStatement(sql.toString());
				// Values are added in the order of the ? marks: the prefix day, then every sp id,
				// then the create_time bound.
				params.add(time);
				params.addAll(spIds);
				params.add(time);
			}else {
				sql.append("where taskid like CONCAT(DATE_FORMAT(now(), '%y%m%d'),'%') and sp_id in ("+ spIdPlaceholders +") and create_time>= curdate()");
				stmt = conn.prepareStatement(sql.toString());
				params.addAll(spIds);
			}
			setParameter(params, stmt);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				StringBuffer st = new StringBuffer();
				String taskid = rs.getString(1);
				Integer size = rs.getInt(2);
				String mdn = rs.getString(3);
				// The taskid must be at least six characters long, because taskidToTime takes a
				// substring of that length.
				String timeSt = taskidToTime(taskid);
				String state = rs.getString(4);
				String status = "";
				if("DELIVRD".equals(state))
					status = "成功";
				else
					status = "失败";
				// For multi-part messages (sizes > 1), only the first DELIVRD row per taskid is
				// output. For example, rows for one taskid with sizes 3 and states FAIL, DELIVRD,
				// DELIVRD yield one success line. If all three fail, they yield one failure line,
				// added after the loop. Single-part rows are output one line per row. Each line
				// reads taskid|size|mdn|yyyy-MM-dd|stat_desc|成功 or 失败.
				if(size > 1) {
					if("DELIVRD".equals(state)) {
						st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
						if(!map.containsKey(taskid)) {
							map.put(taskid, st.toString());
							result.add(st.toString());
						}
					}else {
						st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
						map_fail.put(taskid, st.toString());
					}
				}else {
					st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
					result.add(st.toString());
				}
			}
			// Failure lines are added only for taskids that never got a success line. They are
			// appended after every other line, in HashMap iteration order.
			for (Map.Entry<String, String> entry : map_fail.entrySet()) {
				if(!map.containsKey(entry.getKey())) {
					result.add(entry.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// After an exception, this still returns the lines collected before the failure, so the
		// result can be partial.
		return result;
	}
	/**
	 * 查询三天内短信回执明细  按任务筛选
	 * @return
	 */
	public static List<String> getSmsArriveThreeDay(String time, String sp_id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<>();
		Map<String, String> map_fail = new HashMap<>();
		List<String> taskidList = new ArrayList<>();
		List<String> result = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("select taskid,sizes,mdn,stat_desc from sms_arrive ");
			List<String> spIds = splitSpIds(sp_id);
			String spIdPlaceholders = inPlaceholders(spIds.size());
			List<Object> params = new ArrayList<>();
			// With a time given, both bounds are computed from time minus three days. The taskid
			// LIKE prefix is the yyMMdd of that single day.
			if(time.length() >  0) {
				sql.append("where create_time >=DATE_SUB(?,INTERVAL 3 DAY) and sp_id in ("+ spIdPlaceholders +") and taskid like CONCAT(DATE_FORMAT(DATE_SUB(?,INTERVAL 3 DAY), '%y%m%d'),'%')");
				stmt = conn.prepareStatement(sql.toString());
				// Both placeholders that depend on time get the same value, one before and one
				// after the sp ids, to match the SQL order.
				params.add(time);
				params.addAll(spIds);
				params.add(time);
			}else {
				sql.append("where create_time >= DATE_SUB(curdate(),INTERVAL 3 DAY) and sp_id in ("+ spIdPlaceholders +") and taskid like CONCAT(DATE_FORMAT(DATE_SUB(curdate(),INTERVAL 3 DAY), '%y%m%d'),'%')");
				stmt = conn.prepareStatement(sql.toString());
				params.addAll(spIds);
			}
			setParameter(params, stmt);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				StringBuffer st = new StringBuffer();
				String taskid = rs.getString(1);
				Integer size = rs.getInt(2);
				String mdn = rs.getString(3);
				String timeSt = taskidToTime(taskid);
				String state = rs.getString(4);
				String status = "";
				if("DELIVRD".equals(state))
					status = "成功";
				else
					status = "失败";
				// Uses the same deduplication as getSmsArriveNow: one success line per multi-part
				// taskid, otherwise its last failure line.
				if(size > 1) {
					if("DELIVRD".equals(state)) {
						st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
						if(!map.containsKey(taskid)) {
							map.put(taskid, st.toString());
							result.add(st.toString());
						}
					}else {
						st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
						map_fail.put(taskid, st.toString());
					}
				}else {
					st.append(taskid).append("|").append(size).append("|").append(mdn).append("|").append(timeSt).append("|").append(state).append("|").append(status);
					result.add(st.toString());
				}
			}
			for (Map.Entry<String, String> entry : map_fail.entrySet()) {
				if(!map.containsKey(entry.getKey())) {
					result.add(entry.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * 由任务ID前六位（yyMMdd）生成日期 yyyy-MM-dd
	 * @param taskid
	 * @return
	 */
	public static String taskidToTime(String taskid) {
		// The yyMMdd prefix becomes 20yyMMdd, so the two-digit year is always read as 2000 to
		// 2099.
		String timeSt = "20" + taskid.substring(0, 6);
		Date s = null;
		try {
			// If parsing fails, s stays null and is still passed to sdf2.format.
			s = sdf3.parse(timeSt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String  time = sdf2.format(s);
		return time;
	}
	
	/**
	 * Splits on commas, trims each part and strips one matching pair of surrounding single or
	 * double quotes. For example, " 'a', \"b\" ,c" becomes a, b, c. Empty parts between commas are
	 * kept, and String.split drops trailing empty parts.
	 */
	private static List<String> splitSpIds(String sp_id) {
		List<String> ids = new ArrayList<>();
		for (String part : sp_id.split(",")) {
			String id = part.trim();
			// The length check stops a lone quote character from counting as both the opening and
			// the closing quote.
			if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'"))
					|| (id.startsWith("\"") && id.endsWith("\"")))) {
				id = id.substring(1, id.length() - 1);
			}
			ids.add(id);
		}
		return ids;
	}

	/**
	 * A count of 3 gives "?,?,?", and 0 gives an empty string.
	 */
	private static String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Binds params.get(i) to placeholder i + 1. Only Integer and String values are bound; values
	 * of any other type are passed over.
	 */
	public static void setParameter(List<Object> params,
			PreparedStatement preparedStatement) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object p = params.get(i);
			if (p instanceof Integer) {
				// SQL语句拼接时注意参数索引从1开始，因此i + 1
				preparedStatement.setInt(i + 1, (Integer) p);
			} else if (p instanceof String) {
				// SQL语句拼接时注意参数索引从1开始，因此i + 1
				preparedStatement.setString(i + 1, (String) p);
			}
		}
	}
}

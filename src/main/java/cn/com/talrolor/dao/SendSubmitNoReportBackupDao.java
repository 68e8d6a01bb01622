/*
 * Handles sms_submit_noreport the same way as the other backup classes, with one extra step that
 * removes rows already matched by a record in sms_arrive. Every filter is the half-open
 * create_time window, from the start string up to but not including the end string. Each call
 * opens and closes its own DbUtil connection. clearSendSubmitList, the backup into
 * sms_submit_noreport_ plus a suffix, and the deletes are therefore independent statements that
 * the caller sequences.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SendSubmitNoReportBackupDao extends BaseDAO {

	public int backupSendSubmitList(String startdateStr, String enddateStr,
			String monthStr) throws Exception {
		// select * requires the monthly table to have exactly the columns of sms_submit_noreport,
		// in the same order.
		String sql = "insert into sms_submit_noreport_"+monthStr+" select * from sms_submit_noreport where create_time>=? and create_time<?";
		Connection conn = null;
		PreparedStatement ps = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, startdateStr);
			ps.setString(2, enddateStr);
			count = ps.executeUpdate();
		} catch (Exception e) {
			logger.error(sql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	public int getSubmitNoReportDayCount(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		// -1 survives only if no row comes back; an empty window yields 0.
		int count = -1;
		String delSql = "select count(*) from sms_submit_noreport where create_time>=? and create_time<?";
		try {
			conn = DbUtil.getConnection();
			psDel = conn.prepareStatement(delSql);
			psDel.setString(1, startdateStr);
			psDel.setString(2, enddateStr);
			ResultSet rs = psDel.executeQuery();
			if(rs.next()){
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			logger.error(delSql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, psDel, conn);
		}
		return count;
	}
	
	public int deleteSendSubmit(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		String delSql = "delete from sms_submit_noreport where create_time>=? and create_time<?";
		try {
			conn = DbUtil.getConnection();
			psDel = conn.prepareStatement(delSql);
			psDel.setString(1, startdateStr);
			psDel.setString(2, enddateStr);
			count = psDel.executeUpdate();
		} catch (SQLException e) {
			logger.error(delSql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, psDel, conn);
		}
		return count;
	}
	
	public int deleteSubmitPartition(String day) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		// Unlike the truncating variants, DROP removes partition p plus day itself, so a second
		// call for the same day fails because the partition no longer exists.
		String delSql = "ALTER TABLE sms_submit_noreport DROP PARTITION p"+day;
		try {
			conn = DbUtil.getConnection();
			psDel = conn.prepareStatement(delSql);
			count = psDel.executeUpdate();
		} catch (SQLException e) {
			logger.error(delSql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, psDel, conn);
		}
		return count;
	}
	
	// Removes no-report rows that have a matching arrive record in the same time range
	public int clearSendSubmitList(String startdateStr, String enddateStr) throws Exception {
		// This multi-table delete removes rows from t1 only; t2 rows remain, and a t1 row matches
		// only when TASKID, MDN, num and channelid all agree.
		String sql = "delete t1 from sms_submit_noreport t1,sms_arrive t2 where t1.create_time>=? and t1.create_time<? and t2.create_time>=? and t2.create_time<? and t1.TASKID=t2.TASKID and t1.MDN=t2.MDN and t1.num=t2.num and t1.channelid=t2.channelid";
		Connection conn = null;
		PreparedStatement ps = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			// The same window limits both tables, so start and end are bound to placeholders 1 and
			// 2 for t1 and again to 3 and 4 for t2.
			ps.setString(1, startdateStr);
			ps.setString(2, enddateStr);
			ps.setString(3, startdateStr);
			ps.setString(4, enddateStr);
			count = ps.executeUpdate();
		} catch (Exception e) {
			logger.error(sql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	/**
	 * Close errors are logged and dropped, so they do not replace the exception from the
	 * statement.
	 */
	private void closeDb(ResultSet rs, PreparedStatement ps, Connection conn) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.error("关闭数据库资源异常", e);
        }
	}
	
}

/*
 * Backs up, restores, counts and clears sms_submit rows for a create_time window, at or after the
 * start string and strictly before the end string. The backup target and restore source is
 * sms_submit_ plus a caller-given suffix, filled with select *, so its columns must line up with
 * sms_submit. Each method runs one statement on its own DbUtil connection and closes it in
 * closeDb. deleteSendSubmit or deleteSubmitPartition should follow a successful
 * backupSendSubmitList for the same window, or the rows are in neither table.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SendSubmitBackupDao extends BaseDAO {

	public int backupSendSubmitList(String startdateStr, String enddateStr,
			String monthStr) throws Exception {
		String sql = "insert into sms_submit_"+monthStr+" select * from sms_submit where create_time>=? and create_time<?";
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
			// Logs the statement with the resolved table name, then rethrows the same exception so
			// the failure reaches the caller.
			logger.error(sql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	public int noBackupSendSpidSubmit(String startdateStr, String enddateStr,
			String monthStr,String spid) throws Exception {
		// Copies back only rows whose sp_id equals spid; the third placeholder is bound after the
		// two window bounds to match their order in the SQL.
		String sql = "insert into sms_submit select * from sms_submit_"+monthStr+" where create_time>=? and create_time<? and sp_id = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, startdateStr);
			ps.setString(2, enddateStr);
			ps.setString(3, spid);
			count = ps.executeUpdate();
		} catch (Exception e) {
			logger.error(sql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	public int deleteSendSubmit(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		String delSql = "delete from sms_submit where create_time>=? and create_time<?";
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
		// Truncation keeps partition p plus day defined, so later rows for that day can still be
		// inserted; executeUpdate returns 0 for this statement.
		String delSql = "ALTER TABLE sms_submit TRUNCATE PARTITION p"+day;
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
	
	public int getSubmitDayCount(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		// Keeps -1 only if no result row is returned; count(*) over an empty window gives 0.
		int count = -1;
		String delSql = "select count(*) from sms_submit where create_time>=? and create_time<?";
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
	
	/**
	 * Closing errors are logged rather than thrown, so a close failure does not hide the exception
	 * from the statement itself.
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

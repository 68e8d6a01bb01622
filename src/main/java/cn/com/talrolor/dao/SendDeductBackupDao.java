/*
 * Performs the same window backup, restore and cleanup as for arrive records, here on
 * sms_deduct_arrive and its monthly tables named sms_deduct_arrive_ plus a suffix. Windows are
 * half-open on create_time: a row stamped exactly at the end string falls into the next window,
 * not this one. Every method opens a fresh DbUtil connection and releases it in closeDb. Copying
 * with backupSendDeductList and then removing with deleteSendDeduct or deleteDeductPartition are
 * therefore two independent steps, and they must run in that order.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class SendDeductBackupDao extends BaseDAO {

	public int backupSendDeductList(String startdateStr, String enddateStr,
			String monthStr) throws Exception {
		// select * copies whole rows, so the monthly table must match sms_deduct_arrive column for
		// column.
		String sql = "insert into sms_deduct_arrive_"+monthStr+" select * from sms_deduct_arrive where create_time>=? and create_time<?";
		Connection conn = null;
		PreparedStatement ps = null;
		int count = 0;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, startdateStr);
			ps.setString(2, enddateStr);
			count = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(sql + "_"+e.getMessage(), e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	/**
	 * Matches exactly the window that backupSendDeductList copied, provided the same two strings
	 * are passed and no rows arrive in between.
	 */
	public int deleteSendDeduct(String startdateStr, String enddateStr) throws Exception {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		String delSql = "delete from sms_deduct_arrive where create_time>=? and create_time<?";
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
	
	public int getDeductDayCount(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		// -1 remains only when no result row comes back, which lets callers tell that case apart
		// from an empty window's 0.
		int count = -1;
		String delSql = "select count(*) from sms_deduct_arrive where create_time>=? and create_time<?";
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
	
	public int noBackupSendSpidDeduct(String startdateStr, String enddateStr,
			String monthStr,String spid) throws Exception {
		// Restores just one sp_id: the window's rows are read from the monthly table and appended
		// to the live table without being removed from the monthly table.
		String sql = "insert into sms_deduct_arrive select * from sms_deduct_arrive_"+monthStr+" where create_time>=? and create_time<? and sp_id = ?";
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
	
	public int deleteDeductPartition(String day) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		// The partition survives truncation; under JDBC, executeUpdate reports 0 for this
		// statement, not the number of rows removed.
		String delSql = "ALTER TABLE sms_deduct_arrive TRUNCATE PARTITION p"+day;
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
	
	/**
	 * Closes the statement before the connection; a close error is only logged, so it does not
	 * mask the caller's own exception.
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
	
	public static void main(String[] args) {
		Calendar calendar = Calendar.getInstance();
		// Moves the current time back one calendar day and prints that moment.
		calendar.add(Calendar.DATE, -1);
		Date time = calendar.getTime();
		System.out.println(time);
	}
	
}

/*
 * Copies sms_arrive rows for a time window into a monthly table named from a suffix, restores one
 * sp_id's rows from it, and counts, deletes or truncates the live rows. All range queries take
 * create_time at or after the start string and before the end string, so adjacent windows that
 * share a boundary never match a row twice. Each method uses its own DbUtil connection and closes
 * it in closeDb, so a backup and a later delete are separate statements, and the backup has to run
 * first.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SendArriveBackupDao extends BaseDAO {

	public int backupSendArriveList(String startdateStr, String enddateStr,
			String monthStr) throws Exception {
		// monthStr becomes part of the table name, so "X" targets sms_arrive_X; select * needs
		// that table to have the same columns in the same order.
		String sql = "insert into sms_arrive_"+monthStr+" select * from sms_arrive where create_time>=? and create_time<?";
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
	
	public int deleteSendArrive(String startdateStr, String enddateStr) throws Exception {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		String delSql = "delete from sms_arrive where create_time>=? and create_time<?";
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
	
	/**
	 * Starts at -1 and keeps it only if the query returns no row; an empty window gives 0 from
	 * count(*).
	 */
	public int getArriveDayCount(String startdateStr, String enddateStr) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = -1;
		String delSql = "select count(*) from sms_arrive where create_time>=? and create_time<?";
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
	 * Inserts the window's rows for one sp_id from the monthly table back into sms_arrive and
	 * leaves the monthly copies in place.
	 */
	public int noBackupSendSpidArrive(String startdateStr, String enddateStr,
			String monthStr,String spid) throws Exception {
		String sql = "insert into sms_arrive select * from sms_arrive_"+monthStr+" where create_time>=? and create_time<? and sp_id = ?";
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
	
	public int deleteArrivePartition(String day) throws SQLException {
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		// TRUNCATE empties partition p plus day but keeps it, so the call can be repeated; JDBC
		// returns 0 from executeUpdate for such statements, not a row count.
		String delSql = "ALTER TABLE sms_arrive TRUNCATE PARTITION p"+day;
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
	 * Close failures are logged, not thrown, so they cannot replace an exception already leaving
	 * the caller's try block.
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
		String e= "774222,1,0,,";
		// A limit of -1 keeps trailing empty strings, so the two final commas yield five parts and
		// the printed length is 5.
		String[] parts = e.split(",", -1);
		for(String part : parts){
			System.out.println(part);
		}
		System.out.println(parts.length);
	}
}

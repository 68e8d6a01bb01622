/*
 * Copies sms_send_task rows whose createtime is at or after the start string and before the end
 * string into a monthly table named sms_send_task_ plus a suffix, and deletes the same window from
 * the live table. Each method uses its own DbUtil connection, released in closeDb, so the caller
 * runs the backup before the delete.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class SendTaskBackupDao extends BaseDAO {

	public int backupSendTaskList(String startdateStr, String enddateStr,
			String monthStr) throws Exception {
		String sql = "insert into sms_send_task_"+monthStr+" select * from sms_send_task where createtime>=? and createtime<?";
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
			// Logs without the SQL text and rethrows, so a failed copy reaches the caller.
			logger.error("查询数据异常", e);
			throw e;
		} finally {
			closeDb(null, ps, conn);
		}
		return count;
	}
	
	public int deleteSendTask(String startdateStr, String enddateStr){
		Connection conn = null;
		PreparedStatement psDel = null;
		int count = 0;
		String delSql = "delete from sms_send_task where createtime>=? and createtime<?";
		try {
			conn = DbUtil.getConnection();
			psDel = conn.prepareStatement(delSql);
			psDel.setString(1, startdateStr);
			psDel.setString(2, enddateStr);
			count = psDel.executeUpdate();
		} catch (SQLException e) {
			// A SQLException is logged and not rethrown, so the method returns 0, the same value
			// as when no row matched.
			logger.error("删除数据异常！", e);
		} finally {
			closeDb(null, psDel, conn);
		}
		return count;
	}
	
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
		// Steps the current time back one day before printing it.
		calendar.add(Calendar.DATE, -1);
		Date time = calendar.getTime();
		System.out.println(time);
	}
	
}

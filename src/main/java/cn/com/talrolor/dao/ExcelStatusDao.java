package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records of exported download files (extend_excel_file). path holds the file name relative to
 * excelFilePath; expire is a number of days.
 */
public class ExcelStatusDao {
	private static final Logger logger = LoggerFactory.getLogger(ExcelStatusDao.class);

	public ExcelStatusDao() {
		super();
	}

	/**
	 * File names of the records created more than expire days ago. Never null.
	 */
	public static List<String> getExcele(String expire) {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "select path from extend_excel_file where create_time < date_sub(now(), interval ? day)";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, expire);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String path = rs.getString(1);
				if (path != null) {
					list.add(path);
				}
			}
		} catch (Exception e) {
			logger.error(sql + "_" + expire + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * Deletes the same records; returns how many, 0 on failure.
	 */
	public static int deleteExcele(String expire) {
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		String sql = "delete from extend_excel_file where create_time < date_sub(now(), interval ? day)";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, expire);
			count = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(sql + "_" + expire + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return count;
	}
}

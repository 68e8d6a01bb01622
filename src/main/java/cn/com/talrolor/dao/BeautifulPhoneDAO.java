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
 * Custom tail-number formats (sms_beauty_phone, state 0 = in use).
 */
public class BeautifulPhoneDAO {
	private static final Logger logger = LoggerFactory.getLogger(BeautifulPhoneDAO.class);

	/**
	 * One entry per active format. Never null; a failure is thrown so the caller keeps its old
	 * file.
	 */
	public static List<String> getAllBeautifulPhone() throws Exception {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select phone_format from sms_beauty_phone where state = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, 0);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String phone = rs.getString(1);
				if (phone != null) {
					list.add(phone);
				}
			}
		} catch (Exception e) {
			logger.error("getAllBeautifulPhone error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

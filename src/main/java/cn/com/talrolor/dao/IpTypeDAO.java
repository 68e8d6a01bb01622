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
 * IP address types (sms_ip_type).
 */
public class IpTypeDAO {
	private static final Logger logger = LoggerFactory.getLogger(IpTypeDAO.class);

	public IpTypeDAO() {
		super();
	}

	/**
	 * One "ip,type\n" entry per row; the caller writes them back to back. Never null; a failure
	 * is thrown so the caller keeps its old file.
	 */
	public static List<String> getIpTypeAll() throws Exception {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "select ip,type from sms_ip_type order by id";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1) + "," + rs.getString(2) + "\n");
			}
		} catch (Exception e) {
			logger.error(sql + "_" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

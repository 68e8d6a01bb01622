/*
 * Reads signatures for sps in two ways: the signatures an sp owns directly (gid 0), and signatures
 * held in sign groups. Group signatures are found by reading each sp's sign_gid list with
 * getSpInfoGid and passing that list to getSpSigntureInfoByGid. All three methods log and rethrow
 * failures and release their DbUtil connection in finally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SpSigntureDAO {
	private static Logger log = Logger.getLogger(SpSigntureDAO.class);

	/**
	 * 获取企业自己的签名
	 * sp_id -> its active signatures (gid 0), comma-joined in create_time order. The map is
	 * mutable and never null.
	 */
	public static Map<String, String> getAllSpSigntureInfo() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select sp_id,signture from sms_sp_signture where status = 1 and gid = 0 order by create_time asc";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String spId = rs.getString(1);
				String signture = rs.getString(2);
				// Rows with a blank sp_id or signature are skipped, so no key is blank and no
				// empty item enters a joined list.
				if (StringUtils.isBlank(spId) || StringUtils.isBlank(signture)) {
					continue;
				}
				if (map.containsKey(spId)) {
					// Rows arrive in create_time order, so an sp with signatures A then B ends up
					// as "A,B". The same signature text on two rows is appended twice.
					map.put(spId, map.get(spId) + "," + signture);
				} else {
					map.put(spId, signture);
				}
			}
		} catch (Exception e) {
			log.error("getAllSpSigntureInfo error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}

	/**
	 * 获取企业的签名组
	 * sp id -> sign_gid of sms_sp_info (one group id or a comma list of them).
	 */
	public static Map<String, String> getSpInfoGid() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select id,sign_gid from sms_sp_info where sign_gid is not null and sign_gid != ''";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			log.error("getSpInfoGid error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}

	/**
	 * 根据签名组获取签名
	 * The active signatures of the active group(s) in gid (a group id or a comma list of them),
	 * comma-joined in create_time order; "" when there are none.
	 */
	public static String getSpSigntureInfoByGid(String gid) throws Exception {
		StringBuilder sb = new StringBuilder();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// find_in_set matches s.gid against whole items of the comma list, so gid "3,15"
			// selects groups 3 and 15 but not 1 or 5. Only groups with status 0 and signatures
			// with status 1 are counted.
			String sql = "select s.signture from sms_sp_signture s, sms_sp_sign_group g where s.gid = g.id and g.status = 0"
					+ " and s.status = 1 and s.gid > 0 and find_in_set(s.gid, ?) > 0 order by s.create_time asc";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, gid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String signture = rs.getString(1);
				if (StringUtils.isBlank(signture)) {
					continue;
				}
				// A comma is added only before the second and later signatures, so the result
				// never starts with a comma.
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(signture);
			}
		} catch (Exception e) {
			log.error("getSpSigntureInfoByGid error,gid:" + gid + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return sb.toString();
	}
}

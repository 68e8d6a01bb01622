/*
 * Collects sign-extension export records for one channel and time window, lists the distinct
 * reported caller prefixes, and records each produced export file. Each static method opens and
 * closes its own DbUtil connection. getSignExtendDay calls getName when the joined row lacks an
 * enterprise name or code, which opens one extra connection for that row.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.SignExtend;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignExtendDAO {
	/**
	 * The logger is keyed on SignExtend, so these messages appear under that class's name.
	 */
	static Logger log = LoggerFactory.getLogger(SignExtend.class);

	/**
	 * start is inclusive and end exclusive. Errors are logged and rethrown.
	 */
	public static List<SignExtend> getSignExtendDay(String channelid, String start,String end) throws Exception {
		List<SignExtend> list = new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getConnection();
			// The subquery keeps only exports whose SP has noProfit other than 1; a NULL noProfit
			// is excluded too. Each IFNULL prefers the sp_sign_details value and falls back to the
			// enterprise column. card_type falls back to a fixed literal, and callmdn is cut to 20
			// characters. COLLATE sets the collation used to match signs across the two tables.
			String sql = "select LEFT(se.callmdn, 20) callmdn,se.sign,se.eid,ss.id,IFNULL(ss.port_sp_name,sep.full_name) AS port_sp_name,IFNULL(ss.port_sp_code,sep.invoice_code) AS port_sp_code,"
					+ "IFNULL(ss.legal_person,sep.company_user) AS legal_person,IFNULL(ss.card_type,'居民身份证') AS card_type,IFNULL(ss.card,sep.company_id_card) AS card,"
					+ "ss.app_name from (SELECT see.*,sp.eid FROM sp_sign_extend_export see ,sms_sp_info sp WHERE see.spid = sp.id AND sp.noProfit != 1) se "
					+ "LEFT JOIN sms_enterprise sep  ON se.eid = sep.id left join sp_sign_details ss on ss.sign=se.sign COLLATE utf8mb4_general_ci where se.channelid="
					+ "? and se.createtime >= ? and se.createtime <?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, channelid);
			stmt.setString(2, start);
			stmt.setString(3, end);
			rs = stmt.executeQuery();
			// Holds the getName result for the current row. A row missing both name and code
			// therefore triggers only one lookup.
			Map<String, String> map = null;
			while (rs.next()) {
				SignExtend signex = new SignExtend();
				signex.setCallmdn(rs.getString("callmdn"));
				signex.setSign(rs.getString("sign"));

				String name = rs.getString("port_sp_name");
				// For example, if both the details and the joined enterprise name are null, the
				// name comes from a separate lookup by eid, or is "" when that lookup finds
				// nothing.
				if (StringUtil.isNullOrEmpty(name)) {
					map = getName(rs.getString("eid"));
					name = map.getOrDefault("name", "");
				}
				signex.setPort_sp_name(name);
				String code = rs.getString("port_sp_code");
				if (StringUtil.isNullOrEmpty(code)) {
					if (map == null) {
						map = getName(rs.getString("eid"));
					}
					code = map.getOrDefault("code", "");
				}
				signex.setPort_sp_code(code);
				signex.setLegal_person(rs.getString("legal_person"));
				signex.setCard_type(rs.getString("card_type"));
				signex.setCard(rs.getString("card"));
				signex.setApp_name(rs.getString("app_name"));
				
				list.add(signex);
				// Reset so the next row never reuses another enterprise's lookup.
				map = null;
			}
		} catch (Exception e) {
			log.error("查询企业签名异常" + e);
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				log.error("关闭连接异常！" + e);
			}
		}
		return list;
	}

	/**
	 * Returns "name" and "code" from the enterprise row. The map is empty when eid is null or
	 * empty, no row matches, or the query fails; failures are only logged here. A found row can
	 * still store null values, which getOrDefault then returns.
	 */
	private static Map<String, String> getName(String eid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, String> result = new HashMap<>();
		if(StringUtil.isNullOrEmpty(eid)) {
			return result;
		}
		try {
			conn = DbUtil.getConnection();
			String sql = "select full_name,invoice_code from sms_enterprise where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, eid);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.put("name", rs.getString("full_name"));
				result.put("code", rs.getString("invoice_code"));
			}
		} catch (Exception e) {
			log.error("查询企业名称异常！" + e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				log.error("关闭连接异常！" + e);
			}

		}

		return result;
	}

	/**
	 * Returns each distinct 20-character callmdn prefix among rows with is_report 1. Errors,
	 * including failures while closing, are printed and rethrown.
	 */
	public static List<String> searchSignExtend() throws Exception {
		List<String> list=new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getConnection();
			String sql="select left(callmdn,20) callmdn from sp_sign_extend where is_report =1 GROUP BY left(callmdn,20)";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
			
		}
		
		return list;
	}

	/**
	 * Inserts one export-file row with sp_id 0, a fixed operation label, status 1, the current
	 * time and a fixed system exporter label. Returns the affected row count, or 0 after any
	 * exception.
	 */
	public static int insertExcel(String path, Integer count, String file_size,String channelid,String start,String end) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql="insert into extend_excel_file(sp_id,operate_type,path,`status`,create_time,count,sp_saler,file_size,channelid,start_time,end_time) "
					+ "values(0,'签名扩展->签名扩展详情',?,1,now(),?,'系统自动导出',?,?,?,?);";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, path);
			stmt.setObject(2, count);
			stmt.setString(3, file_size);
			stmt.setString(4, channelid);
			stmt.setString(5, start);
			stmt.setString(6, end);
			int num=stmt.executeUpdate();
			return num;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
	}
}

package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpInfoCommonDAO {
	private static Logger log = Logger.getLogger(SpInfoCommonDAO.class);

	/**
	 * 获取所有企业信息
	 * One map per active sp of sms_sp_info, with its api sale price; keys are the column labels
	 * below, in select order.
	 */
	public static List<Map<String, String>> getAllApiSpInfos() throws Exception {
		String sql = "select sp.id spId,sp.sp_name spName,sp.sp_type spType,sp.sms_acct_type smsAcctType,"
				+ "sp.keyword_group_id keywordGroupId,sp.sign_gid signGid,sp.province province,"
				+ "sp.pro_group_price_id proGroupPriceId,sa.saleprice salePrice"
				+ " from sms_sp_info sp left join sms_api_setting sa on sa.sp_id = sp.id where sp.status = 1 order by sp.id";
		return query(sql);
	}

	/**
	 * 获取接口企业信息
	 * One map per sms_api_setting row of an active sp; keys are the column labels below, in
	 * select order.
	 */
	public static List<Map<String, String>> getSpMap() throws Exception {
		String sql = "select sa.sp_id spId,sp.sp_name spName,sa.saleprice salePrice,sp.provinceNetPrice provinceNetPrice"
				+ " from sms_api_setting sa, sms_sp_info sp where sa.sp_id = sp.id and sp.status = 1 order by sa.sp_id";
		return query(sql);
	}

	/**
	 * Reads every row as label -> string value, keeping the select order.
	 */
	private static List<Map<String, String>> query(String sql) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			while (rs.next()) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (int i = 1; i <= count; i++) {
					map.put(md.getColumnLabel(i), rs.getString(i));
				}
				list.add(map);
			}
		} catch (Exception e) {
			log.error("SpInfoCommonDAO query error,sql:" + sql + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}
}

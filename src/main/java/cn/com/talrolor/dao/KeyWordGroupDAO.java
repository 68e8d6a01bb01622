/*
 * Loads keyword-based routing data: which SPs have a keyword group, and, for a set of group ids,
 * each group row joined with its keyword items as string maps. The group ids that
 * queryAllSpGroupId returns can be passed as arr to queryKeywordDetail. Both methods return an
 * empty list when there is no connection; on an exception they log it and return the rows read so
 * far. closeSteam releases the statement and then the connection.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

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

/**
 * 分流数据加载DAO
 */
public class KeyWordGroupDAO extends BaseDAO {

	private final Logger logger = LoggerFactory.getLogger(KeyWordGroupDAO.class);

	/**
	 * 查询所有企业的分流策略分组ID
	 */
	public List<Map<String, String>> queryAllSpGroupId() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<>();
		try {

			conn = DbUtil.getConnection();

			if (conn == null) {
				return list;
			}

			// Only SPs with a non-null keyword_group_id are returned, as spId and groupId strings.
			String sql = "select id as spId, keyword_group_id as groupId from sms_sp_info where keyword_group_id is not null";

			stmt = conn.prepareStatement(sql);

			ResultSet resultSet = stmt.executeQuery();

			while (resultSet.next()) {
				Map<String, String> map = new HashMap<>();

				map.put("spId", resultSet.getString(1));
				map.put("groupId", resultSet.getString(2));

				list.add(map);
			}
		} catch (Exception e) {
			logger.error("查询所有企业的分流策略数据异常:{}", e.getMessage(), e);
		} finally {
			closeSteam(stmt, conn);
		}
		return list;
	}

	/**
	 * 查询企业对应分流策略
	 *
	 * @param arr 分流策略ID 集合
	 * @return
	 */
	public List<Map<String, String>> queryKeywordDetail(String spId, List<String> arr) {
		logger.info("查询SPID:" + spId + ",group ID:" + arr);
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<>();
		try {

			conn = DbUtil.getConnection();

			if (conn == null) {
				return list;
			}

			StringBuffer buffer = new StringBuffer();

			// The group ids are written straight into the IN list, and arr must be non-empty: with
			// no ids, deleteCharAt removes the "(" instead of a comma, the SQL cannot run, and the
			// caught exception leaves an empty list.
			buffer.append("SELECT kg.*, ki.keyword FROM sms_keyword_group kg, sms_keyword_item ki WHERE kg.id = ki.groupId and kg.state = 0 and kg.type = 0 and kg.id in (");

			for (String str : arr) {
				buffer.append(str).append(",");
			}

			// This drops the trailing comma, e.g. ["3","5"] builds "in (3,5," and becomes "in
			// (3,5)".
			buffer.deleteCharAt(buffer.length() - 1);
			buffer.append(")");

			stmt = conn.prepareStatement(buffer.toString());

			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> item = new HashMap<>();
				// Columns 4 to 12 are read by position from kg.*, so these keys depend on the
				// column order of sms_keyword_group; each NULL becomes "", and the keyword is read
				// by name and trimmed.
				item.put("unicomchannel", rs.getString(4) == null ? "" : rs.getString(4));
				item.put("mobilechannel", rs.getString(5) == null ? "" : rs.getString(5));
				item.put("telecomchannel", rs.getString(6) == null ? "" : rs.getString(6));
				item.put("mobile_suffix", rs.getString(7) == null ? "" : rs.getString(7));
				item.put("unicom_suffix", rs.getString(8) == null ? "" : rs.getString(8));
				item.put("telecom_suffix", rs.getString(9) == null ? "" : rs.getString(9));
				item.put("fixed_unicom_suffix", rs.getString(10) == null ? "" : rs.getString(10));
				item.put("fixed_mobile_suffix", rs.getString(11) == null ? "" : rs.getString(11));
				item.put("fixed_telecom_suffix", rs.getString(12) == null ? "" : rs.getString(12));
				item.put("keyword", rs.getString("keyword") == null ? "" : rs.getString("keyword").trim());
				list.add(item);
				// Per-row debug logging is skipped when spId is "0".
				if (!"0".equals(spId)) {
					logger.debug("写入数据:" + item);
				}
			}
		} catch (Exception e) {
			logger.error("查询企业对应分流策略异常:{}", e.getMessage(), e);
		} finally {
			closeSteam(stmt, conn);
		}
		return list;
	}

	/**
	 * Each close has its own try, so a failing statement close still lets the connection close;
	 * close errors are only printed.
	 */
	private void closeSteam(PreparedStatement stmt, Connection conn) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}
}

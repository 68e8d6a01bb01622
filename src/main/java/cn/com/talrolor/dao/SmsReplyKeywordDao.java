/*
 * Reads every reply keyword with is_del = 0, joined with its message-queue row, and flattens each
 * into one comma-joined string of sp_id, keyword, transaction_code, params, mq_topic and mq_desc,
 * highest id first.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SmsReplyKeywordDao {

	public static List<String> getAllReplyKeywordList() throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			List<String> list = new ArrayList<>();
			conn = DbUtil.getConnection();
			StringBuilder builder = new StringBuilder();
			// The inner join on mq_id drops keywords whose mq_id has no matching row in
			// sms_reply_keyword_mq.
			builder.append("SELECT k.ID,k.sp_id,k.keyword,k.transaction_code,k.mq_id,k.params,m.mq_topic,m.mq_desc from sms_reply_keyword k,sms_reply_keyword_mq m WHERE k.mq_id = m.id and k.is_del = 0 order by id desc");
			String sql = builder.toString();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String spid = rs.getString("sp_id");
				String keyword = rs.getString("keyword");
				String transaction_code = rs.getString("transaction_code");
				String params = rs.getString("params");
				String mq_topic = rs.getString("mq_topic");
				String mq_desc = rs.getString("mq_desc");
				// Fields are joined without escaping. A value that contains a comma changes the
				// field count a splitter sees, and a null column appears as the text null.
				list.add(spid + "," + keyword + "," + transaction_code + "," + params + "," + mq_topic + "," + mq_desc);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Reached only after a caught exception, so callers get null rather than an empty list.
		return null;
	}
}

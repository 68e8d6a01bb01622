package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Rate-limit settings of sms_times_limit (status 1 rows). limit_type 1: APP interface IP/SP
 * limits, limit_key is the Redis key; 2: IP limits (ip_sms); 3: sp times limits.
 */
public class TimesLimitDAO {
	private static Logger log = Logger.getLogger(TimesLimitDAO.class);

	private static final int TYPE_REDIS = 1;
	private static final int TYPE_IP_SMS = 2;
	private static final int TYPE_TIMES = 3;

	/**
	 * APP接口IP/SP限流: Redis key -> value.
	 */
	public static Map<String, String> getCOnfigReg() throws Exception {
		return getLimit(TYPE_REDIS);
	}

	/**
	 * 客户次数限制: a JSON object sp -> limit, "" when there are no rows.
	 */
	public static String getCOnfig() throws Exception {
		return toJson(getLimit(TYPE_TIMES));
	}

	/**
	 * IP限流配置: a JSON object ip -> limit, "" when there are no rows.
	 */
	public static String getIpSmsConfig() throws Exception {
		return toJson(getLimit(TYPE_IP_SMS));
	}

	private static String toJson(Map<String, String> map) {
		if (map.isEmpty()) {
			return "";
		}
		JSONObject json = new JSONObject(true);
		json.putAll(map);
		return json.toJSONString();
	}

	private static Map<String, String> getLimit(int type) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select limit_key,limit_value from sms_times_limit where limit_type = ? and status = 1 order by id";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, type);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);
				if (key == null || value == null) {
					continue;
				}
				map.put(key, value);
			}
		} catch (Exception e) {
			log.error("times limit query error,type:" + type + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}
}

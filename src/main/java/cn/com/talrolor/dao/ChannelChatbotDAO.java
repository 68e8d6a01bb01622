package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign to chatbot mappings per channel. Each map has the channel id as key and, as value, the
 * whole file content for that channel: one "chatbot,sign\n" line per row.
 */
public class ChannelChatbotDAO {
	private static final Logger logger = LoggerFactory.getLogger(ChannelChatbotDAO.class);

	public static Map<String, String> getSmsChatbotAll() throws Exception {
		return getChatbotAll("select chatbot,channelid,sign from sms_channel_sign_chatbot");
	}

	public static Map<String, String> getMmsChatbotAll() throws Exception {
		return getChatbotAll("select chatbot,channelid,sign from mms_channel_sign_chatbot");
	}

	public static Map<String, String> getSmsTelecomChatbotAll() throws Exception {
		return getChatbotAll("select chatbot,channelid,sign from sms_channel_sign_telecom_unicom_chatbot");
	}

	public static Map<String, String> getMmsTelecomChatbotAll() throws Exception {
		return getChatbotAll("select chatbot,channelid,sign from mms_channel_sign_telecom_unicom_chatbot");
	}

	/**
	 * Groups the rows of sql (chatbot, channelid, sign) by channel, as
	 * ChannelTemplateDAO.getSmsSignIdAll does. Never null; a failure is thrown.
	 */
	private static Map<String, String> getChatbotAll(String sql) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String chatbot = rs.getString(1);
				String channelid = rs.getInt(2) + "";
				String sign = rs.getString(3);
				String temp = chatbot + "," + sign + "\n";
				if (map.containsKey(channelid)) {
					temp = temp + map.get(channelid);
				}
				map.put(channelid, temp);
			}
		} catch (Exception e) {
			logger.error(sql + "_" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}
}

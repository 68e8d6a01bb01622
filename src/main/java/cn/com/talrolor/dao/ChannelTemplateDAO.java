/*
 * Loads per-channel message templates, signature ids and send-period strategies from the database
 * into in-memory maps, all through static methods that share no state. Template rows become one
 * newline-separated string per channel. Each line holds a template id, a regular expression made
 * from the content, and the normalized content. In the expression, the literal text is escaped by
 * toTemplateRegExp and makeQueryStringAllRegExp and each placeholder is widened to .{1,999}. The
 * signature loaders build similar newline-joined strings per channel, the strategy loader builds
 * one field map per SP id, and each loader opens and closes its own DbUtil connection.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelTemplateDAO {
    private static final Logger logger = LoggerFactory.getLogger(ChannelTemplateDAO.class);

	public ChannelTemplateDAO() {
		super();
	}
	
	/**
	 * Prints the pattern built for a sample. makeQueryStringAllRegExp leaves "{ctsms_content}"
	 * unchanged and the brace pattern then turns the whole text into .{1,999}. Braces are not
	 * escaped on this path, unlike in toTemplateRegExp.
	 */
	public static void main(String[] args){
		String content = "{ctsms_content}";
		content = content.replace("s%", "{$v}");
		content = (content.replace("\r\n", "\f")).replace("\r", "\f").replace("\n", "\f");
		String tmp = makeQueryStringAllRegExp(content).replaceAll("\\{[$a-zA-Z0-9_]{0,}\\}", ".{1,999}");
		System.out.println(tmp);
	}

	/**
     * 获取所有通道模板
     * @throws SQLException
     */
    public static LinkedHashMap<String,String> getChannelTempalteAll() throws Exception{
		// LinkedHashMap keeps channels in the order in which their first template row arrived.
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
    	Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The connection is not checked for null; a null connection fails at prepareStatement
			// and the exception is rethrown to the caller.
			conn =DbUtil.getConnection(); 
			// Loads templates whose STATUS is neither 0 nor 1, or is NULL, shortest content first.
			// Because each later row is prepended below, each channel's string lists its longest
			// templates first.
			String sql = "SELECT template_id,channelid,content FROM channel_template WHERE (STATUS != 1 AND STATUS != 0) OR STATUS IS NULL ORDER BY CHAR_LENGTH(content)";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()){
				String template_id = rs.getString(1);
				// getInt turns a NULL channelid into 0, so such rows are grouped under the key
				// "0".
				String channelid = rs.getInt(2)+"";
				String content = rs.getString(3);
				
				String temp = "";
				// A NULL content throws here and aborts the whole load. Content holding {$v1},
				// {$v} or s% uses the numbered-variable pattern, which matches {$v}, {$v1}, {$v12}
				// and so on; s% is first rewritten to {$v} so that it counts as a placeholder.
				if(content.contains("{$v1}") || content.contains("{$v}") || content.contains("s%")){
					content = content.replace("s%", "{$v}");
					// Every line break becomes a form feed, so each template stays on one line of
					// the newline-joined channel string.
					content = (content.replace("\r\n", "\f")).replace("\r", "\f").replace("\n", "\f");
					// The text around each placeholder is escaped, including "{", "}" and "$".
					// For example, "Code {$v1}." becomes "Code
					// .{1,999}\.".
					String tmp = toTemplateRegExp(content, "\\{\\$v[0-9]{0,}\\}");
					// Entry format is id%,%regex%,%content. Entries without any brace carry only
					// id%,%content, and their content keeps its line breaks and is not escaped.
					temp = template_id + "%,%" + tmp + "%,%" + content + "\n";
				}else if (content.contains("{")) {
					content = (content.replace("\r\n", "\f")).replace("\r", "\f").replace("\n", "\f");
					// Any brace group made of $, letters, digits or underscores counts as a
					// placeholder here, including an empty {}.
					String tmp = toTemplateRegExp(content, "\\{[$a-zA-Z0-9_]{0,}\\}");
					temp = template_id + "%,%" + tmp + "%,%" + content + "\n";
				} else
					temp = template_id + "%,%" + content + "\n";
				
				// New text goes in front of the existing value, so the last row read for a channel
				// comes first in its string.
				if(map.containsKey(channelid)){
					String v = map.get(channelid);
					temp = temp + v;
					map.put(channelid, temp);
				}else{
					map.put(channelid, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
				try {
					if (stmt != null) stmt.close();
					if (conn != null) conn.close();
					// The result set is closed after its connection. An SQLException while closing
					// is printed and rethrown from finally.
					if (rs != null) rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw e;
	        	}
		}
    	return map;
    }
    
    /**
     * 获取所有彩信签名id
     * @throws SQLException
     */
    public static Map<String,String> getMmsSignIdAll() throws Exception{
		// Uses the same grouping as the template loader. Each channel's value is "signid,sign"
		// lines joined by newlines, with the last-read row first; getInt maps a NULL channelid to
		// the key "0".
		Map<String,String> map = new HashMap<String,String>();
    	Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn =DbUtil.getConnection(); 
			String sql = "select signid,channelid,sign from channel_sign_id";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()){
				String signid = rs.getString(1);
				String channelid = rs.getInt(2)+"";
				String sign = rs.getString(3);
				String temp = "";
				temp = signid + "," + sign + "\n";
				if(map.containsKey(channelid)){
					String v = map.get(channelid);
					temp = temp + v;
					map.put(channelid, temp);
				}else{
					map.put(channelid, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
				try {
					if (stmt != null) stmt.close();
					if (conn != null) conn.close();
					if (rs != null) rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw e;
	        	}
		}
    	return map;
    }
    
    
    public static Map<String, Map<String, String>> getSmsSendPeriodStrategy(){

        // Keyed by sp_id. A strategy joined to several SP ids is stored once per SP id, and when
        // two active strategies share an sp_id, the row read later replaces the earlier one.
        Map<String, Map<String, String>> list = new HashMap<String, Map<String, String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DbUtil.getConnection();
            String sql = "SELECT "
                    + "a.id, a.NAME, a.samemdn_nday, a.samemdn_oneday, a.samemdn_threeday, a.samemdn_oneminute, a.samemdn_onehour, a.limit_days, a.begin_send_time, a.end_send_time, a.send_type, a.plan_send_time, a.unsend_city, a.unsend_province, a.send_city, a.send_province, a.update_time, a.create_time, a.state, b.sp_id"
                    + ", a.content_intercept_flag, a.content_intercept_content, a.content_intercept_time FROM sms_send_period_strategy a INNER JOIN sms_send_period_sp b ON a.id = b.strategy_id WHERE a.state = 0";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Map<String, String> map = new HashMap<>();
                String strategyId = rs.getString(1);
                String name = rs.getString(2);
                // Columns 3 to 20 become empty strings when NULL; id and name are stored as
                // returned and may be null.
                String samemdnNday = (rs.getString(3) == null ? "" : rs.getString(3));
                String samemdnOneday = (rs.getString(4) == null ? "" : rs.getString(4));
                String samemdnThreeday = (rs.getString(5) == null ? "" : rs.getString(5));
                String samemdnOneminute = (rs.getString(6) == null ? "" : rs.getString(6));
                String samemdnOnehour = (rs.getString(7) == null ? "" : rs.getString(7));
                String limitDays = (rs.getString(8) == null ? "" : rs.getString(8));
                String beginSendTime = (rs.getString(9) == null ? "" : rs.getString(9));
                String endSendTime = (rs.getString(10) == null ? "" : rs.getString(10));
                String sendType = (rs.getString(11) == null ? "" : rs.getString(11));
                String planSendTime = (rs.getString(12) == null ? "" : rs.getString(12));
                String unsendCity = (rs.getString(13) == null ? "" : rs.getString(13));
                String unsendProvince = (rs.getString(14) == null ? "" : rs.getString(14));
                String sendCity = (rs.getString(15) == null ? "" : rs.getString(15));
                String sendProvince = (rs.getString(16) == null ? "" : rs.getString(16));
                String updateTime = (rs.getString(17) == null ? "" : rs.getString(17));
                String createTime = (rs.getString(18) == null ? "" : rs.getString(18));
                String state = (rs.getString(19) == null ? "" : rs.getString(19));
                String spId = (rs.getString(20) == null ? "" : rs.getString(20));

                // The intercept columns are read by label. A NULL flag defaults to "0" and the
                // other two default to empty strings.
                String content_intercept_flag = rs.getString("content_intercept_flag");
                if (content_intercept_flag == null) {
                    content_intercept_flag = "0";
                }
                String content_intercept_content = rs.getString("content_intercept_content");
                if (content_intercept_content == null) {
                    content_intercept_content = "";
                }
                String content_intercept_time = rs.getString("content_intercept_time");
                if (content_intercept_time == null) {
                    content_intercept_time = "";
                }

                map.put("strategyId", strategyId);
                map.put("name", name);
                map.put("samemdnNday", samemdnNday);
                map.put("samemdnOneday", samemdnOneday);
                map.put("samemdnThreeday", samemdnThreeday);
                map.put("samemdnOneminute", samemdnOneminute);
                map.put("samemdnOnehour", samemdnOnehour);
                map.put("limitDays", limitDays);
                map.put("beginSendTime", beginSendTime);
                map.put("endSendTime", endSendTime);
                map.put("sendType", sendType);
                map.put("planSendTime", planSendTime);
                map.put("unsendCity", unsendCity);
                map.put("unsendProvince", unsendProvince);
                map.put("sendCity", sendCity);
                map.put("sendProvince", sendProvince);
                map.put("updateTime", updateTime);
                map.put("createTime", createTime);
                map.put("state", state);
                map.put("spId", spId);

                map.put("content_intercept_flag", content_intercept_flag);
                map.put("content_intercept_content", content_intercept_content);
                map.put("content_intercept_time", content_intercept_time);

                list.put(spId, map);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so the method returns whatever strategies were
            // collected before the failure; that may be an empty map but is never null.
            logger.error("getSmsSendPeriodStrategy error", e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
                if (rs != null) rs.close();
            } catch (SQLException e) {
                logger.error("getSmsSendPeriodStrategy error", e);
            }
        }
        return list;
    }


	/**
     * 获取所有短信签名id
     * @throws SQLException
     */
    public static Map<String,String> getSmsSignIdAll() throws Exception{
		// Reads sms_channel_sign_id into the same per-channel "signid,sign" newline format as
		// getMmsSignIdAll, but rethrows exceptions without printing them.
		Map<String,String> map = new HashMap<String,String>();
    	Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn =DbUtil.getConnection(); 
			String sql = "select signid,channelid,sign from sms_channel_sign_id";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()){
				String signid = rs.getString(1);
				String channelid = rs.getInt(2)+"";
				String sign = rs.getString(3);
				String temp = "";
					temp = signid + "," + sign + "\n";
				if(map.containsKey(channelid)){
					String v = map.get(channelid);
					temp = temp + v;
					map.put(channelid, temp);
				}else{
					map.put(channelid, temp);
				}
			}
		} catch (Exception e) {
			throw e;
		}finally{
				try {
					if (stmt != null) stmt.close();
					if (conn != null) conn.close();
					if (rs != null) rs.close();
				} catch (SQLException e) {
					throw e;
	        	}
		}
    	return map;
    }
    
    /**
     * Escapes the text between placeholders, including "{", "}" and "$", and puts ".{1,999}" in
     * place of each placeholder.
     */
    private static String toTemplateRegExp(String content, String placeholder) {
        // The -1 limit keeps trailing empty parts, so a placeholder at either end still gets its
        // wildcard: "{$v}abc{$v}" splits into "", "abc", "" and becomes .{1,999}abc.{1,999}.
        String[] parts = content.split(placeholder, -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(".{1,999}");
            }
            // Braces and $ are escaped here because makeQueryStringAllRegExp leaves them alone.
            // That method only inserts backslashes, so this second pass never escapes its output
            // twice.
            sb.append(makeQueryStringAllRegExp(parts[i]).replace("{", "\\{").replace("}", "\\}").replace("$", "\\$"));
        }
        return sb.toString();
    }

    public static String makeQueryStringAllRegExp(String str) { // 替换特殊字符正则
        // Blank input, whether null, empty or whitespace-only, is returned unchanged.
        if (StringUtils.isBlank(str)) {
            return str;
        }
        // The backslash is doubled first so that the backslashes added for later characters are
        // not escaped again; for example, a.b* becomes a\.b\*. Escaping & and , does no harm,
        // because a backslash before a non-letter matches that character literally in
        // java.util.regex.
        return str.replace("\\", "\\\\").replace("*", "\\*").replace("+", "\\+").replace("|", "\\|").replace("(", "\\(").replace(")", "\\)").replace("^", "\\^").replace(".", "\\.").replace("[", "\\[")
                .replace("]", "\\]").replace("?", "\\?").replace("&", "\\&").replace(",", "\\,");
    }

}

/*
 * Loads keyword-bypass routing rules and channel configuration. getWordsChannel flattens each
 * active keyword rule into one semicolon-joined string. getChannelPrefix returns one carrier's
 * number prefix for a channel, and getGroupChannels expands a channel group's comma-separated
 * channel list. Each method opens its own DbUtil connection, closes the statement and connection
 * in finally, and prints the stack trace and returns null on any exception.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WordsChannelDAO extends BaseDAO {

    /**
     * 获取关键词分流的通道配置
     *
     * @return
     * @methodName: getWordsChannel
     */
    public static List<String> getWordsChannel() {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<String>();
        try {
            conn = DbUtil.getConnection();
            // Rows with a NULL keyword are excluded as well, since comparing NULL with '' is never
            // true. IFNULL makes a missing spid come back as "0".
            String hql = "select IFNULL(spid,0) spid,unicomchannel,mobilechannel,telecomchannel,unicom_suffix,mobile_suffix,telecom_suffix,keyword,fixed_unicom_suffix,fixed_mobile_suffix,fixed_telecom_suffix from sms_keyword_bypass where status=1 and keyword!=''";
            stmt = conn.prepareStatement(hql);
            stmt.setFetchSize(5000);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Null channel columns become "", and the "-1" checks below also map to "", so an
                // unconfigured carrier channel is always an empty field in the joined string.
                String unicomchannel = rs.getString(2) == null ? "" : rs.getString(2);
                String mobilechannel = rs.getString(3) == null ? "" : rs.getString(3);
                String telecomchannel = rs.getString(4) == null ? "" : rs.getString(4);
                // -1 表示未配置通道
                if ("-1".equals(unicomchannel)) {
                    unicomchannel = "";
                }
                if ("-1".equals(mobilechannel)) {
                    mobilechannel = "";
                }
                if ("-1".equals(telecomchannel)) {
                    telecomchannel = "";
                }
                String unicom_suffix = rs.getString(5) == null ? "" : rs.getString(5);
                String mobile_suffix = rs.getString(6) == null ? "" : rs.getString(6);
                String telecom_suffix = rs.getString(7) == null ? "" : rs.getString(7);
                String keyword = rs.getString(8);
                if (keyword != null) {
                    keyword = keyword.trim();
                }
                String fixed_unicom_suffix = rs.getString(9) == null ? "" : rs.getString(9);
                String fixed_mobile_suffix = rs.getString(10) == null ? "" : rs.getString(10);
                String fixed_telecom_suffix = rs.getString(11) == null ? "" : rs.getString(11);
                // Output field order differs from the SELECT: spid;unicom;mobile;telecom
                // channels;the three suffixes;the three fixed suffixes;keyword. The keyword is
                // last and comes trimmed, so a rule with spid NULL, only a mobile channel 12 and
                // keyword "abc" gives "0;;12;;;;;;;;abc".
                list.add(rs.getString(1) + ";" + unicomchannel + ";" + mobilechannel + ";" + telecomchannel + ";"
                        + unicom_suffix + ";" + mobile_suffix + ";" + telecom_suffix + ";" + fixed_unicom_suffix + ";" + fixed_mobile_suffix + ";" + fixed_telecom_suffix + ";" + keyword);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 获取手机运营商通道中的前缀
     *
     * @param channelId
     * @return
     * @methodName: getChannelPrefix
     */
    public static String getChannelPrefix(String channelId, int type) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            String hql = "select MOBILE_PREFIX,UNICOM_PREFIX,TELECOM_PREFIX from sms_send_channel_info where id=? limit 1";
            stmt = conn.prepareStatement(hql);
            // channelId must parse as an int; otherwise NumberFormatException is caught and the
            // method returns null.
            stmt.setInt(1, Integer.valueOf(channelId));
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                String unicom_prefix = rs.getString(2) == null ? "" : rs.getString(2);
                String mobile_prefix = rs.getString(1) == null ? "" : rs.getString(1);
                String telecom_prefix = rs.getString(3) == null ? "" : rs.getString(3);
                // Type 1 selects unicom, 2 mobile and 3 telecom; the column order is MOBILE,
                // UNICOM, TELECOM. An unknown type or missing channel gives null, while an
                // existing channel with a NULL prefix gives "".
                if (type == 1) {
                    return unicom_prefix;
                } else if (type == 2) {
                    return mobile_prefix;
                } else if (type == 3) {
                    return telecom_prefix;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取 通道组中的通道配置信息
     *
     * @param groupId
     * @return
     * @methodName: getGroupChannels
     */
    public static List<String> getGroupChannels(String groupId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<String>();
        try {
            conn = DbUtil.getConnection();
            String hql = "select channels from sms_channel_group where id=?";
            stmt = conn.prepareStatement(hql);
            // A groupId that is not an integer fails here and the method returns null.
            stmt.setInt(1, Integer.valueOf(groupId));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String channels = rs.getString(1);
                if (channels != null) {
                    // split drops trailing empty entries, and the emptiness check skips empty ones
                    // between commas, so "3,,5," yields ["3","5"]. Entries are not trimmed, so "
                    // 5" keeps its space.
                    String[] channelIds = channels.split(",");
                    if (channelIds != null && channelIds.length > 0) {
                        for (int j = 0; j < channelIds.length; j++) {
                            String channelId = channelIds[j];
                            if (channelId != null && !"".equals(channelId)) {
                                list.add(channelId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}

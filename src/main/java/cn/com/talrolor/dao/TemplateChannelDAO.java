/*
 * Reads template routing data and channel-group settings from the database, each method on its own
 * connection from DbUtil that is closed in a finally block. getTemplatesChannel flattens every
 * usable template row into one semicolon-separated string, turning line breaks and {x...} runs in
 * the content into width placeholders. getChannelPrefix looks up one number prefix for a channel,
 * and getGroupChannels expands a group's comma-separated channel list into ids. Each method
 * returns null after any exception.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateChannelDAO extends BaseDAO {

    /**
     * Returns one string per template row, in the form spid;unicom;mobile;telecom;three
     * suffixes;three fixed suffixes;id;content, which is twelve fields. The result is an empty
     * list when no row qualifies.
     */
    public static List<String> getTemplatesChannel(){
        Connection conn = null;
        PreparedStatement stmt = null;
        Pattern pattern  = null;
        Matcher matcher  = null;
        List<String> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();

            // Only rows with non-empty content and at least one channel column that is non-null
            // and not blank after trimming are read. A null sp_id comes back as 0.
            String hql = "select IFNULL(sp_id,0) spid," +
                    "unicomchannel,mobilechannel,telecomchannel,unicom_suffix," +
                    "mobile_suffix,telecom_suffix,id,fixed_unicom_suffix," +
                    "fixed_mobile_suffix,fixed_telecom_suffix,content from sms_masterplate " +
                    "where content!='' and ( (ISNULL(unicomchannel)=0 and LENGTH(trim(unicomchannel))>0) or " +
                    "(ISNULL(mobilechannel)=0 and LENGTH(trim(mobilechannel))>0) or " +
                    "(ISNULL(telecomchannel)=0 and LENGTH(trim(telecomchannel))>0))";

            stmt = conn.prepareStatement(hql);
            // The fetch size is a hint that lets the driver stream this possibly large result in
            // batches of 5000 rows.
            stmt.setFetchSize(5000);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                String unicomchannel = rs.getString(2) == null ? "" : rs.getString(2);
                String mobilechannel = rs.getString(3) == null ? "" : rs.getString(3);
                String telecomchannel = rs.getString(4) == null ? "" : rs.getString(4);
                // A channel value of "-1" is written out as an empty field, the same as a null
                // channel.
                if("-1".equals(unicomchannel))
                    unicomchannel = "";
                if("-1".equals(mobilechannel))
                    mobilechannel = "";
                if("-1".equals(telecomchannel))
                    telecomchannel = "";

                String unicom_suffix = rs.getString(5) == null ? "" : rs.getString(5);
                String mobile_suffix = rs.getString(6) == null ? "" : rs.getString(6);
                String telecom_suffix = rs.getString(7) == null ? "" : rs.getString(7);
                String id = rs.getString(8);
                String fixed_unicom_suffix = rs.getString(9) == null ? "" : rs.getString(9);
                String fixed_mobile_suffix = rs.getString(10) == null ? "" : rs.getString(10);
                String fixed_telecom_suffix = rs.getString(11) == null ? "" : rs.getString(11);
                String  template = rs.getString(12) == null ? "" : rs.getString(12);
                // \r\n is replaced before \n and \r, so a CRLF pair becomes a single {x} and not
                // two.
                template = template.replaceAll("\r\n", "{x}");
                template = template.replaceAll("\n", "{x}");
                template = template.replaceAll("\r", "{x}");
                if(null != template) {
                    // The greedy leading .* makes each find capture the last {x+} run still in the
                    // text. That run, and every identical copy of it, is then replaced by a
                    // placeholder of width 10 times the number of x's. For example, with
                    // "A{x}B{xx}" the first pass turns {xx} into %%,%%{20}%%,%%, the second turns
                    // {x} into %%,%%{10}%%,%%, and the loop stops once no {x+} is left.
                    pattern = Pattern.compile(".*(\\{x+\\}).*");
                    matcher = pattern.matcher(template);
                    while (matcher.find()) {
                        String tt = matcher.group(1);
                        // The braces are escaped because the captured run is reused as a regex in
                        // replaceAll.
                        String new_p = tt.replace("{", "\\{").replace("}", "\\}");
                        String x = tt.substring(tt.indexOf("{") + 1, tt.indexOf("}"));
                        String new_tt = "%%,%%{" + x.length() * 10 + "}%%,%%";
                        template = template.replaceAll(new_p, new_tt);
                        // The matcher is rebuilt on the changed string, because the old matcher
                        // still scans the text from before the replacement.
                        matcher = pattern.matcher(template);
                    }
                    list.add(rs.getString(1)+";"+unicomchannel+";"+mobilechannel+";"+telecomchannel+";"+
                            unicom_suffix+";"+mobile_suffix+";"+telecom_suffix+";"+
                            fixed_unicom_suffix+";"+fixed_mobile_suffix+";"+fixed_telecom_suffix+";"+id+";"+template);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Takes the channel id as a string, and a non-numeric id makes Integer.valueOf throw, which
     * ends in null. Type 1, 2 and 3 return the first, second and third selected column, with null
     * turned into "". Any other type, or no matching channel, returns null.
     */
    public static String getChannelPrefix(String channelId, int type) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            String hql = "select MOBILE_PREFIX,UNICOM_PREFIX,TELECOM_PREFIX from sms_send_channel_info where id=? limit 1";
            stmt = conn.prepareStatement(hql);
            stmt.setInt(1, Integer.valueOf(channelId));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                String unicom_prefix = rs.getString(1) == null ? "" : rs.getString(1);
                String mobile_prefix = rs.getString(2) == null ? "" : rs.getString(2);
                String telecom_prefix = rs.getString(3) == null ? "" : rs.getString(3);
                if(type == 1)
                    return unicom_prefix;
                else if(type == 2)
                    return mobile_prefix;
                else if(type == 3)
                    return telecom_prefix;
                else
                    return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Splits the channels column on commas and drops empty entries, so "3,,5" gives ["3","5"]. A
     * group that is missing or has a null channel list yields an empty list.
     */
    public static List<String> getGroupChannels(String groupId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();
            String hql = "select channels from sms_channel_group where id=?";
            stmt = conn.prepareStatement(hql);
            stmt.setInt(1, Integer.valueOf(groupId));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                String channels = rs.getString(1);
                if(channels!=null){
                    String[] channelIds = channels.split(",");
                    if(channelIds!=null && channelIds.length>0){
                        for(int j=0; j<channelIds.length; j++){
                            String channelId = channelIds[j];
                            if(channelId != null && !"".equals(channelId))
                                list.add(channelId);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}

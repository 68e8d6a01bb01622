/*
 * Reads and writes HTTP channel template data. Three loaders (SMS, MMS and AIM tables) join each
 * template, its per-channel config and the channel info, then merge the template's
 * default-variable JSON with the channel's own JSON, so channel values override the defaults and
 * each result carries a channelId key. The other methods list the templates whose status is 0,
 * fetch one template by code, update or insert a template row, and append an update-history row.
 * Every method opens its own DbUtil connection and closes it in finally; all of them except
 * getChannelListAim print and rethrow exceptions.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpChannelTemplateDAO {

    /**
     * Only getChannelListAim uses this logger; the other methods print stack traces.
     */
    private static final Logger logger = LoggerFactory.getLogger(HttpChannelTemplateDAO.class);

    /**
     * Only channels whose status is 1, protocol_type is 4 and id is at least 0 are joined in.
     */
    public static List<JSONObject> getChannelList() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select t2.channelid,t1.templateDefaultVar,t2.channelTemplatevar from http_channel_template t1 , http_channel_template_config t2,sms_send_channel_info t3 "
                    + " where t1.templateCode=t2.templateCode and t2.channelid=t3.id and t3.status=1 and t3.protocol_type=4 and t3.id>=0";

            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String channelId = rs.getString(1);
                String templateDefaultVar = rs.getString(2);
                String channelTemplatevar = rs.getString(3);
                // A channel with a NULL or empty channel template variable is skipped, so it never
                // appears in the result.
                if (channelTemplatevar == null || "".equals(channelTemplatevar)) {
                    continue;
                }
                JSONObject json = JSONObject.parseObject(templateDefaultVar);
                JSONObject json1 = JSONObject.parseObject(channelTemplatevar);
                json.put("channelId", channelId);
                // putAll runs after put, so channel keys override defaults: the defaults
                // {"url":"a","charset":"x"} merged with the channel's {"url":"b"} for channel 7
                // give {"url":"b","charset":"x","channelId":"7"}. A "channelId" key in the channel
                // JSON would replace the id as well.
                json.putAll(json1);

                list.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return list;
    }

    /**
     * Same merge as getChannelList but over the MMS tables, filtering only on channel status 1,
     * with no protocol_type or id condition.
     */
    public static List<JSONObject> getChannelListMms() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select t2.channelid,t1.templateDefaultVar,t2.channelTemplatevar from mms_http_channel_template t1 , mms_http_channel_template_config t2,mms_send_channel_info t3 "
                    + " where t1.templateCode=t2.templateCode and t2.channelid=t3.id and t3.status=1  ";

            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String channelId = rs.getString(1);
                String templateDefaultVar = rs.getString(2);
                String channelTemplatevar = rs.getString(3);
                if (channelTemplatevar == null || "".equals(channelTemplatevar)) {
                    continue;
                }
                JSONObject json = JSONObject.parseObject(templateDefaultVar);
                JSONObject json1 = JSONObject.parseObject(channelTemplatevar);
                json.put("channelId", channelId);
                json.putAll(json1);

                list.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return list;
    }

    /*
     * 查询status为0的通道模板
     */
    public static List<Map<String, String>> getChannelTemplates() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select t1.templateCode,t1.version,t1.templateDefaultVar,t1.templateVar from http_channel_template t1  where  t1.status=0  ";

            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();

                map.put("templateCode", rs.getString(1));
                map.put("version", rs.getString(2));
                map.put("templateDefaultVar", rs.getString(3));
                map.put("templateVar", rs.getString(4));
                list.add(map);

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return list;
    }

    /**
     * The connection is opened before validation, so on the false path finally still closes it.
     * false means only that templateVar, templateDefaultVar or templateName is null or empty.
     */
    public static boolean updateChannelTemplate(JSONObject record) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            StringBuffer sb = new StringBuffer();
            if (record.getString("templateVar") == null || "".equals(record.getString("templateVar"))
                    || record.getString("templateDefaultVar") == null || "".equals(record.getString("templateDefaultVar"))
                    || record.getString("templateName") == null || "".equals(record.getString("templateName"))) {
                return false;
            }
            sb.append("update  http_channel_template set ");
            sb.append(" version =?");
            sb.append(" ,supplier =?");
            sb.append(" ,templateVar =?");
            sb.append(" ,templateDefaultVar =?");
            sb.append(" ,templateName =?");
            // Rows are matched by templateCode. The update count is not read, so true means only
            // that no exception was thrown, even when no row has that code.
            sb.append(" where templateCode = ?");
            stmt = conn.prepareStatement(sb.toString());
            // String.valueOf turns an absent key into the text "null", so a missing version or
            // supplier is stored as that string.
            stmt.setString(1, String.valueOf(record.get("version")));
            stmt.setString(2, String.valueOf(record.get("supplier")));
            stmt.setString(3, String.valueOf(record.get("templateVar")));
            stmt.setString(4, String.valueOf(record.get("templateDefaultVar")));
            stmt.setString(5, String.valueOf(record.get("templateName")));
            stmt.setString(6, String.valueOf(record.get("templateCode")));

            stmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return true;
    }

    public static boolean insertChannelTemplate(JSONObject record) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {

            // Validation runs before any connection is opened, so the false path does no database
            // work.
            if (record.getString("templateVar") == null || "".equals(record.getString("templateVar"))
                    || record.getString("templateDefaultVar") == null || "".equals(record.getString("templateDefaultVar"))
                    || record.getString("templateName") == null || "".equals(record.getString("templateName"))) {
                return false;
            }
            conn = DbUtil.getConnection();
            StringBuffer sb = new StringBuffer();

            sb.append("insert into  http_channel_template(templateCode,templateName,templateDefaultVar,templateVar,supplier,version,status,createtime) values( ");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" ?,");
            // status is fixed at 0 and createtime comes from sysdate() in the SQL text, leaving
            // six placeholders in column order.
            sb.append(0).append(",");
            sb.append(" sysdate() )");

            stmt = conn.prepareStatement(sb.toString());
            stmt.setString(1, String.valueOf(record.get("templateCode")));
            stmt.setString(2, String.valueOf(record.get("templateName")));
            stmt.setString(3, String.valueOf(record.get("templateDefaultVar")));
            stmt.setString(4, String.valueOf(record.get("templateVar")));
            stmt.setString(5, String.valueOf(record.get("supplier")));
            stmt.setString(6, String.valueOf(record.get("version")));

            stmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return true;
    }

    public static Map<String, String> getChannelTemplateByCode(String templateCode) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, String> map = new HashMap<String, String>();
        try {
            conn = DbUtil.getConnection();
            // With limit 1 the loop below runs at most once; an unknown code leaves the map empty
            // rather than null.
            String sql = "select t1.templateCode,t1.version,t1.templateDefaultVar,t1.templateVar from http_channel_template t1  where t1.templateCode=? limit 1 ";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, templateCode);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {

                map.put("templateCode", rs.getString(1));
                map.put("version", rs.getString(2));
                map.put("templateDefaultVar", rs.getString(3));
                map.put("templateVar", rs.getString(4));

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
        return map;
    }

    public static boolean insertChannelTemplateUpdateHistory(JSONObject record) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            StringBuffer sb = new StringBuffer();

            // updatetime comes from sysdate(), and the other three values are converted with
            // String.valueOf, so a missing key is stored as "null".
            sb.append("insert into  http_channel_template_update_history(customer,version,result,updatetime) values( ");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" ?,");
            sb.append(" sysdate() )");

            stmt = conn.prepareStatement(sb.toString());
            stmt.setString(1, String.valueOf(record.get("customer")));
            stmt.setString(2, String.valueOf(record.get("version")));
            stmt.setString(3, String.valueOf(record.get("result")));

            // execute returns false for an insert, so its result is not returned; true follows
            // a completed write. Only a thrown exception signals failure.
            stmt.execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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

    }

    /**
     * 查询AIM HTTP通道配置信息
     * @return
     */
    public static List<JSONObject> getChannelListAim() {

        // Unlike the other loaders, this one never throws: a null connection gives an empty list,
        // and a failure mid-query keeps the rows already merged.
        Connection conn = null;
        PreparedStatement stmt = null;
        List<JSONObject> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("get channel list aim error,conn is null");
                return Collections.emptyList();
            }

            // Same join and merge as getChannelList, applied to the AIM tables with only the
            // channel status 1 filter.
            String sql = "select t2.channelid,t1.templateDefaultVar,t2.channelTemplatevar from aim_http_channel_template t1 , aim_http_channel_template_config t2,aim_send_channel_info t3 "
                    + " where t1.templateCode=t2.templateCode and t2.channelid=t3.id and t3.status=1  ";

            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String channelId = rs.getString(1);
                String templateDefaultVar = rs.getString(2);
                String channelTemplateVar = rs.getString(3);
                if (channelTemplateVar == null || "".equals(channelTemplateVar)) {
                    continue;
                }
                JSONObject json = JSONObject.parseObject(templateDefaultVar);
                JSONObject json1 = JSONObject.parseObject(channelTemplateVar);
                json.put("channelId", channelId);
                json.putAll(json1);

                list.add(json);
            }
        } catch (Exception e) {
            // Logged instead of rethrown, so the caller gets whatever was added to list before the
            // failure.
            logger.error("get channel list aim error:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }
}

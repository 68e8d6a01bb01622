/*
 * Reads two configuration tables over JDBC and returns each row as a JSONObject whose keys are
 * camel-case forms of the column names. getAimAccountList loads the rows with status 0 and
 * getAimTemplateList the rows with state 0 and audit 1, both newest first by create_time. Each
 * call opens its own connection from DbUtil and passes it with the statement to the inherited
 * closeConnection.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimAccountDAO  extends BaseDAO {

    /**
     * Instance logger that hides BaseDAO's static logger of the same name, so entries from this
     * class are logged under AimAccountDAO.
     */
    private final Logger logger = LoggerFactory.getLogger(AimAccountDAO.class);

    public List<JSONObject> getAimAccountList(){
        PreparedStatement ps = null;
        Connection conn = null;
        List<JSONObject> result = new LinkedList<>();
        try {
            String sql = "select aim_account, aim_password, ability_thread, sp_id,template_id,query_url,create_short_url,char_value from kp_aim_account where status = 0 order by create_time desc";
            conn = DbUtil.getConnection();
            // A null connection yields an immutable empty list; the finally block still runs but
            // has nothing to close.
            if (conn == null) return Collections.emptyList();
            ps = conn.prepareStatement(sql);
            // The ResultSet is not closed on its own; under JDBC it closes when closeConnection
            // closes the statement.
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("aimAccount",resultSet.getString("aim_account"));
                jsonObject.put("aimPassword",resultSet.getString("aim_password"));
                // getInt returns 0 for a SQL NULL, so a missing ability_thread or sp_id appears as
                // 0, not null.
                jsonObject.put("abilityThread",resultSet.getInt("ability_thread"));
                jsonObject.put("spId",resultSet.getInt("sp_id"));
                jsonObject.put("templateId",resultSet.getString("template_id"));
                jsonObject.put("queryUrl",resultSet.getString("query_url"));
                jsonObject.put("createShortUrl",resultSet.getString("create_short_url"));
                jsonObject.put("charValue",resultSet.getString("char_value"));
                result.add(jsonObject);
            }
        } catch (Exception e) {
            // A failure mid-read is only logged, so the caller gets the rows read before it, or an
            // empty list, and never null.
            logger.error("获取aim账号数据异常:" + e.getMessage(), e);
        } finally {
            closeConnection(conn, ps);
        }
        return result;
    }

    public List<JSONObject> getAimTemplateList(){
        PreparedStatement ps = null;
        Connection conn = null;
        List<JSONObject> result = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) return Collections.emptyList();
            String sql = "select factory,remote_id, remote_name, send_package_size, content from kp_template_remote where state = 0 and audit = 1 order by create_time desc";
            ps = conn.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()){
                JSONObject jsonObject = new JSONObject();
                // Columns are read by position here, so the select list must keep the order
                // factory, remote_id, remote_name, send_package_size, content.
                jsonObject.put("factory",resultSet.getString(1));
                jsonObject.put("remoteId",resultSet.getString(2));
                jsonObject.put("remoteName",resultSet.getString(3));
                jsonObject.put("sendPackageSize",resultSet.getInt(4));
                jsonObject.put("content",resultSet.getString(5));
                result.add(jsonObject);
            }
        } catch (Exception e) {
            logger.error("获取aim模板数据异常:" + e.getMessage(), e);
        } finally {
            closeConnection(conn, ps);
        }
        return result;
    }
}

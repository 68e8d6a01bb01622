/*
 * Loads every row of the channel_black table into a list of fastjson JSONObjects, one per row.
 * Columns are mapped to camelCase keys covering send and no-send provinces and cities, SP id lists
 * and black flags for two groups of settings prefixed hy and yx. The single method opens a
 * connection from DbUtil, runs the query, and passes the connection and statement to the inherited
 * closeConnection in finally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSendBlackLimitDAO extends BaseDAO {
    /**
     * Declared in this class so that its log lines carry this class's name.
     */
    private final Logger logger = LoggerFactory.getLogger(ChannelSendBlackLimitDAO.class);


    public List<JSONObject> getChannelSendBlackLimitList() {
        Connection conn = null;
        PreparedStatement preparedStatement = null;

        String sql = "select * from channel_black";
        try {
            conn = DbUtil.getConnection();
            if (null == conn) {
                logger.error("getChannelSendBlackLimitList conn is null");
                // An empty list rather than null marks failure here and in the catch path, so a
                // missing connection, an error and an empty table look the same to callers.
                // Collections.emptyList is immutable, so a caller must copy it before adding.
                return Collections.emptyList();
            }
            preparedStatement = conn.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<JSONObject> result = new ArrayList<>();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                // Columns are read by label. A label missing from the result throws; the catch
                // discards the rows built so far and the method returns an empty list.
                jsonObject.put("channelId", resultSet.getString("channelid"));
                jsonObject.put("hyFlag", resultSet.getString("hyFlag"));
                jsonObject.put("yxFlag", resultSet.getString("yxFlag"));
                jsonObject.put("yxSendProvince", resultSet.getString("yx_send_province"));
                jsonObject.put("yxSendCity", resultSet.getString("yx_send_city"));
                jsonObject.put("yxUnsendProvince", resultSet.getString("yx_unsend_province"));
                jsonObject.put("yxUnsendCity", resultSet.getString("yx_unsend_city"));
                jsonObject.put("hySendProvince", resultSet.getString("hy_send_province"));
                jsonObject.put("hySendCity", resultSet.getString("hy_send_city"));
                jsonObject.put("hyUnsendProvince", resultSet.getString("hy_unsend_province"));
                jsonObject.put("hyUnsendCity", resultSet.getString("hy_unsend_city"));
                jsonObject.put("hySpId", resultSet.getString("hySpId"));
                jsonObject.put("hyNoSpId", resultSet.getString("hyNoSpId"));
                jsonObject.put("hyBlack", resultSet.getString("hyBlack"));
                jsonObject.put("yxSpId", resultSet.getString("yxSpId"));
                jsonObject.put("yxNoSpId", resultSet.getString("yxNoSpId"));
                jsonObject.put("yxBlack", resultSet.getString("yxBlack"));
                result.add(jsonObject);
            }

            return result;
        } catch (final Exception e) {
            logger.error("getChannelSendBlackLimitList error:" + e.getMessage(), e);
        } finally {
            closeConnection(conn, preparedStatement);
        }
        return Collections.emptyList();
    }

}

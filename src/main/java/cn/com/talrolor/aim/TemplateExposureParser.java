/*
 * Base for exposure parsers: subclasses implement parser, and this class supplies JDBC helpers
 * over the aim_template_exposure_summary table to insert a row, check whether a row exists for a
 * key, and update a row's counters by key. Each helper takes its own connection from DbUtil, binds
 * values with a prepared statement, and hands the connection and statement to
 * DbUtil.closeDbConnection in finally. Errors are logged rather than thrown, so callers learn
 * nothing of a failed insert or update, and the existence check returns null both for "no row" and
 * for an error. Check and update run on separate connections with no transaction between them.
 */
package cn.com.talrolor.aim;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板曝光数据解析基类，提供曝光汇总数据的存取
 */
public abstract class TemplateExposureParser {

    private final Logger logger = LoggerFactory.getLogger(TemplateExposureParser.class);

    /**
     * 解析请求生成曝光数据
     */
    protected abstract void parser(JSONObject config);

    /**
     * Unboxes safely: null becomes 0, any other value passes through unchanged.
     */
    protected final int getIntegerValue(Integer value) {
        return value == null ? 0 : value;
    }

    protected final void saveTemplateExposure(TemplateExposureEntity record) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        // The nine placeholders follow this column order, so the bind indexes below put remoteId
        // before channelId, unlike the entity's field order.
        String sql = "insert into aim_template_exposure_summary " +
                "(local_id, remote_id, channel_id, show_num, msg_exp_num, msg_exp_times, msg_click_num, msg_click_times, summary_date) " +
                "VALUES (?,?,?,?,?,?,?,?,?)";
        try {
            connection = DbUtil.getConnection();
            // On a null connection the method returns early; the finally block still runs, with
            // both arguments null.
            if (connection == null) {
                logger.error("saveTemplateExposure error: connection is null");
                return;
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, record.getLocalId());
            preparedStatement.setString(2, record.getRemoteId());
            preparedStatement.setString(3, record.getChannelId());
            preparedStatement.setInt(4, record.getShowNum());
            preparedStatement.setInt(5, record.getMsgExpNum());
            preparedStatement.setInt(6, record.getMsgExpTimes());
            preparedStatement.setInt(7, record.getMsgClickNum());
            preparedStatement.setInt(8, record.getMsgClickTimes());
            preparedStatement.setString(9, record.getSummaryDate());

            // Zero affected rows is logged as a failure at info level, with no exception.
            int count = preparedStatement.executeUpdate();
            if (count > 0) {
                logger.info("saveTemplateExposure success,data:" + record);
            } else {
                logger.info("saveTemplateExposure fail,data:" + record);
            }
        } catch (Exception e) {
            logger.error("saveTemplateExposure error:" + e.getMessage() + ",data:" + record, e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
    }

    /**
     * Returns "1" when at least one row matches all four key values, otherwise null; errors and a
     * missing connection also give null.
     */
    protected final String getThisRemoteIdHasLastData(String localId, String channelId, String remoteId, String summaryDate) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("获取数据库连接为空,查询失败,localId:" + localId + ",channelId:" + channelId + ",remoteId:" + remoteId + ",summaryDate:" + summaryDate);
                return null;
            }
            // select '1' with limit 1 only tests for existence; DATE_FORMAT is a MySQL function
            // that renders the bound date string as yyyy-MM-dd before comparing, whereas the
            // update below compares summary_date with the bound value directly.
            String sql = "select '1' from aim_template_exposure_summary where local_id = ? and channel_id = ? and remote_id = ? and summary_date = DATE_FORMAT(?, '%Y-%m-%d') limit 1";
            ps = connection.prepareStatement(sql);
            ps.setString(1, localId);
            ps.setString(2, channelId);
            ps.setString(3, remoteId);
            ps.setString(4, summaryDate);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (Exception e) {
            logger.error("getThisRemoteIdHasLastData params:localId:" + localId + ",channelId:" + channelId + ",summaryDate:" + summaryDate, e);
            return null;
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    protected final void replaceUpdateTemplateExposure(TemplateExposureEntity templateExposureEntity) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("replaceUpdateTemplateExposure error: connection is null, data:" + templateExposureEntity);
                return;
            }
            // Only the five counters change; parameters 1 to 5 are the counters and 6 to 9 are the
            // key in the order localId, channelId, remoteId, summaryDate, which differs from the
            // insert's column order.
            String sql = "update aim_template_exposure_summary set show_num = ?, msg_exp_num = ?, msg_exp_times = ?, msg_click_num = ?, msg_click_times = ? where local_id = ? and channel_id = ? and remote_id = ? and summary_date = ?";
            ps = connection.prepareStatement(sql);
            ps.setInt(1, templateExposureEntity.getShowNum());
            ps.setInt(2, templateExposureEntity.getMsgExpNum());
            ps.setInt(3, templateExposureEntity.getMsgExpTimes());
            ps.setInt(4, templateExposureEntity.getMsgClickNum());
            ps.setInt(5, templateExposureEntity.getMsgClickTimes());
            ps.setString(6, templateExposureEntity.getLocalId());
            ps.setString(7, templateExposureEntity.getChannelId());
            ps.setString(8, templateExposureEntity.getRemoteId());
            ps.setString(9, templateExposureEntity.getSummaryDate());
            // Zero updated rows means no row matched the key; this is logged as a failure and
            // nothing is inserted in its place.
            int state = ps.executeUpdate();
            if (state > 0) {
                logger.info("update template exposure success,data:" + templateExposureEntity);
            } else {
                logger.info("update template exposure fail,data:" + templateExposureEntity);
            }
        } catch (Exception e) {
            logger.error("replace update template exposure error:" + e.getMessage() + ",data:" + templateExposureEntity, e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }

}

/*
 * Reads every time-period strategy with state 0, joined to its SP rows, and turns each strategy-SP
 * pair into a JSON object with camel-case keys. The class supplies two hooks to BaseSyncImpl. init
 * gives the final, temporary and done file paths under the sync_file_path setting, plus the name
 * time_periods_strategy. queryDate returns the objects. A strategy linked to three SPs yields
 * three objects that differ only in spId.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimePeriodStrategySync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(TimePeriodStrategySync.class);

    /**
     * The directory is built once per instance from the sync_file_path setting, and the three file
     * names below all sit inside it.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "time_periods_strategy" + File.separator;

    private final String timePeriodStrategyFile = BasePath + "time_periods_strategy";
    private final String timePeriodStrategyTmp = BasePath + "time_periods_strategy.tmp";
    private final String timePeriodStrategyDone = BasePath + "time_periods_strategy.done";


    @Override
    protected SyncParams init() {

        return new SyncParams(timePeriodStrategyFile, timePeriodStrategyTmp, timePeriodStrategyDone, "time_periods_strategy");
    }

    @Override
    protected List<JSONObject> queryDate() {

        Connection conn = null;
        PreparedStatement ps = null;

        // The left join keeps strategies that have no SP rows and gives them a null sp_id. The
        // loop drops those rows, so only strategies with at least one SP reach the list.
        String querySql = "select id, name, start_time, end_time," +
                " config_value, strategy, create_time, state, alarm_mdn," +
                " alarm_email, alarm_type, alarm_content, sp_id " +
                "from `sms_time_period_strategy` a left join `sms_time_period_sp` b " +
                "on a.id = b.strategy_id where a.state = 0";

        try {
            conn = DbUtil.getConnection();

            if (conn == null) {
                logger.error("get connection from pool is null, not query time periods strategy");
                // Null here, and null after an exception, differ from an empty list. An empty list
                // means the query ran but no strategy had an SP.
                return null;
            }

            ps = conn.prepareStatement(querySql);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new ArrayList<>();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();

                String spId = resultSet.getString("sp_id");
                if(StringUtils.isNotBlank(spId)) {

                    jsonObject.put("spId", spId);
                    jsonObject.put("id", resultSet.getInt("id"));
                    jsonObject.put("name", resultSet.getString("name"));
                    jsonObject.put("startTime", resultSet.getString("start_time"));
                    jsonObject.put("endTime", resultSet.getString("end_time"));
                    jsonObject.put("configValue", resultSet.getString("config_value"));
                    jsonObject.put("strategy", resultSet.getString("strategy"));
                    jsonObject.put("alarmMdn", resultSet.getString("alarm_mdn"));
                    jsonObject.put("alarmEmail", resultSet.getString("alarm_email"));
                    // Under standard JDBC, getInt reads a SQL NULL alarm_type as 0.
                    jsonObject.put("alarmType", resultSet.getInt("alarm_type"));
                    jsonObject.put("alarmContent", resultSet.getString("alarm_content"));

                    list.add(jsonObject);
                }
            }

            return list;

        } catch (Exception e) {
            logger.error("query time periods strategy error:" + e.getMessage(), e);
        } finally {
            // The pooled connection and statement are released on every path, including the early
            // return above.
            DbUtil.closeDbConnection(conn, ps);
        }

        return null;
    }
}

/*
 * Builds same-content limit rules for each SP from the active strategies (state 0) in the
 * same-content strategy tables. SQL gathers each strategy's SP ids with GROUP_CONCAT, and Java
 * splits them so that each strategy-SP pair becomes one JSON object. Each object carries the
 * count, the minute window, a daily effect-time range and the strategy code. init gives
 * BaseSyncImpl the file, temporary and done paths plus the name time_same_content, and queryDate
 * supplies the objects.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 时间内相同内容限制
 */
public class TimeSameContentSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(TimeSameContentSync.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "time_same_content" + File.separator;

    private final String timeSameContent = BasePath + "time_same_content";
    private final String timeSameContentTmp = BasePath + "time_same_content.tmp";
    private final String timeSameContentDone = BasePath + "time_same_content.done";


    @Override
    protected SyncParams init() {

        return new SyncParams(timeSameContent, timeSameContentTmp, timeSameContentDone, "time_same_content");
    }

    @Override
    protected List<JSONObject> queryDate() {

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            // A missing connection returns an empty list, and a failure null.
            if (connection == null) {
                logger.error("queryDate TimeSameContentSync error: connection is null");
                return Collections.emptyList();
            }
            // The subquery collapses each strategy's SP rows into one comma-separated sp_list, so
            // the outer join returns one row per strategy. Strategies without SPs get a null
            // spList and are skipped below.
            String sql = "select id, name, start_time, end_time, config_time, config_value, strategy, " +
                    "b.sp_list as spList from sms_time_period_same_content_strategy a left join " +
                    "(select strategy_id, GROUP_CONCAT(sp_id) as sp_list  from sms_time_period_same_content_sp group by strategy_id) b " +
                    "on a.id = b.strategy_id where a.state = 0";
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<JSONObject> result = new LinkedList<>();
            String spList;
            while (resultSet.next()) {

                spList = resultSet.getString("spList");
                if(StrUtil.isBlank(spList)){
                    continue;
                }

                // A strategy with sp_list "3,7" produces two items with identical settings, one
                // with spId 3 and one with spId 7.
                String[] spListArray = spList.split(",");
                for(String spId: spListArray){
                    JSONObject item = new JSONObject();
                    item.put("samemsg_nnum", resultSet.getString("config_value"));
                    item.put("samemsg_nminute", resultSet.getString("config_time"));
                    int startTime = resultSet.getInt("start_time");
                    int endTime = resultSet.getInt("end_time");

                    // Hours become a whole-hour range: start 8 and end 18 give 08:00:00-18:59:59,
                    // so the end hour is included in full. A NULL hour reads as 0 through getInt
                    // and gives 00.
                    String contentEffectTime = addZero(startTime) +":00:00-" + addZero(endTime) + ":59:59";
                    item.put("same_content_effect_time", contentEffectTime);
                    item.put("spId", spId);
                    String strategy = resultSet.getString("strategy");
                    // A blank or 0 strategy is stored as 2, so no item carries a blank or zero
                    // code.
                    if(StrUtil.isBlank(strategy) || "0".equals(strategy)){
                        strategy = "2";
                    }
                    item.put("strategy", strategy);
                    result.add(item);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("查询时间内相同内容策略异常:" + e.getMessage(), e);
        }finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
        return null;
    }

    /**
     * Pads hours below 10 to two digits, so 7 becomes 07, while values of 10 or more pass through
     * unchanged.
     */
    private String addZero(int hour){
        if(hour < 10){
            return "0" + hour;
        }
        return String.valueOf(hour);
    }
}

/*
 * Builds the active send-count strategies for BaseSyncImpl by overriding init and queryDate. init
 * names the target file, its .tmp and .done siblings under sync_file_path/send_count_alarm, and
 * the label send_count_alarm. queryDate joins time_slot_send_monitor to time_slot_send_monitor_sp
 * on the strategy id and keeps status 0. It copies chosen columns into camelCase keys, one JSON
 * object per strategy and sp pair.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendCountStrategyConfigSync extends BaseSyncImpl {

    private final Logger logger = LoggerFactory.getLogger(SendCountStrategyConfigSync.class);

    /**
     * BasePath ends with a separator, so the three names below sit side by side, for example
     * <sync_file_path>/send_count_alarm/send_count_alarm.tmp.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "send_count_alarm" + File.separator;
    private final String sendAccountStrategyFile = BasePath + "send_count_alarm";
    private final String sendAccountStrategyTmp = BasePath + "send_count_alarm.tmp";
    private final String sendAccountStrategyDone = BasePath + "send_count_alarm.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(sendAccountStrategyFile, sendAccountStrategyTmp, sendAccountStrategyDone, "send_count_alarm");
    }

    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            // A missing connection gives an empty list, so callers cannot tell it from having no
            // strategies. An exception below gives null, and then no file is written.
            if (connection == null) {
                logger.error("queryDate SendCountStrategyConfigSync error: connection is null");
                return Collections.emptyList();
            }
            // The left join yields one row per linked sp; a strategy with no sp rows comes back
            // once with a null sp_id and is dropped below. id, exclude_sp, status and create_time
            // are selected but never copied into the JSON.
            String sql = "select sp_id, id, config_name, delay_time, count_base, count_incr, count_rate, speed_base, speed_incr, speed_rate, " +
                    "alarm_type, alarm_content, alarm_sleep, alarm_phone, alarm_email, exclude_sp, status, start_hour, end_hour, create_time, " +
                    "alarm_speed_content from time_slot_send_monitor config left join time_slot_send_monitor_sp sp on config.id = sp.strategy_id where status = 0";
            ps = connection.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> result = new ArrayList<>();
            while (resultSet.next()) {
                String spId = resultSet.getString("sp_id");
                // Skips null as well as blank sp_id, so only strategies bound to at least one sp
                // reach the output.
                if (StrUtil.isBlank(spId)) {
                    continue;
                }
                // A strategy linked to three sps gives three objects that differ only in spId.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("spId", spId);
                jsonObject.put("configName", resultSet.getString("config_name"));
                // getInt returns 0 for a SQL NULL, so a missing numeric setting is written as 0
                // rather than left out; the string columns keep null.
                jsonObject.put("delayTime", resultSet.getInt("delay_time"));
                jsonObject.put("countBase", resultSet.getInt("count_base"));
                jsonObject.put("countIncr", resultSet.getInt("count_incr"));
                jsonObject.put("countRate", resultSet.getInt("count_rate"));
                jsonObject.put("speedBase", resultSet.getInt("speed_base"));
                jsonObject.put("speedIncr", resultSet.getInt("speed_incr"));
                jsonObject.put("speedRate", resultSet.getInt("speed_rate"));
                jsonObject.put("alarmType", resultSet.getInt("alarm_type"));
                jsonObject.put("alarmContent", resultSet.getString("alarm_content"));
                jsonObject.put("alarmSleep", resultSet.getInt("alarm_sleep"));
                jsonObject.put("alarmPhone", resultSet.getString("alarm_phone"));
                jsonObject.put("alarmEmail", resultSet.getString("alarm_email"));
                jsonObject.put("startHour", resultSet.getInt("start_hour"));
                jsonObject.put("endHour", resultSet.getInt("end_hour"));
                jsonObject.put("alarmSpeedContent", resultSet.getString("alarm_speed_content"));
                result.add(jsonObject);
            }
            return result;
        } catch (Exception e) {
            // After logging, control falls to the final return null, which also covers a failure
            // partway through the rows, so the rows already read are discarded.
            logger.error("query time slot send count strategy exception:" + e.getMessage(), e);
        } finally {
            // Runs on every exit, including the early empty-list return.
            DbUtil.closeDbConnection(connection, ps);
        }

        return null;
    }
}

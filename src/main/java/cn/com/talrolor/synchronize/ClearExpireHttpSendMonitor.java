/*
 * Deletes sms_http_bill_speed rows whose create_time is at or before now minus http_bill_backup
 * days, or 3 days when the setting is absent. clearData formats the cutoff as "yyyy-MM-dd
 * HH:mm:ss" text. deleteHttpSendSpeedData binds it to STR_TO_DATE and returns the deleted row
 * count, or 0 on a missing connection or any error.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ClearExpireHttpSendMonitor {

    private final Logger logger = Logger.getLogger(ClearExpireChannelSpeedMonitor.class);

    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static final Integer HTTP_BILL_BACKUP = SystemMessage.getInteger("http_bill_backup", 3);

    public void clearData() {
        //Http提交速度和计费速度数据保留 http_bill_backup 天
        Calendar calendar = Calendar.getInstance();
        // The cutoff keeps the current time of day, so with the default of 3 the delete reaches
        // exactly 72 hours back rather than to a midnight.
        calendar.add(Calendar.DAY_OF_MONTH, -HTTP_BILL_BACKUP);
        String startTime = FAST_DATE_FORMAT.format(calendar.getTime());

        logger.info("开始删除Http提交速度和计费速度数据，删除时间为：" + startTime + "之前的数据");
        int rows =  deleteHttpSendSpeedData(startTime);
        logger.info("删除Http提交速度和计费速度数据成功，删除数据条数为：" + rows);
    }

    public int deleteHttpSendSpeedData(String startTime) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return 0;
            }
            // The STR_TO_DATE pattern matches FAST_DATE_FORMAT, so the bound cutoff text is read
            // back to the same second.
            String sql = "DELETE FROM sms_http_bill_speed WHERE `create_time` <= STR_TO_DATE(?,'%Y-%m-%d %H:%i:%s')";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            // executeUpdate gives the number of rows removed. A caller seeing 0 cannot tell an
            // empty range from a failure, since both paths return 0.
            return stmt.executeUpdate();
        } catch (Exception e) {
            logger.error("删除Http提交速度和计费速度数据失败:" + startTime, e);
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
        return 0;
    }
}

/*
 * Deletes sms_blackphone_speed rows whose create_time is at or before a cutoff of now minus
 * http_bill_backup days, or 3 days when the setting is absent. clearData formats the cutoff as
 * "yyyy-MM-dd HH:mm:ss" text. deleteBlackPhoneSpeed binds that text to STR_TO_DATE and returns the
 * affected row count. It returns 0 when no connection is available or any error occurs.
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

public class ClearExpireBlackPhoneSendMonitor {

    private final Logger logger = Logger.getLogger(ClearExpireBlackPhoneSendMonitor.class);

    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static final Integer HTTP_BILL_BACKUP = SystemMessage.getInteger("http_bill_backup", 3);

    public void clearData() {
        Calendar calendar = Calendar.getInstance();
        // Example: with the default of 3, the cutoff keeps the current time of day three days back
        // rather than midnight, so rows from that day's earlier hours are deleted too.
        calendar.add(Calendar.DAY_OF_MONTH, -HTTP_BILL_BACKUP);
        String startTime = FAST_DATE_FORMAT.format(calendar.getTime());

        logger.info("开始删除黑名单调用速度统计数据，删除时间为：" + startTime + "之前的数据");
        int rows =  deleteBlackPhoneSpeed(startTime);
        logger.info("删除黑名单调用速度统计数据成功，删除数据条数为：" + rows);
    }

    public int deleteBlackPhoneSpeed(String startTime) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return 0;
            }
            // The STR_TO_DATE pattern mirrors FAST_DATE_FORMAT, so the bound text parses back to
            // the same second.
            String sql = "DELETE FROM sms_blackphone_speed WHERE `create_time` <= STR_TO_DATE(?,'%Y-%m-%d %H:%i:%s')";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startTime);
            return stmt.executeUpdate();
        } catch (Exception e) {
            logger.error("删除黑名单调用速度统计数据失败:" + startTime, e);
        } finally {
            // Statement and connection close in separate try blocks, so a failure closing the
            // statement still lets the connection close.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                logger.error("关闭数据库连接失败", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error("关闭数据库连接失败", e);
            }
        }
        // Reached only after the catch, so 0 here means the delete failed.
        return 0;
    }

}

/*
 * Manages tables that are queued for removal in tmp_delete_table: it lists the names still flagged
 * 1, drops a table by name, and then marks that name as flagged 2 with a deletion time. Nothing
 * ties the calls together, so the caller has to pair deleteTable with updateTmpDeleteTableStatus.
 * Each method opens its own connection with try-with-resources, logs SQL errors, and returns
 * normally.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 临时表管理类
 */
public class TmpDeleteTableDAO extends BaseDAO {

    private static final Logger log = LoggerFactory.getLogger(TmpDeleteTableDAO.class);
    private static final String SQL_GET_TMP_DELETE_TABLE_INFO = "SELECT table_name FROM tmp_delete_table WHERE flag = ?";

    /**
     * Returns the names in database order. If any SQLException occurs it returns a new empty list,
     * and rows read before the error are discarded.
     */
    public List<String> getTmpDeleteTableInfo() {
        List<String> list = new ArrayList<>();
        try (Connection conn = DbUtil.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SQL_GET_TMP_DELETE_TABLE_INFO)) {
            // flag = 1 表示表还未删除
            stmt.setInt(1, 1);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    list.add(tableName);
                }
            }
        } catch (SQLException e) {
            log.error("获取tmp_delete_table数据失败！", e);
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Updates every row with this exact name. A name that matches no row changes nothing and logs
     * nothing.
     */
    public void updateTmpDeleteTableStatus(String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) {
            log.error("表名不能为空");
            return;
        }
        // flag = 2 表示表已被删除
        String SQL_UPDATE = "UPDATE tmp_delete_table SET flag = 2, delete_time = CURRENT_TIMESTAMP WHERE table_name = ?";
        try (Connection conn = DbUtil.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SQL_UPDATE)) {
            stmt.setString(1, tableName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("更新tmp_delete_table表状态失败！", e);
        }
    }

    /**
     * The check is applied to the trimmed name, and a dot is allowed, so a schema-qualified name
     * such as db.t1 passes. The untrimmed name is what gets concatenated into the statement. A
     * failed drop is only logged, and tmp_delete_table is not touched here.
     */
    public void deleteTable(String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) {
            log.error("表名不能为空");
            return;
        }
        // 表名直接拼入SQL，只允许普通标识符字符
        if (!tableName.trim().matches("[A-Za-z0-9_$.]+")) {
            log.error("表名不合法: {}", tableName);
            return;
        }
        String SQL_DELETE = "DROP TABLE " + tableName;
        try (Connection conn = DbUtil.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SQL_DELETE)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("删除表失败！", e);
        }
    }

}

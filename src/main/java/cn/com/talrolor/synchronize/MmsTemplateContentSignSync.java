/*
 * Fills in missing signs on template_local rows. sync runs process from offset 0 and logs the
 * elapsed time. process reads a batch of rows whose sign is null, extracts the first sign from
 * each content with ReplaceSignUtil.getSignListFirst, and updates the row through
 * updateTemplateSign. Updated rows stop matching the query, so the offset for the next batch
 * counts only the rows left unsigned. Each database call opens its own connection from DbUtil and
 * closes it in finally.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.ReplaceSignUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析模板内容签名, 根据提取到的sign,将提取到的sign更新到模板信息里面
 */
public class MmsTemplateContentSignSync implements SyncInterface {
    private final Logger logger = LoggerFactory.getLogger(MmsTemplateContentSignSync.class);

    @Override
    public void sync() {
        try {
            long startTime = System.currentTimeMillis();
            process(0);
            logger.info("同步模板签名成功,耗时:" + (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            logger.error("同步模板签名失败:" + e.getMessage(), e);
        }
    }

    /**
     * Each call handles at most 200 templates that have no sign, in id order after the skipCount
     * rows that earlier calls of this run passed over, and a full batch calls for the next one.
     * Templates where no sign is found keep a null sign and are selected again on later runs.
     */
    private void process(int skipCount) {
        List<TemplateLocal> templateLocalList = getTemplateLocalList(skipCount);
        // An empty list also results from a null connection or a query error, and either one ends
        // the run.
        if (templateLocalList.isEmpty()) {
            return;
        }
        int count = 0;
        for (TemplateLocal templateLocal : templateLocalList) {
            String content = templateLocal.content;
            String templateId = templateLocal.getTemplateId();
            String sign = ReplaceSignUtil.getSignListFirst(content);
            if (StringUtils.isNotBlank(sign)) {
                // count adds the affected-row total from updateTemplateSign, which is 0 on any
                // failure.
                count += updateTemplateSign(templateId, sign);
            }
        }
        logger.info("this update template sign process complete,success count:" + count);
        // A batch of fewer than 200 rows is the last one. Example: with skipCount 0, 200 rows are
        // read and 150 are updated. Those 150 no longer have a null sign, and the 50 unsigned ones
        // sit at the front, so the next call uses offset 0 + 200 - 150 = 50. Each full batch adds
        // one level of recursion.
        if (templateLocalList.size() == 200) {
            process(skipCount + templateLocalList.size() - count);
        }
    }

    /**
     * 更新模板信息,给指定的模板增加签名
     *
     * @param templateId 模板id
     * @param sign       签名
     * @return 更新成功的数量
     */
    private int updateTemplateSign(String templateId, String sign) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        String sql = "update template_local set sign = ? where id = ?";
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("get database connection is null");
                return 0;
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, sign);
            preparedStatement.setString(2, templateId);
            // The row count from executeUpdate is returned when it is above 0. A null connection,
            // zero matching rows or an exception all return 0.
            int state = preparedStatement.executeUpdate();
            if (state > 0) {
                logger.info("更新模板签名成功,模板id:" + templateId + ",签名:" + sign);
                return state;
            } else {
                logger.info("更新模板签名失败,模板id:" + templateId + ",签名:" + sign);
            }
        } catch (Exception e) {
            logger.error("更新模板签名失败:" + e.getMessage(), e);
        } finally {
            // Because this is in finally, the connection and statement go to
            // DbUtil.closeDbConnection on every path, including the early returns.
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
        return 0;
    }

    /**
     * Reads one batch of at most 200 unsigned templates starting at the given offset. It returns
     * an empty list, never null, when the connection is missing or any error occurs.
     */
    private List<TemplateLocal> getTemplateLocalList(int skipCount) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // The limit caps each batch at 200 rows. Rows are ordered by id, and the rows left unsigned
        // by the earlier batches of this run are passed over.
        String sql = "select id, content, spid, sign from template_local where sign is null order by id limit 200 offset ?";
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("get database connection is null");
                return Collections.emptyList();
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, skipCount);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<TemplateLocal> result = new LinkedList<>();
            while (resultSet.next()) {
                String templateId = resultSet.getString("id");
                String content = resultSet.getString("content");
                String spId = resultSet.getString("spid");
                String sign = resultSet.getString("sign");
                // Rows with a non-blank sign are left out of the batch.
                if (StringUtils.isNotBlank(sign)) {
                    continue;
                }
                result.add(new TemplateLocal(templateId, content, spId));
            }
            return result;
        } catch (Exception e) {
            logger.error("获取本地模板签名列表失败:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
        return Collections.emptyList();
    }

    /**
     * Holds one template row. The sign column is not kept because only rows with a blank sign are
     * taken.
     */
    public static class TemplateLocal {
        private String templateId;
        private String content;
        private String spId;

        public TemplateLocal() {
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getSpId() {
            return spId;
        }

        public void setSpId(String spId) {
            this.spId = spId;
        }

        public TemplateLocal(String templateId, String content, String spId) {
            this.templateId = templateId;
            this.content = content;
            this.spId = spId;
        }
    }
}

/*
 * Builds a semicolon-separated keyword file for each SP from KeyWordGroupDAO. queryAllSpGroupId
 * gives each spId with a comma-separated groupId list, and for each SP queryKeywordDetail fetches
 * the matching keyword rows, each written as one line to keyword_group.tmp. After the writer is
 * closed, the tmp, keyword_group and keyword_group.done paths go to CopyFileUtil.copyFile. Any
 * exception is logged and skips the copy.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.KeyWordGroupDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyWordGroupSync implements SyncInterface {

    private final Logger logger = LoggerFactory.getLogger(KeyWordGroupSync.class);

    private final String filePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_keyword_group" + File.separator;

    private final String files = filePath + "keyword_group";
    private final String fileTmp = filePath + "keyword_group.tmp";
    private final String fileDone = filePath + "keyword_group.done";

    @Override
    public void sync() {

        // Declared outside the try so that the finally block can close the file if an error
        // happens partway through writing.
        BufferedWriter writer = null;
        try {
            logger.info("sync key word group from db to file start");

            File file_tmp = new File(fileTmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }

            KeyWordGroupDAO keyWordGroupDAO = new KeyWordGroupDAO();
            // 根据spid批量查询keyWordGroup表的groupId
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            List<Map<String, String>> spList = keyWordGroupDAO.queryAllSpGroupId();
            for (Map<String, String> item : spList) {
                //将优先级字符串转化为List
                String groupId = item.get("groupId");
                // SPs with a null or empty groupId are skipped and add no lines.
                if (groupId == null || groupId.length() == 0) continue;
                String spId = item.get("spId");

                // 这里循环查询keyWordGroup表的数据,这些数据是相同spid,不同priority的
                List<String> list = Arrays.asList(groupId.split(","));
                List<Map<String, String>> keywordDetail = keyWordGroupDAO.queryKeywordDetail(spId, list);
                for (Map<String, String> detail : keywordDetail) {
                    StringBuffer buffer = new StringBuffer();
                    // Each line holds 11 fields joined by ';': spId, the unicom, mobile and
                    // telecom channels, the three suffixes, the three fixed-line suffixes, then
                    // keyword. A missing map key is appended as the text "null".
                    buffer
                            .append(spId).append(";")
                            .append(detail.get("unicomchannel")).append(";")
                            .append(detail.get("mobilechannel")).append(";")
                            .append(detail.get("telecomchannel")).append(";")
                            .append(detail.get("unicom_suffix")).append(";")
                            .append(detail.get("mobile_suffix")).append(";")
                            .append(detail.get("telecom_suffix")).append(";")
                            .append(detail.get("fixed_unicom_suffix")).append(";")
                            .append(detail.get("fixed_mobile_suffix")).append(";")
                            .append(detail.get("fixed_telecom_suffix")).append(";")
                            .append(detail.get("keyword"));
                    writer.write(buffer.toString());
                    writer.write("\n");
                }

            }
            // Closed before the copy so that every buffered line reaches the tmp file; the second
            // close in finally then has no effect.
            writer.close();
            File file = new File(files);
            File file_done = new File(fileDone);
            CopyFileUtil.copyFile(file_tmp, file, file_done);

            logger.info("sync key word group from db to file end");

        } catch (Exception e) {
            logger.error("sync keyword group error: {}", e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}

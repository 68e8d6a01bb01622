/*
 * Builds, for each enterprise, the list of length-limit strategy groups it is bound to, and writes
 * the result as a single JSON object to a temporary file. The temporary file is copied on with a
 * done file only when the write succeeds and the file is non-empty. Two DAO reads are joined in
 * memory: one maps each sp to its group ids, the other maps group id to group.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.StrategyGroupBO;
import cn.com.talrolor.dao.SmsLengthStrategyDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 企业短信内容长度限制
 */
public class SmsLengthStrategySync implements SyncInterface {
    private final Logger logger = LoggerFactory.getLogger(SmsLengthStrategySync.class);

    private static final String FILE_PATH = SystemMessage.getString("sync_file_path") + File.separator + "length_strategy" + File.separator;

    private static final String OBJECT_FILE = FILE_PATH + "length_strategy";

    private static final String OBJECT_FILE_TMP = FILE_PATH +  "length_strategy.tmp";

    private static final String OBJECT_FILE_DONE = FILE_PATH +  "length_strategy.done";

    private static final SmsLengthStrategyDAO dao = new SmsLengthStrategyDAO();

    @Override
    public void sync() {
        logger.info("开始同步分流策略内容长度限制数据");

        try {
            // 临时文件目录
            File file_tmp = new File(OBJECT_FILE_TMP);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }

            // Values here are comma-separated group ids, which are resolved against the second
            // map.
            Map<String, String> spStrategy = dao.getSpStrategy();
            Map<String, StrategyGroupBO> allStrategy = dao.getAllStrategy();

            // 同步数据
            Map<String,List<StrategyGroupBO>> syncData = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : spStrategy.entrySet()) {
                // 策略ids
                String[] groupIds = entry.getValue().split(",");

                List<StrategyGroupBO> groups = new LinkedList<>();
                for (String groupId : groupIds) {
                    // Ids with no matching group are dropped. For example, "3,7" with only group 3
                    // known yields one group; "7" alone yields none, and that sp is left out of
                    // the output entirely.
                    if (allStrategy.containsKey(groupId)) {
                        groups.add(allStrategy.get(groupId));
                    }
                }

                if (groups.size() > 0) {
                    syncData.put(entry.getKey(), groups);
                }
            }

            // 输出
            String syncDataJson = JSONObject.toJSONString(syncData);

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "UTF-8"));
                writer.write(syncDataJson);
            } catch (IOException e) {
                logger.error("写入企业内容长度策略限制同步数据异常:"+e.getMessage(), e);
                // A write failure aborts before the copy; the finally block still closes the
                // writer, and an exception thrown by close goes to the outer catch.
                return;
            } finally {
                if (writer != null){
                    writer.close();
                }
            }

            // 同步数据
            File file = new File(OBJECT_FILE);
            File file_done = new File(OBJECT_FILE_DONE);
            // An empty map still serialises to "{}", which is two bytes, so in practice this only
            // skips a file the write left empty.
            if (file_tmp.length()!= 0){
                CopyFileUtil.copyFile(file_tmp, file, file_done);
            }
        } catch (Exception e) {
            logger.error("分流策略的内容长度限制文件同步异常:" + e.getMessage(), e);
        }
    }

}

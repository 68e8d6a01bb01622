/*
 * Exports the template records from HttpChannelTemplateDAO.getChannelListMms as one JSON array.
 * The array goes to a .tmp file in the mms_http_channel_template directory. sync then passes the
 * tmp, target and .done files to CopyFileUtil.copyFile. If there are no records, the target and
 * .done files are recreated empty first. Exceptions are printed, and the writer is closed again in
 * finally.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.HttpChannelTemplateDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class HttpChannelTemplateSyncMms implements SyncInterface {

    private static Logger log = Logger.getLogger(HttpChannelTemplateSyncMms.class);

    /**
     * The directory is built per instance from the sync_file_path setting, and all three files
     * below share it.
     */
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "mms_http_channel_template" + File.separator;

    private String channel_file = file_path + "http_channel_info";
    private String channel_file_tmp = file_path + "http_channel_info.tmp";
    private String channel_file_done = file_path + "http_channel_info.done";

    @Override
    public void sync() {
        BufferedWriter writer = null;
        try {
            log.info("sync channel_connect from db start");

            File file_tmp = new File(channel_file_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            // Opening the stream truncates the tmp file, so an empty tmp file reaches copyFile
            // when there are no records.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

            List<JSONObject> list = HttpChannelTemplateDAO.getChannelListMms();

            File file = new File(channel_file);
            File file_done = new File(channel_file_done);

            int total = 0;
            if (list != null && list.size() > 0) {
                log.info("http_channel_connect list size:" + list.size());
                total += list.size();

                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject param = list.get(i);
                    array.add(param);
                }

                // A single write of the whole array leaves the file as one line of JSON, not one
                // line per record.
                writer.write(array.toJSONString());
                writer.flush();
                writer.close();
            } else {
                // With no records, the target and .done files are deleted and recreated empty
                // before the copy; the results of delete and createNewFile are not checked.
                file.delete();
                file.createNewFile();
                file_done.delete();
                file_done.createNewFile();
            }
            CopyFileUtil.copyFile(file_tmp, file, file_done);
            log.info("sync http_channel_connect from db end, size:" + total);
        } catch (Exception e) {
            // Failures anywhere in the export are printed and not rethrown, so the caller cannot
            // tell a failed run from a successful one.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Exports channel template account settings from the database to a newline-delimited JSON file.
 * getAccountInfo reads every row of aim_http_channel_template_config, parses its
 * channelTemplatevar JSON and keeps eight named keys plus the row's channelId. sync writes one
 * object per line to the .tmp file and then passes the tmp, main and .done files to
 * CopyFileUtil.copyFile. When the query fails or returns no rows, nothing is written and files
 * from an earlier run are left as they are.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AimAccountInfoSync implements SyncInterface {

    private static Logger log = Logger.getLogger(AimAccountInfoSync.class);

    //（文件路径）
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "aim_account_info" + File.separator;
    //（账号信息文件）
    private String template_file = "aim_account_info";
    //（账号信息临时文件）
    private String template_tmp = "aim_account_info.tmp";
    //（账号信息done文件）
    private String template_done = "aim_account_info.done";


    public void sync() {
        try {
            log.info("sync aim_account_info from db start");
            List<JSONObject> list = getAccountInfo();
            // A null list from a query error and an empty table both skip writing, so an empty
            // table never produces an empty export.
            if (list != null && list.size() > 0) {
                String channel_file_tmp = file_path + template_tmp;
                File file_tmp = new File(channel_file_tmp);
                // Creates the whole directory chain under sync_file_path on the first run; the
                // FileOutputStream below needs the directory to exist.
                if (!file_tmp.getParentFile().exists()) {
                    file_tmp.getParentFile().mkdirs();
                }
                // Opening the stream truncates any .tmp content left from an earlier run.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
                try {
                    for (JSONObject jsonObject : list) {
                        writer.write(jsonObject.toJSONString());
                        writer.newLine();
                    }
                    writer.flush();
                } finally {
                    // Closing in finally releases the file even when a write fails; the exception
                    // then reaches the outer catch and the copy step is skipped.
                    writer.close();
                }
                String channel_file = file_path + template_file;
                String channel_file_done = file_path + template_done;
                File file = new File(channel_file);
                File file_done = new File(channel_file_done);
                // Runs only after the writer is closed, so the tmp content is complete when it is
                // copied.
                CopyFileUtil.copyFile(file_tmp, file, file_done);
                log.info("sync aim_account_info from db end, template:" + list.size());
            }

        } catch (Exception e) {
            log.error("sync aim_account_info error:" + e.getMessage(), e);
        }
    }

    private List<JSONObject> getAccountInfo(){
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // There is no WHERE clause, so every configured channel row is exported.
            String sql = "SELECT channelTemplatevar,channelId FROM `aim_http_channel_template_config`;";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            List<JSONObject> list = new ArrayList<>();
            while (rs.next()) {
                String channelTemplatevar = rs.getString(1);
                String channelId = rs.getString(2);
                // A value that is not valid JSON throws here, which aborts the whole read and
                // makes the method return null, so one bad row blocks the export.
                JSONObject jsonObject = JSONObject.parseObject(channelTemplatevar);
                JSONObject item = new JSONObject();
                // Keys absent from the stored JSON come back as null from getString.
                item.put("resourceurl", jsonObject.getString("resourceurl"));
                item.put("templateurl", jsonObject.getString("templateurl"));
                item.put("matchurl", jsonObject.getString("matchurl"));
                item.put("shorturl", jsonObject.getString("shorturl"));
                item.put("acc", jsonObject.getString("acc"));
                item.put("pwd", jsonObject.getString("pwd"));
                item.put("key", jsonObject.getString("key"));
                item.put("factory", jsonObject.getString("factory"));
                item.put("channelId", channelId);
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            log.error("get aim_account_info data error!"+e.getMessage(),e);
            // Errors are logged and turned into null, which sync treats the same as no data.
            return null;
        }finally {
            // DbUtil.closeDbConnection receives the connection and statement on both the success
            // and the failure path.
            DbUtil.closeDbConnection(conn,stmt);
        }
    }
}

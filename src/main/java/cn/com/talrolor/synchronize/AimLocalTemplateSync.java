/*
 * Exports the channel assignments of local templates with status 2 to a text file, one line per
 * template: its id, the separator %_% and a JSON object with the mobile, unicom and telecom
 * channel values. getTemplateInfo builds an id-to-JSON map from the database, and sync writes it
 * to the .tmp file before passing the tmp, main and .done files to CopyFileUtil.copyFile. A failed
 * query or a map with no entries writes nothing and leaves existing files alone.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class AimLocalTemplateSync implements SyncInterface{

    private static Logger log = Logger.getLogger(AimLocalTemplateSync.class);

    //（文件路径）
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "aim_template_local" + File.separator;
    //（模板通道信息文件）
    private String template_file = "aim_template_local";
    //（模板通道信息临时文件）
    private String template_tmp = "aim_template_local.tmp";
    //（模板通道信息done文件）
    private String template_done = "aim_template_local.done";

    public void sync(){
        try{
            log.info("sync aim_template_local from db start");
            Map<String,JSONObject> map = getTemplateInfo();
            // Null means the query failed; an empty map means no status-2 template had any channel
            // set.
            if (map != null && map.size() > 0) {
                String channel_file_tmp = file_path + template_tmp;
                File file_tmp = new File(channel_file_tmp);
                // Creates missing parent directories so that the first run can open the tmp file.
                if (!file_tmp.getParentFile().exists()) {
                    file_tmp.getParentFile().mkdirs();
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
                // HashMap iteration order is unspecified, so the line order in the file can differ
                // between runs.
                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    String template = it.next().toString();
                    JSONObject channelInfo = map.get(template);
                    // For example, template id 12 is written as 12%_% followed by the JSON text of
                    // its three channel fields, all on one line.
                    writer.write(template+"%_%"+channelInfo.toJSONString());
                    writer.newLine();
                }
                // If a write throws, control goes to the catch below and the copy step is skipped.
                writer.flush();
                writer.close();
                String channel_file = file_path + template_file;
                String channel_file_done = file_path + template_done;
                File file = new File(channel_file);
                File file_done = new File(channel_file_done);
                // Copies only after the writer is closed, so the tmp file is complete.
                CopyFileUtil.copyFile(file_tmp, file, file_done);
                log.info("sync aim_template_local from db end, template:" + map.size());
            }

        }catch (Exception e){
            log.error("sync aim_template_local error:" + e.getMessage(), e);
        }
    }

    private Map<String,JSONObject> getTemplateInfo(){
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Only rows with status 2 are read; templates in other statuses never reach the file.
            String sql = "select id, mobile_channel, unicom_channel, telecom_channel from aim_template_local where status = 2";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            Map<String,JSONObject> map = new HashMap<>();
            while (rs.next()) {
                String localId = rs.getString(1);
                String mobileChannel = rs.getString(2);
                String unicomChannel = rs.getString(3);
                String telecomChannel = rs.getString(4);
                // A template is kept when at least one channel is set; the empty channels are
                // stored as they came from the row.
                if(StringUtil.isNullOrEmpty(mobileChannel) && StringUtil.isNullOrEmpty(unicomChannel) && StringUtil.isNullOrEmpty(telecomChannel)){
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("mobileChannel",mobileChannel);
                item.put("unicomChannel",unicomChannel);
                item.put("telecomChannel",telecomChannel);
                // A repeated id overwrites the earlier entry, so the last row read wins.
                map.put(localId,item);
            }
            return map;
        } catch (Exception e){
            log.error("get aim_template_local data error!" + e.getMessage(), e);
            // Errors are logged and returned as null, which sync treats the same as no data.
            return null;
        }finally {
            // DbUtil.closeDbConnection receives the connection and statement on both the success
            // and the failure path.
            DbUtil.closeDbConnection(conn, stmt);
        }
    }
}

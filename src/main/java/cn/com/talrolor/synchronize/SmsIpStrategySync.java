/*
 * Exports the sms_ip_strategy table to a flat file. Rows are grouped by sp_id in newest-first
 * order. Each sp is written as one line, the sp id, the "#;#" separator, then a JSON array of its
 * rows, into a temporary file. CopyFileUtil.copyFile then receives the temporary, target and done
 * files. If the query fails, getSmsIpStrategyInfo returns null and nothing is written.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SmsIpStrategySync implements SyncInterface{

    private static Logger log = Logger.getLogger(SmsIpStrategySync.class);
    /**
     * Built from the sync_file_path setting each time an instance is created, giving a dedicated
     * sms_ip_strategy subdirectory.
     */
    private String file_path =  SystemMessage.getString("sync_file_path") + File.separator + "sms_ip_strategy" + File.separator;
    private String template_file = "sms_ip_strategy";
    private String template_tmp = "sms_ip_strategy.tmp";
    private String template_done = "sms_ip_strategy.done";
    @Override
    public void sync() {
        try{
            log.info("sync sms_ip_strategy from db start");
            JSONObject data = getSmsIpStrategyInfo();
            if(data != null){
                //创建临时文件
                String channel_file_tmp = file_path + template_tmp;
                File file_tmp = new File(channel_file_tmp);
                // Creates the directory on first run so the FileOutputStream below does not fail.
                if (!file_tmp.getParentFile().exists()) {
                    file_tmp.getParentFile().mkdirs();
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
                try {
                // An empty table still yields a non-null, empty object, so an empty file is
                // written and copied.
                Iterator it = data.keySet().iterator();
                while(it.hasNext()){
                    String spId = it.next().toString();
                    JSONArray item = data.getJSONArray(spId);
                    writer.write(spId + "#;#" + item.toJSONString());
                    writer.newLine();
                }
                writer.flush();
                } finally {
                    // Closed in finally; if a write throws, the exception reaches the outer catch
                    // and the copy step is skipped.
                    writer.close();
                }

                String channel_file = file_path + template_file;
                String channel_file_done = file_path + template_done;
                File file = new File(channel_file);
                File file_done = new File(channel_file_done);
                CopyFileUtil.copyFile(file_tmp, file, file_done);
                // data.size() counts distinct sp ids, not rows.
                log.info("sync sms_ip_strategy from db end, template:" + data.size());
            }
        }catch(Exception e){
            log.error("sync sms_ip_strategy error:" + e.getMessage(), e);
        }
    }

    private JSONObject getSmsIpStrategyInfo () {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            JSONObject resultJson = new JSONObject();
            conn = DbUtil.getConnection();
            // Ordering by create_time desc makes each sp's array list its newest strategy first,
            // because rows are appended in result order.
            String sql = "select sp_id,template,channel_id,sign,factory from sms_ip_strategy order by create_time desc";
            // A null connection fails here with an exception that the catch logs; the method then
            // returns null.
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String spId = rs.getString(1);
                // The first row for an sp creates its array, and later rows for the same sp append
                // to it.
                JSONArray itemArray = resultJson.getJSONArray(spId);
                if(itemArray == null){
                    itemArray = new JSONArray();
                    resultJson.put(spId, itemArray);
                }
                JSONObject item = new JSONObject();
                String template = rs.getString(2);
                String channelId = rs.getString(3);
                String sign = rs.getString(4);
                String factory = rs.getString(5);
                item.put("spId", spId);
                item.put("channelId", channelId);
                item.put("template", template);
                item.put("sign", sign);
                item.put("factory", factory);
                itemArray.add(item);
            }
            log.info("sql:" + sql + ",success!");
            return resultJson;
        } catch (Exception e) {
            log.error("getSmsIpStrategyInfo error!" + e.getMessage(), e);
        }finally{
            DbUtil.closeDbConnection(conn, stmt);
        }
        return null;
    }

}

/*
 * Exports HTTP channel connection parameters from ChannelInfoDAO to a semicolon-delimited text
 * file, one record per channel as id;access_key;http_response. The .tmp file is opened before the
 * query, so a successful run with no rows still produces an empty file and still passes tmp, main
 * and .done to CopyFileUtil.copyFile. Any exception prints a stack trace, closes the writer and
 * skips the copy.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AimHttpChannelSync implements SyncInterface {

    private static Logger log = Logger.getLogger(AimHttpChannelSync.class);

    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "http_channel" + File.separator;
    private String channel_file = file_path + "aim_channel_parameter";
    private String channel_file_tmp = file_path +"aim_channel_parameter.tmp";
    private String channel_file_done = file_path +"aim_channel_parameter.done";

    public void sync() {
        BufferedWriter writer = null;
        try{
            log.info("sync aim_channel_connect from db start");
            File file_tmp = new File(channel_file_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            // Opening the stream truncates any earlier .tmp content.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            List<Map<String,String>> list = ChannelInfoDAO.getAimHttpChannelList();
            int total = 0;
            if (list != null && list.size() > 0) {
                log.info("aim_channel_connect list size:" + list.size());
                total += list.size();
                for (int i=0;i<list.size();i++){
                    Map<String,String> param = list.get(i);
                    StringBuilder sb = new StringBuilder();
                    String http_response = param.get("http_response");
                    // A null response becomes an empty third field instead of the text "null"; a
                    // null id or access_key is still written as "null" by StringBuilder.append.
                    if (http_response == null){
                        http_response = "";
                    }else {
                        // Line breaks become form feeds so each record stays on one line;
                        // replacing CRLF first turns it into a single form feed, so "a\r\nb\nc"
                        // becomes "a\fb\fc". A lone carriage return is left as is.
                        http_response = http_response.replaceAll("\r\n", "\f").replaceAll("\n", "\f");
                    }
                    sb.append(param.get("id")).append(";").append(param.get("access_key")).append(";").append(http_response);
                    sb.append("\n");
                    writer.write(sb.toString());
                    // Flushing after each record pushes it to the file at once, at the cost of one
                    // write per channel.
                    writer.flush();
                }
            }
            // Closed before copying so that the copy sees all buffered output.
            writer.close();
            File file = new File(channel_file);
            File file_done = new File(channel_file_done);
            CopyFileUtil.copyFile(file_tmp,file,file_done);
            log.info("sync aim_channel_connect from db end, size:" + total);
        }catch (Exception e){
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

/*
 * Writes each channel's template text from the database into its own folder,
 * <sync_file_path>/channel_template/<channel id>/. For every map entry it writes template.tmp in
 * UTF-8, closes it, then passes the tmp, template and template.done files to CopyFileUtil. An
 * exception on any entry is caught once, outside the loop, so the remaining channels in the map
 * are not written in that run.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelTemplateDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChannelTemplateSync implements SyncInterface {

    private static Logger log = Logger.getLogger(ChannelTemplateSync.class);

    /**
     * Map keys become folder names below this directory, so each key must be a usable path
     * segment.
     */
    private String file_path = SystemMessage.getString("sync_file_path")+ File.separator +"channel_template"+ File.separator; //  文件夹  /channel_template/
    private String channel_template = "template";
    private String channel_template_tmp = "template.tmp";
    private String channel_template_done = "template.done";

    @Override
    public void sync() {
        try {
            log.info("sync channel_template from db start");
            LinkedHashMap<String,String> map = ChannelTemplateDAO.getChannelTempalteAll();

            // An empty map writes nothing and leaves existing channel folders as they are.
            if(map.size()>0){
                Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();

                while(it.hasNext()){
                    //将数据库取出的数据同步到本地文件

                    BufferedWriter writer = null;
                    Map.Entry<String ,String> entry = it.next();

                    String channel_file_tmp = file_path+entry.getKey()+"/"+channel_template_tmp;
                    File file_tmp = new File(channel_file_tmp);
                    if (!file_tmp.getParentFile().exists()){
                        file_tmp.getParentFile().mkdirs();
                    }

                    // The tmp file is truncated each time. A blank template leaves it empty, and
                    // that empty file is still copied.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
                    try {

                    if(!StringUtils.isBlank(entry.getValue())) {
                        writer.write(entry.getValue());
                        writer.flush();
                    }
                    } finally {
                        // Closing before the copy ensures the written text is on disk when
                        // CopyFileUtil reads the tmp file.
                        writer.close();
                    }

                    String channel_file = file_path+entry.getKey()+"/"+channel_template;
                    String channel_file_done = file_path+entry.getKey()+"/"+channel_template_done;
                    File file = new File(channel_file);
                    File file_done = new File(channel_file_done);
                    CopyFileUtil.copyFile(file_tmp,file,file_done);


                    log.info("sync channel_template from db end, channelid:"+entry.getKey());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());
        }
    }
}

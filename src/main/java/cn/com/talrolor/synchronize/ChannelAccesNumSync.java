/*
 * Writes the access numbers of three channel types to a temporary file, then copies it to the
 * final and ".done" paths through CopyFileUtil. Each type that returns results produces one line,
 * and total counts the numbers written for the closing log line. Exceptions are printed and
 * logged, not rethrown.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelInfoDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 渠道接入号同步，将各渠道接入号同步到文件中
 *
 */

public class ChannelAccesNumSync implements SyncInterface {
    private static Logger log = Logger.getLogger(ChannelAccesNumSync.class);
    private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"channel_access_num"+File.separator;
    private String sp_file = file_path + "access_num";
    private String sp_file_tmp = file_path + "access_num.tmp";
    private String sp_file_done = file_path + "access_num.done";

    @Override
    public void sync(){
        try {
            log.info("sync spInfo from db to file start");
            File file_tmp = new File(sp_file_tmp);
            if(!file_tmp.getParentFile().exists()){
                file_tmp.getParentFile().mkdirs();
            }
            int total = 0;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

            // Types are queried as the strings "1", "2" and "3". A type with no results writes no
            // line, so a line's position does not always match its type.
            for(int n=1;n<4;n++){
                List<String> unicom_list = ChannelInfoDAO.getChannelAccessNum(""+n);
                if (unicom_list != null && unicom_list.size() > 0) {
                    log.info(n+",list size:"+unicom_list.size());
                    total += unicom_list.size();
                    StringBuilder sb= new StringBuilder();

                    for (int i = 0; i < unicom_list.size(); i++) {
                        String accessNum = unicom_list.get(i);
                        // Each value is followed by a comma, so ["A","B"] becomes "A,B," and then
                        // a newline.
                        sb.append(accessNum).append(",");
                    }
                    sb.append("\n");
                    writer.write(sb.toString());
                    writer.flush();
                }
            }
            writer.close();
            File file = new File(sp_file);
            File file_done = new File(sp_file_done);
            // The copy runs even when nothing was written.
            CopyFileUtil.copyFile(file_tmp,file,file_done);
            log.info("sync spInfo from db to file end,sp size:" + total);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("error:"+e);
        }
    }

    /**
     * Accepts only plain files whose name contains ".tmp" anywhere in it.
     */
    class WorkFileFilter implements FileFilter {
        @Override
        public boolean accept(File path) {
            if(path.isDirectory()){
                return false;
            }
            String filename = path.getName();
            if(filename !=null && filename.contains(".tmp")){
                return true;
            }else{
                return false;
            }
        }

    }
}

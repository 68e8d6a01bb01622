/*
 * Writes the channel info lines returned by ChannelInfoDAO to a temporary file, one per line. It
 * then hands the temporary, final and ".done" paths to CopyFileUtil. The writer is closed in a
 * finally block, so it is closed on the early return for a null result as well. Exceptions are
 * printed and logged, not rethrown.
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
 * 渠道信息同步，将渠道信息同步到文件中
 *
 */
public class ChannelAccesInfoSync implements SyncInterface {
    private static Logger log = Logger.getLogger(ChannelAccesInfoSync.class);
    /**
     * These paths are fixed when the object is built, from the configured sync_file_path.
     */
    private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"channel_access_info"+File.separator;
    private String sp_file = file_path + "channel";
    private String sp_file_tmp = file_path + "channel.tmp";
    private String sp_file_done = file_path + "channel.done";

    @Override
    public void sync(){
        try {
            log.info("sync info from db to file start");
            File file_tmp = new File(sp_file_tmp);
            if(!file_tmp.getParentFile().exists()){
                file_tmp.getParentFile().mkdirs();
            }
            int total = 0;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            try {
            // The loop body runs exactly once, with n equal to 1.
            for(int n=1;n<2;n++){
                List<String> unicom_list = ChannelInfoDAO.getChannelInfoByIdFromDB();
                // null is a failed query: nothing is copied, so the live file stays.
                if (unicom_list == null) {
                    return;
                }
                if (unicom_list != null && unicom_list.size() > 0) {
                    log.info(n+",list size:"+unicom_list.size());
                    for (int i = 0; i < unicom_list.size(); i++) {
                        String accessNum = unicom_list.get(i);
                        writer.write(accessNum);
                        // newLine writes the platform line separator, so line endings depend on
                        // the host.
                        writer.newLine();
                        writer.flush();
                    }
                }
            }
            } finally {
                writer.close();
            }
            File file = new File(sp_file);
            File file_done = new File(sp_file_done);
            // Unlike the blacklist job, this copy happens even when the query found no rows.
            CopyFileUtil.copyFile(file_tmp,file,file_done);
            log.info("sync spInfo from db to file end,sp size:" + total);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("error:"+e);
        }
    }

    /**
     * Accepts only plain files whose name contains ".tmp" anywhere, not only as a suffix.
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

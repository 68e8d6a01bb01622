/*
 * Exports the MMS phone-channel rows from PhoneChannelDAO to a file. Each row is written as one
 * JSON line into a .tmp file under the configured sync directory, the writer is closed, and the
 * tmp, target and .done paths are then handed to CopyFileUtil.copyFile. Any failure is logged, and
 * the copy is not reached.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.PhoneChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class MmsPhoneChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(MmsPhoneChannelSync.class);
	/**
	 * The paths are built once for each instance from the sync_file_path setting, so a changed
	 * setting only takes effect for new instances.
	 */
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_mms_phone_channel"
            + File.separator;
	private String s_file = file_path + "mms_phone_channel";
    private String s_file_tmp = file_path + "mms_phone_channel.tmp";
    private String s_file_done = file_path + "mms_phone_channel.done";

    @Override
    public void sync() {
        BufferedWriter writer = null;
        try {
            log.info("sync mms_phone_channel from db to file start");
            File file_tmp = new File(s_file_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            List<JSONObject> list = PhoneChannelDAO.getMmsPhoneChannel();
            // A null list leaves the tmp file empty, and that empty file is still passed on to the
            // copy.
            if (list != null) {
            	log.info("phone_channel list size:"+list.size());
                for (int j = 0; j < list.size(); j++) {
                	JSONObject sp_template = list.get(j);
                    writer.write(sp_template.toString());
                    writer.write("\n");
                }
            }
            // Closing here flushes the buffer, so the tmp file is complete before the copy. The
            // close in finally then has no effect; it only matters when an exception skips this
            // line.
            writer.close();
            File file = new File(s_file);
            File file_done = new File(s_file_done);
            CopyFileUtil.copyFile(file_tmp, file, file_done);
            log.info("sync mms_phone_channel from db to file end");
        } catch (Exception e) {
            log.error("sync mms_phone_channel from db to file error", e);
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

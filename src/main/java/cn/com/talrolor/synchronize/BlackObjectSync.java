/*
 * Exports the blacklist entries for one grade type to a text file, one entry per line, fetching
 * them from BlackObjectDAO in pages. Lines are written to a temporary file first. Only a non-empty
 * temporary file is handed to CopyFileUtil with the final and ".done" paths. Errors are printed
 * and swallowed, so callers get no signal that the export failed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.BlackPhoneList;
import cn.com.talrolor.dao.BlackObjectDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class BlackObjectSync {
    private static Logger log = Logger.getLogger(BlackObjectSync.class);
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "black" + File.separator;

    /**
     * Number of entries requested per DAO call; it defaults to 10000 when not configured.
     */
    private static int getBlackSize = SystemMessage.getInteger("getBlackSize", 10000);

    public void sync(String grade_type) {
        BufferedWriter writer = null;
        try {
            log.info("sync black mdn  start");
            // The grade type is appended to the instance field as a subdirectory under the
            // blacklist folder.
            file_path = file_path + grade_type + File.separator;
            String blackObject_file = file_path + "black_object";
            String blackObject_file_tmp = file_path + "black_object.tmp";
            String blackObject_file_done = file_path + "black_object.done";
            File file_tmp = new File(blackObject_file_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            BlackPhoneList blist = BlackObjectDAO.getIncludeGadeBlackObject(grade_type, 0L, getBlackSize);
            List<String> list = blist.getBlist();
            log.info("black object list size:" + list.size());
            int blackSize = list.size();
            while (blackSize > 0) {
                for (int j = 0; j < list.size(); j++) {
                    String s = list.get(j);
                    writer.write(s);
                    writer.write("\n");
                    writer.flush();
                }
                // The returned id is the cursor for the next page. A non-positive id ends the
                // loop, and so does an empty page.
                long id = blist.getId();
                if (id > 0) {
                    blist = BlackObjectDAO.getIncludeGadeBlackObject(grade_type, id, getBlackSize);
                    list = blist.getBlist();
                    blackSize = list.size();
                } else {
                    blackSize = 0;
                }
            }
            writer.close();
            File file = new File(blackObject_file);
            File file_done = new File(blackObject_file_done);
            // An empty result never replaces the existing file.
            if (file_tmp != null && file_tmp.length() != 0) {
                CopyFileUtil.copyFile(file_tmp, file, file_done);
            }
            System.gc();
            log.info("sync black mdn end");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the exception path; closing a writer that is already
            // closed has no effect.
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

/*
 * Writes every status-code mapping string from ReportCodeMapDAO as one UTF-8 line, ending in \n,
 * into report.tmp in DAO order. It then hands the tmp, report and report.done paths to
 * CopyFileUtil.copyFile. The report file itself is not written while the lines are being written
 * out.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ReportCodeMapDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 上游通道返回状态码 与系统 状态码字典map 定时任务同步
 */
public class ReportCodeMapSync implements SyncInterface {
    private static Logger log = Logger.getLogger(ReportCodeMapSync.class);
    /**
     * These paths are fixed at construction from sync_file_path.
     */
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "report_return_code" + File.separator;
    private String filename = file_path + "report";
    private String filename_tmp = file_path + "report.tmp";
    private String filename_done = file_path + "report.done";

    @Override
    public void sync() {
        BufferedWriter writer = null;
        try {
            log.info("sync report_return_code  start");
            File file_tmp = new File(filename_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            // FileOutputStream truncates report.tmp, so each run starts the temp file fresh.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));
            List<String> list = ReportCodeMapDAO.getAllReportCodeMap();
            log.info("report_return_code list size:" + list.size());
            for (int j = 0; j < list.size(); j++) {
                String reportCodeMap = list.get(j);
                writer.write(reportCodeMap);
                writer.write("\n");
            }
            // Closing before the copy puts every buffered line on disk first; the second close in
            // finally then has no effect.
            writer.close();
            File file = new File(filename);
            File file_done = new File(filename_done);
            CopyFileUtil.copyFile(file_tmp, file, file_done);
            System.gc();
            log.info("sync report_return_code end");
        } catch (Exception e) {
            // If the DAO or a write fails, copyFile is never called, and the report file is left
            // as it was.
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}

/*
 * Exports country price strings from `CountryPriceDAO` to a UTF-8 file under
 * `sync_file_path`/CountryPrice with one value per line. The output goes first to price.tmp. The
 * temp file, the price file and the price.done file are then handed to `CopyFileUtil`. Unlike the
 * country export, the copy step runs even when the DAO returns nothing.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.CountryPriceDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class CountrypriceSync implements SyncInterface {
    private static Logger log = Logger.getLogger(CountrypriceSync.class);
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "CountryPrice" + File.separator;
    private String price_file = (file_path + "price");
    private String price_file_tmp = (file_path + "price.tmp");
    private String price_file_done = (file_path + "price.done");

    @Override
    public void sync() {
        BufferedWriter writer = null;
        try {
            log.info("sync country_price sp from db start");
            File file_tmp = new File(price_file_tmp);
            if (!file_tmp.getParentFile().exists()) {
                file_tmp.getParentFile().mkdirs();
            }
            // The writer is opened before the query, so the temp file is truncated even when no
            // rows come back.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp), "utf-8"));

            List<String> list = CountryPriceDAO.getCountryPrice();
            int total = 0;
            if (list != null && list.size() > 0) {
                log.info("country_price sp list size:" + list.size());
                total += list.size();
                for (int i=0;i<list.size();i++) {
                    StringBuilder sb = new StringBuilder();
                    String value = list.get(i);
                    if (value!=null) {
                        // Line breaks are removed and tabs become spaces so that each value stays
                        // on one line; "a\tb\r\nc" becomes "a bc".
                        value = value.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
                    }
                    // A null value becomes an empty line, so the line count still equals the list
                    // size.
                    sb.append((null==value?"":value)).append("\n");
                    writer.write(sb.toString());
                    writer.flush();
                }
                writer.close();
            }
            // This step is reached when the list is null or empty as well, and in that case an
            // empty temp file is passed on.
            File file = new File(price_file);
            File file_done = new File(price_file_done);
            CopyFileUtil.copyFile(file_tmp, file, file_done);
            log.info("sync country_price sp from db end, size:" + total);
        } catch (Exception e) {
            // Errors go to standard error rather than to the class logger.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

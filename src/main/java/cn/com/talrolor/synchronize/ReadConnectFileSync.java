/*
 * Loads CMPP connection records from every file in the cmpp folder under sync_file_path into
 * Redis. sync creates the folder if it is absent and calls process for each entry, using the file
 * name as the Redis hash key. process deletes that hash and reads comma-separated lines of spid,
 * name, ip, port and timestamp, grouping them by spid into JSON arrays. It stores each array as a
 * hash field and then sets the file name to "1" in the cmpp_conn hash. An error in one file is
 * printed, and the next file is still processed.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReadConnectFileSync implements SyncInterface {
    private static Logger log = Logger.getLogger(ReadConnectFileSync.class);
    /**
     * These paths are built once when the object is constructed, so a changed sync_file_path takes
     * effect only in a new instance.
     */
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "cmpp" + File.separator;
    private String connect = file_path + "connect";
    private String connect1 = file_path + "connect1";
    /**
     * simdate2 parses the compact file timestamp and simdate writes the display form, e.g.
     * 20240105083000 becomes 2024-01-05 08:30:00; SimpleDateFormat keeps internal state, so one
     * instance must not run sync concurrently.
     */
    private SimpleDateFormat simdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat simdate2 = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 格式：
     * spid,spname,ip,port,time
     */

    @Override
    public void sync() {
        LineNumberReader read = null;
        //read connect file
        try {
            File dir = new File(file_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // An empty folder ends the run with a log message; otherwise every entry is handed to
            // process in the order listFiles returns it.
            File[] files = dir.listFiles();
            if (files.length == 0) {
                log.info("no connect_file");
                return;
            }

            for (File file : files) {
                File connect_file = file;
                // The file name is also the Redis hash key, so every run over the same file
                // replaces the same hash.
                process(connect_file, file.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (read != null)
                    read.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void process(File connect_file, String key) {
        LineNumberReader read = null;
        try {
            if (connect_file.exists()) {
                //清空redis中的旧数据
                if (JedisUtil.exists(key)) {
                    JedisUtil.del(key);
                }
                log.info("read connect_file:" + connect_file.getPath());
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(connect_file), "utf-8"));
                String line = null;
                Map<String, JSONArray> map = new HashMap<>();
                String time = null;
                Date date = null;
                while ((line = read.readLine()) != null) {
                    // Lines with fewer than five fields are ignored, and fields after the fifth
                    // are dropped.
                    String[] content = line.split(",");

                    if (content != null && content.length >= 5) {
                        // The first line for an spid creates its array and later lines with that
                        // spid are appended, so each spid keeps all its connections in file order.
                        if (!map.containsKey(content[0])) {
                            JSONArray jsonArrary = new JSONArray();
                            JSONObject json = new JSONObject();
                            json.put("spid", content[0]);
                            json.put("name", content[1]);
                            json.put("ip", content[2]);
                            json.put("port", content[3]);
                            // Only the first 14 characters of the timestamp are used; a shorter or
                            // unparseable value throws and ends this file before any field is
                            // written, after the old hash was already deleted.
                            time = content[4].substring(0, 14);
                            date = simdate2.parse(time);
                            time = simdate.format(date);
                            json.put("time", time);
                            jsonArrary.add(json);
                            map.put(content[0], jsonArrary);
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("spid", content[0]);
                            json.put("name", content[1]);
                            json.put("ip", content[2]);
                            json.put("port", content[3]);
                            time = content[4].substring(0, 14);
                            date = simdate2.parse(time);
                            time = simdate.format(date);
                            json.put("time", time);
                            json.put("time", time);
                            map.get(content[0]).add(json);
                        }
                    }
                }

                //load map to redis
                for (String con : map.keySet()) {
                    // Each field value is the JSON array text for one spid, such as
                    // [{"spid":...,"time":"2024-01-05 08:30:00"}].
                    JedisUtil.hset(key, con, map.get(con).toJSONString());
                }

                // cmpp_conn lists the file-named hashes that have been loaded, and this flag is
                // set only after every spid of the file is written.
                JedisUtil.hset("cmpp_conn", key, "1");

                log.info("connect map:" + map.size());
            } else {
                log.info("connect_file no exists");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (read != null)
                    read.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}

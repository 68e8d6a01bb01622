/*
 * Checks three jobs that move data between Redis, files and tables. submit_timeout scans the
 * timeout hashes in db 5, writes each expired request to the fail and no-report folders, deletes
 * it and counts it per channel in db 0. connect loads the cmpp sync files into hashes of db 0.
 * null_check_summary turns yesterday's counter hashes into summary rows and then deletes them.
 * Each test first clears its keys, folders or tables through the matching set-up helper, runs the
 * job through main and reads back with redis, files and lines.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** submit_timeout, connect and null_check_summary: jobs that read or write Redis. */
public class RedisTasksTest extends JobTest {

    /**
     * Output folder settings of submit_timeout: the first two receive the api request and the last
     * two the inter request. All four are emptied in set-up.
     */
    private static final String[] FAIL_PATHS = {"submit_fail_path", "submit_norpt_path", "insert_submit_fail_path",
            "inter_submit_norpt_path"};

    @Test
    public void submitTimeoutWritesTheExpiredRequestsOut() throws Exception {
        // Timestamp one minute past the configured timeout, so the k-old and k-inter entries count
        // as expired while k-new, stamped now, does not.
        long old = System.currentTimeMillis() - SystemMessage.getInteger("submit_timeout", 0) - 60000;
        submitTimeoutSetUp();
        try (Jedis r5 = redis(5)) {
            r5.hset("submit_timeout_301", "k-old", String.valueOf(old));
            r5.hset("submit_timeout_301", "k-new", String.valueOf(System.currentTimeMillis()));
            // The hash without a channel suffix holds the entry whose request has source inter and
            // channel 302.
            r5.hset("submit_timeout", "k-inter", String.valueOf(old));
            request(r5, "k-old", "301", "to-1", "api");
            request(r5, "k-new", "301", "to-2", "api");
            request(r5, "k-inter", "302", "to-3", "inter");
        }

        main("submit_timeout");

        String fail = files("submit_fail_path");
        // Each line is tab-separated KEY=value pairs starting with TASKID. Only its start and end
        // are checked, so the fields in between are not pinned.
        assertTrue(fail, fail.startsWith("TASKID=to-1\tMESSAGEID=1\tSEQUENCENO=\tSIZES=1\tMDN=13800000001\tNUM=0\tRESULT=0\t"
                + "CMPPCALL=\tAPITYPE=\tDESC=" + SystemMessage.getString("succ") + "\tCALLMDN=\tSPID=1001\t"));
        assertTrue(fail, fail.endsWith("\tCHANNELID=301\tSOURCE=api\tCONTENT=【签名】您好\n"));
        // Both api folders receive the same text.
        assertEquals(fail, files("submit_norpt_path"));
        assertTrue(files("insert_submit_fail_path").contains("TASKID=to-3\t"));
        assertTrue(files("inter_submit_norpt_path").contains("TASKID=to-3\t"));
        try (Jedis r5 = redis(5); Jedis r0 = redis(0)) {
            // Only expired fields are removed. k-new stays in its hash and keeps its request,
            // while the emptied submit_timeout hash and the k-old request are deleted.
            assertEquals(Collections.singleton("k-new"), r5.hkeys("submit_timeout_301"));
            assertFalse(r5.exists("submit_timeout"));
            assertFalse(r5.exists("k-old"));
            assertTrue(r5.exists("k-new"));
            // Each expired request adds one to the counter of its own channel, and 302 is the
            // channel of the request found through submit_timeout.
            assertEquals("1", r0.get(counter("301")));
            assertEquals("1", r0.get(counter("302")));
        }
    }

    @Test
    public void submitTimeoutDropsAnExpiredEntryWhoseRequestIsGone() throws Exception {
        submitTimeoutSetUp();
        try (Jedis r5 = redis(5)) {
            // A stamp of 1 ms is long expired, but no request is stored under k-gone.
            r5.hset("submit_timeout_301", "k-gone", "1");
        }

        main("submit_timeout");

        try (Jedis r5 = redis(5); Jedis r0 = redis(0)) {
            // The field is still removed, yet nothing is counted and the fail folder stays empty;
            // files returns an empty string for a missing or empty folder.
            assertFalse(r5.exists("submit_timeout_301"));
            assertNull(r0.get(counter("301")));
        }
        assertEquals("", files("submit_fail_path"));
    }

    @Test
    public void connectLoadsEachFileIntoItsHash() throws Exception {
        File dir = connectSetUp();
        // Lines are spid,name,ip,port,time. The first time has milliseconds appended and the
        // second has none, and both forms must parse.
        FileUtils.writeStringToFile(new File(dir, "connect"), "1001,sp-a,10.0.0.1,7890,20240102030405123\n"
                + "1001,sp-a,10.0.0.2,7891,20240102030406\n1002,sp-b,10.0.0.3,7892,20240103000000\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "connect1"), "1003,sp-c,10.0.0.4,7893,20240104000000\n",
                StandardCharsets.UTF_8);
        try (Jedis r0 = redis(0)) {
            // This stale field must vanish, which shows the hash is rebuilt from the file rather
            // than merged with it.
            r0.hset("connect", "999", "stale");
        }

        main("connect");

        try (Jedis r0 = redis(0)) {
            // There is one field per spid, each a JSON array of that spid's lines in file order.
            assertEquals(new java.util.HashSet<>(Arrays.asList("1001", "1002")), r0.hkeys("connect"));
            JSONArray a = JSON.parseArray(r0.hget("connect", "1001"));
            assertEquals(2, a.size());
            assertEquals("10.0.0.2", a.getJSONObject(1).getString("ip"));
            assertEquals("7890", a.getJSONObject(0).getString("port"));
            assertEquals("sp-a", a.getJSONObject(0).getString("name"));
            // 20240102030405123 becomes 2024-01-02 03:04:05, with the milliseconds dropped.
            assertEquals("2024-01-02 03:04:05", a.getJSONObject(0).getString("time"));
            assertEquals("10.0.0.4", JSON.parseArray(r0.hget("connect1", "1003")).getJSONObject(0).getString("ip"));
            // cmpp_conn gets a field set to 1 for each file that loaded.
            assertEquals("1", r0.hget("cmpp_conn", "connect"));
            assertEquals("1", r0.hget("cmpp_conn", "connect1"));
        }
    }

    @Test
    public void connectSkipsAFileWithABadLineAndLoadsTheOthers() throws Exception {
        File dir = connectSetUp();
        // The time 2024 is too short to parse, which fails the whole file.
        FileUtils.writeStringToFile(new File(dir, "connect"), "1001,sp-a,10.0.0.1,7890,2024\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "connect1"), "1003,sp-c,10.0.0.4,7893,20240104000000\n",
                StandardCharsets.UTF_8);
        try (Jedis r0 = redis(0)) {
            r0.hset("connect", "999", "stale");
        }

        main("connect");

        try (Jedis r0 = redis(0)) {
            // The failed file's hash is deleted rather than kept stale, and it gets no cmpp_conn
            // mark, while connect1 still loads.
            assertFalse(r0.exists("connect"));
            assertNull(r0.hget("cmpp_conn", "connect"));
            assertEquals("1", r0.hget("cmpp_conn", "connect1"));
        }
    }

    @Test
    public void nullCheckSummaryStoresYesterdaysCounts() throws Exception {
        String d = nullCheckSetUp();
        try (Jedis r0 = redis(0)) {
            // Each hash family maps to a summary_type and a column. Fields are sp ids for the sp
            // table and sp_supplier pairs for the supplier table.
            r0.hset("kong_succ_" + d, "1001", "5");
            r0.hset("kong_fail_" + d, "1001", "2");
            r0.hset("kong_hit_" + d, "1002", "3");
            r0.hset("kong_unhit_" + d, "1001", "4");
            r0.hset("transfer_succ_" + d, "1001", "6");
            r0.hset("black_hit_" + d, "1003", "7");
            r0.hset("shihao_fail_" + d, "1004", "8");
            r0.hset("kong_supp_hit_" + d, "1001_supA", "9");
            r0.hset("kong_cache_" + d, "1001_supA", "1");
            r0.hset("transfer_remote_fail_" + d, "1002_supB_x", "2");
        }

        main("null_check_summary");

        // Columns are spId, summary_type, success, fail, hitNum and unHitNum. The kong counts succ
        // 5, fail 2 and unhit 4 merge into one type-0 row for 1001; transfer_succ gives type 1,
        // black_hit type 2 and shihao_fail type 3.
        assertEquals(Arrays.asList("1001|0|5|2|0|4", "1001|1|6|0|0|0", "1002|0|0|0|3|0", "1003|2|0|0|7|0", "1004|3|0|8|0|0"),
                lines("select concat_ws('|', spId, summary_type, success, fail, hitNum, unHitNum) from "
                        + "sp_null_mobile_check_summary where monitorTime = ? order by spId, summary_type", d));
        // The field is split at its first underscore, so 1002_supB_x gives supplier supB_x.
        // kong_supp_hit fills hitNum, kong_cache fills cacheNum, and transfer_remote_fail is type
        // 1.
        assertEquals(Arrays.asList("1001|supA|0|0|0|9|0|1", "1002|supB_x|1|0|2|0|0|0"),
                lines("select concat_ws('|', spId, supplier, summary_type, success, fail, hitNum, unHitNum, cacheNum) "
                        + "from sms_null_mobile_check_summary where monitorTime = ? order by spId", d));
        try (Jedis r0 = redis(0)) {
            // All of yesterday's hashes are deleted once they are stored.
            assertTrue(r0.keys("*_" + d).isEmpty());
        }
    }

    @Test
    public void nullCheckSummaryTakesABlankCountAsZeroAndDropsASupplierFieldWithoutSp() throws Exception {
        String d = nullCheckSetUp();
        try (Jedis r0 = redis(0)) {
            // An empty count is stored as 0 in success.
            r0.hset("kong_succ_" + d, "1001", "");
            r0.hset("kong_fail_" + d, "1001", "2");
            // A field with no underscore has no sp part and is dropped, so only 1001_supA reaches
            // unHitNum.
            r0.hset("kong_supp_miss_" + d, "supA", "3");
            r0.hset("kong_supp_miss_" + d, "1001_supA", "4");
        }

        main("null_check_summary");

        assertEquals(Arrays.asList("1001|0|2"), lines("select concat_ws('|', spId, success, fail) from "
                + "sp_null_mobile_check_summary where monitorTime = ?", d));
        assertEquals(Arrays.asList("1001|supA|4"), lines("select concat_ws('|', spId, supplier, unHitNum) from "
                + "sms_null_mobile_check_summary where monitorTime = ?", d));
    }

    private static void submitTimeoutSetUp() throws Exception {
        clear("sms_send_channel_info", "sms_carrier_channel_info");
        // Only channel 301 gets channel rows; 302 appears only in the inter request.
        sql("insert into sms_send_channel_info(ID, STATUS) values (301, 1);\n"
                + "insert into sms_carrier_channel_info(id, port) values (301, 7890)");
        try (Jedis r5 = redis(5); Jedis r0 = redis(0)) {
            // Keys left by another test would change the counts and the files.
            r5.del("submit_timeout_301", "submit_timeout", "k-old", "k-new", "k-inter", "k-gone");
            r0.del(counter("301"), counter("302"));
        }
        // Deleting the folders lets files read only what this run wrote.
        for (String path : FAIL_PATHS) {
            FileUtils.deleteDirectory(new File(SystemMessage.getString(path)));
        }
    }

    private static String counter(String channel) {
        // Counter key for the current date in db 0, in the form
        // stat_<yyyyMMdd>_timeout_count_<channel>.
        return "stat_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_timeout_count_" + channel;
    }

    /** Stores a request as the gateways do: a serialized SendRequest under its key in db 5. */
    private static void request(Jedis r5, String key, String channel, String taskId, String source) throws Exception {
        // The key is the same string that is stored as a field in the timeout hash.
        SendRequest req = new SendRequest();
        req.setChannelId(channel);
        req.setTaskId(taskId);
        req.setSpId("1001");
        req.setMdn("13800000001");
        req.setSource(source);
        req.setContent("【签名】您好");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(req);
        }
        // The key is set as UTF-8 bytes with the Java-serialized object as its value, so the job
        // reads it back as a serialized SendRequest.
        r5.set(key.getBytes(StandardCharsets.UTF_8), bytes.toByteArray());
    }

    /** What the job wrote under the folder of that setting, all files together. */
    private static String files(String pathKey) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(SystemMessage.getString(pathKey)).listFiles();
        // listFiles gives null when the folder is missing, which counts as no output.
        for (File f : files == null ? new File[0] : files) {
            sb.append(read(f));
        }
        return sb.toString();
    }

    private static File connectSetUp() throws Exception {
        // The cmpp sync folder is recreated empty so connect sees only the files a test writes.
        File dir = syncFile("cmpp");
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        try (Jedis r0 = redis(0)) {
            // cmpp_conn is cleared too, so its marks come from this run alone.
            r0.del("connect", "connect1", "cmpp_conn");
        }
        return dir;
    }

    /** The day null_check_summary_day (1) points at; its Redis hashes and rows removed. */
    private static String nullCheckSetUp() throws Exception {
        // The hash keys end in yesterday's date in yyyyMMdd form.
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        clear("sp_null_mobile_check_summary", "sms_null_mobile_check_summary");
        try (Jedis r0 = redis(0)) {
            // KEYS with this pattern removes every db 0 key ending in that date, including keys
            // from earlier runs.
            for (String key : r0.keys("*_" + d)) {
                r0.del(key);
            }
        }
        return d;
    }

    private static java.util.List<String> lines(String query, Object... params) throws Exception {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (Map<String, Object> row : rows(query, params)) {
            // Each query selects a single concat_ws column, so the first value of the row is the
            // whole line.
            list.add(String.valueOf(row.values().iterator().next()));
        }
        return list;
    }
}

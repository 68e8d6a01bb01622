/*
 * Runs the sub-port reporting jobs against report folders built on disk and rows of
 * upload_file_info. It then checks what the import endpoint recorded, where the workbook ended up
 * and which status the row was left with. Each test builds folders with folder(), registers them
 * with record() and starts a job by name through main(). It reads the outcome back through
 * upload(), status(), backupDay() or the files themselves. The table and the three Redis lock keys
 * are shared by all tests and are reset in setUp before each one.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** subExtendedChannel, subExtendedChannel2 and subExtendedChannel3: workbooks of upload_file_info to the import stand-in. */
public class SubExtendedChannelTest extends JobTest {

    /**
     * Authorization line written to cookie.txt. The tests that expect an upload rely on ImportStub
     * accepting it, while the refused-reply test writes another value to get the 401 reply.
     */
    private static final String TOKEN = "Bearer import-token-1";
    /**
     * Lock key of subExtendedChannel. setUp also clears the "2" and "3" suffixed keys, and the
     * lock test pairs the "3" key with subExtendedChannel3.
     */
    private static final String LOCK = "SubExtendedChannelReportingSync";

    @Before
    public void setUp() throws Exception {
        // Both resets run before every test, so rows from an earlier test cannot share otype and
        // status with new ones, and a lock left set by the lock test cannot make later runs skip.
        clear("upload_file_info");
        try (Jedis r = redis(SystemMessage.getInteger("redis_database", 0))) {
            r.del(LOCK, LOCK + "2", LOCK + "3");
        }
    }

    private static File root() {
        return new File(SystemMessage.getString("sub_import_dir"));
    }

    /** A report folder under sub_import_dir: cookie.txt when token is given (only its first line when blank), and <name>.xlsx of main/sub-port rows. */
    private static File folder(String name, String token, String... ports) throws Exception {
        File dir = new File(root(), name);
        // The folder is deleted first so a name reused across runs starts without an old
        // cookie.txt, marker file or workbook.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        if (token != null) {
            // The first line is what the upload reports as userAgent and the second is the
            // Authorization value. An empty token leaves the second line blank, and that folder is
            // expected to send nothing.
            FileUtils.writeStringToFile(new File(dir, "cookie.txt"), "test-agent\n" + token + "\n", StandardCharsets.UTF_8);
        }
        List<List<String>> rows = new ArrayList<>();
        // Five filler rows push the header to the sixth row (0-based index 5). That is where
        // ImportStub finds the 子端口号 title, and also its fallback when none is found.
        for (int i = 0; i < 5; i++) {
            rows.add(Collections.singletonList("说明"));
        }
        rows.add(Arrays.asList("信息报送单位", "操作类型", "主端口", "接入省", "接入地市", "子端口号"));
        for (String port : ports) {
            // "10690002/0101" gives main port 10690002 in column 2 and sub-port 0101 in column 5,
            // the columns of 主端口 and 子端口号 in the header. "x" pads the row to 21 cells, so the two
            // dates fall in columns 21 and 22.
            List<String> row = new ArrayList<>(Arrays.asList("单位", "新增", port.split("/")[0], "上海", "上海", port.split("/")[1]));
            while (row.size() < 21) {
                row.add("x");
            }
            row.addAll(Arrays.asList("2025-01-01", "2026-01-01"));
            rows.add(row);
        }
        EasyExcel.write(new File(dir, name + ".xlsx")).sheet().doWrite(rows);
        return new File(dir, name + ".xlsx");
    }

    private static void record(File file, int otype, String status) throws Exception {
        sql("insert into upload_file_info(file_path, status, otype) values (?, ?, ?)", file.getPath(), status, otype);
    }

    private static Object status(File file) throws Exception {
        return value("select status from upload_file_info where file_path = ?", file.getPath());
    }

    /** The upload of that workbook the import stand-in received, or null. */
    private static JSONObject upload(String fileName) {
        // Requests refused before their parts are read, such as the 401 reply, are kept without a
        // files array, hence the null check. Only the first uploaded file's name is compared.
        for (JSONObject r : Stubs.received("import")) {
            JSONArray files = r.getJSONArray("files");
            if (files != null && fileName.equals(files.getJSONObject(0).getString("name"))) {
                return r;
            }
        }
        return null;
    }

    private static File backupDay(String folder) {
        // The day folder is today's ISO date with its dashes removed (yyyyMMdd), under
        // backup/<folder> in sub_import_dir.
        return new File(root(), "backup/" + folder + "/" + LocalDate.now().toString().replace("-", ""));
    }

    @Test
    public void subExtendedChannelUploadsTheWorkbookAndBacksItUp() throws Exception {
        File xlsx = folder("sec1", TOKEN, "10690002/0101");
        record(xlsx, 1, "1");
        main("subExtendedChannel");
        JSONObject got = upload("sec1.xlsx");
        assertEquals("test-agent", got.getString("userAgent"));
        assertEquals(Collections.singletonList("10690002/0101"), got.getJSONArray("imported"));
        assertFalse(xlsx.exists());
        assertTrue(backupDay("sec1").listFiles()[0].getName().endsWith("_succ_sec1.xlsx"));
        assertEquals("4", status(xlsx));
    }

    @Test
    public void subExtendedChannel2QueuesTheFallbackFilesThatExistThenSendsThem() throws Exception {
        File xlsx = folder("sec2", TOKEN, "10690002/0201");
        File gone = new File(root(), "sec2gone/gone.xlsx");
        // Both rows are otype 2 with status "0". gone.xlsx is never created, and its row keeping
        // status "0" shows that path is not sent.
        record(xlsx, 2, "0");
        record(gone, 2, "0");
        main("subExtendedChannel2");
        assertEquals(Collections.singletonList("10690002/0201"), upload("sec2.xlsx").getJSONArray("imported"));
        assertEquals("4", status(xlsx));
        assertEquals("0", status(gone));
    }

    @Test
    public void subExtendedChannel3SendsOnlyItsOwnRecords() throws Exception {
        File own = folder("sec3", TOKEN, "10690002/0301");
        File other = folder("sec3other", TOKEN, "10690002/0302");
        record(own, 3, "1");
        // The otype 1 row has the same status as the own row, so only otype separates what
        // subExtendedChannel3 takes from what it leaves.
        record(other, 1, "1");
        main("subExtendedChannel3");
        assertEquals(Collections.singletonList("10690002/0301"), upload("sec3.xlsx").getJSONArray("imported"));
        assertFalse(own.exists());
        assertNull(upload("sec3other.xlsx"));
        assertTrue(other.exists());
        assertEquals("1", status(other));
    }

    @Test
    public void aHeldLockMakesTheRunSkip() throws Exception {
        File first = folder("lock1", TOKEN, "10690002/0501");
        File third = folder("lock3", TOKEN, "10690002/0503");
        record(first, 1, "1");
        record(third, 3, "1");
        try (Jedis r = redis(SystemMessage.getInteger("redis_database", 0))) {
            // Both keys hold a value no run owns. The runs must neither send nor delete them, so
            // the keys, files and statuses are all unchanged afterwards.
            r.set(LOCK, "1");
            r.set(LOCK + "3", "1");
            main("subExtendedChannel");
            main("subExtendedChannel3");
            assertTrue(r.exists(LOCK) && r.exists(LOCK + "3"));
        }
        assertNull(upload("lock1.xlsx"));
        assertNull(upload("lock3.xlsx"));
        assertTrue(first.exists() && third.exists());
        assertEquals("1", status(first));
        assertEquals("1", status(third));
    }

    @Test
    public void withoutAFullCookieNothingIsSentAndWithoutWorkbookTheRecordIsDone() throws Exception {
        File noCookie = folder("nocookie", null, "10690002/0601");
        File halfCookie = folder("halfcookie", "", "10690002/0602");
        // With no ports, folder() writes a header-only workbook, which is deleted next. The row
        // then points at cookie.txt, in a folder with a full cookie but no workbook.
        File cookieOnly = new File(folder("noxlsx", TOKEN).getParentFile(), "cookie.txt");
        new File(cookieOnly.getParentFile(), "noxlsx.xlsx").delete();
        for (File f : Arrays.asList(noCookie, halfCookie, cookieOnly)) {
            record(f, 1, "1");
        }
        main("subExtendedChannel");
        for (File f : Arrays.asList(noCookie, halfCookie)) {
            assertNull(upload(f.getName()));
            assertTrue(f.exists());
            assertEquals("1", status(f));
        }
        // No workbook: nothing failed and nothing is left, so the record is marked done (4).
        assertEquals("4", status(cookieOnly));
    }

    @Test
    public void anErrorReplyBecomesTheStatusAndAMarkerFile() throws Exception {
        // ImportStub does not accept this token and replies with message "unauthorized". That
        // message becomes the row's status and the name of a marker file, and the workbook stays.
        File xlsx = folder("refused", "Bearer wrong-token", "10690002/0701");
        record(xlsx, 1, "1");
        main("subExtendedChannel");
        assertEquals("unauthorized", status(xlsx));
        assertTrue(new File(xlsx.getParentFile(), "unauthorized").exists());
        assertTrue(xlsx.exists());
    }

    @Test
    public void rejectedRowsAreRemovedFromTheWorkbookAfterABackup() throws Exception {
        // Neither row is blank or repeated, so 10690001/0001 can only be rejected as a pair
        // ImportStub already knows. Any rejection refuses the whole file, including 0801.
        File xlsx = folder("rejected", TOKEN, "10690001/0001", "10690002/0801");
        // A header-only workbook laid out like the reports is placed as tem.xlsx at the top of
        // sub_import_dir before the run.
        FileUtils.copyFile(folder("tem", null), new File(root(), "tem.xlsx"));
        record(xlsx, 1, "1");
        main("subExtendedChannel");
        assertEquals("rows_rejected", upload("rejected.xlsx").getJSONObject("reply").getString("message"));
        assertFalse(backupDay("rejected").listFiles()[0].getName().contains("_succ_"));
        // headRowNumber(0) reads every row as data, so the check covers the whole sheet.
        List<Map<Integer, String>> rows = EasyExcel.read(xlsx).sheet().headRowNumber(0).doReadSync();
        String left = rows.toString();
        assertTrue(left, left.contains("0801") && !left.contains("0001"));
        assertEquals("2", status(xlsx));
    }
}

/*
 * Checks several file-writing jobs and how an unknown task name is handled. blackObj writes each
 * requested grade of the black list to its own folder with a done marker, phonePoolChannelSyncTask
 * lists the active phone pool channels, and smsArrive writes one sp's arrive rows for a day and
 * for three days before. The set-up helpers reset the tables and output folders. The last test
 * compares files and Redis keys before and after a second run.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.util.SystemMessage;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** blackObj, phonePoolChannelSyncTask, smsArrive and an unknown task name. */
public class SyncFileTasksTest extends JobTest {

    /**
     * With three grade-1 rows, pages of 2 make the job read more than one page.
     */
    @BeforeClass
    public static void smallPages() throws Exception {
        // the black list is read in pages of getBlackSize rows
        setting("getBlackSize", "2");
    }

    @Test
    public void blackObjWritesEachGradeOfTheList() throws Exception {
        blackSetUp();

        // Grades are passed as a comma-separated list; grade 3 exists in the table but is not
        // requested.
        main("blackObj", "1,2");

        // Lines are spID,mdn,grade, and row 6 has no mdn and is left out.
        assertEquals("10,13800000001,1\n10,13800000002,1\n11,13800000003,1\n", read(syncFile("black/1/black_object")));
        assertEquals("12,13800000004,2\n", read(syncFile("black/2/black_object")));
        assertTrue(syncFile("black/1/black_object.done").exists());
        assertFalse(syncFile("black/3").exists());
    }

    @Test
    public void blackObjWithoutGradesTakesThemFromThePhoneTypes() throws Exception {
        blackSetUp();
        // Only type 3 exists, so only grade 3 is written.
        sql("insert into sms_black_phone_type(id, name) values (3, 'c')");

        main("blackObj");

        assertEquals("13,13800000005,3\n", read(syncFile("black/3/black_object")));
        assertFalse(syncFile("black/1").exists());
    }

    @Test
    public void blackObjWithAnEmptyGradeListSyncsNothing() throws Exception {
        blackSetUp();

        // No phone types and an empty argument both give no grades, so nothing is created.
        main("blackObj");
        main("blackObj", "");

        assertFalse(syncFile("black").exists());
    }

    @Test
    public void blackObjKeepsTheLastFileOfAGradeWithoutRows() throws Exception {
        blackSetUp();
        // Grade 4 has no rows, and the earlier file must survive rather than be emptied.
        FileUtils.writeStringToFile(syncFile("black/4/black_object"), "9,13900000000,4\n", StandardCharsets.UTF_8);

        main("blackObj", "4");

        assertEquals("9,13900000000,4\n", read(syncFile("black/4/black_object")));
    }

    @Test
    public void phonePoolChannelSyncTaskListsTheActivePoolChannels() throws Exception {
        clear("sms_send_channel_info");
        // Only channels 11 and 14 are both active and pool-only.
        sql("insert into sms_send_channel_info(ID, STATUS, is_only_phonePool) values (11, 1, 1), (12, 1, 0), (13, 0, 1), (14, 1, 1)");
        syncFile("phone_pool_channel/phone_pool").delete();

        main("phonePoolChannelSyncTask");

        assertEquals("channlId=11\nchannlId=14\n", read(syncFile("phone_pool_channel/phone_pool")));
        assertTrue(syncFile("phone_pool_channel/phone_pool.done").exists());
    }

    @Test
    public void smsArriveWritesTheDayAndThreeDaysBefore() throws Exception {
        arriveSetUp(LocalDate.of(2025, 3, 10));

        main("smsArrive", "1001", "2025-03-10");

        // Lines are taskid|sizes|mdn|date|status|text, each ending in CRLF. Task b has two rows
        // and yields one line with DELIVRD, and the row of sp 1002 is left out.
        assertEquals("250310a|1|13800000001|2025-03-10|DELIVRD|成功\r\n250310b|2|13800000002|2025-03-10|DELIVRD|成功\r\n"
                + "250310c|2|13800000003|2025-03-10|UNDELIV|失败\r\n", read(arriveFile("2025-03-10.txt")));
        // Rows from three days before go to a separate _old file.
        assertEquals("250307d|1|13800000004|2025-03-07|UNDELIV|失败\r\n", read(arriveFile("2025-03-07_old.txt")));
    }

    @Test
    public void smsArriveWithoutATimeTakesToday() throws Exception {
        LocalDate today = LocalDate.now();
        arriveSetUp(today);

        main("smsArrive", "1001");

        String prefix = today.format(DateTimeFormatter.ofPattern("yyMMdd"));
        // Without a date argument today is used; the task ids follow the yyMMdd date prefix set in
        // the set-up.
        assertTrue(read(arriveFile(today + ".txt")).startsWith(prefix + "a|1|13800000001|" + today + "|DELIVRD|成功\r\n"));
        assertEquals(today.minusDays(3).format(DateTimeFormatter.ofPattern("yyMMdd")) + "d|1|13800000004|"
                + today.minusDays(3) + "|UNDELIV|失败\r\n", read(arriveFile(today.minusDays(3) + "_old.txt")));
    }

    @Test
    public void anUnknownTaskOnlyShutsDown() throws Exception {
        // The first run settles anything an ordinary start-up does, so the comparison shows only
        // what a second unknown run changes.
        main("noSuchTask");
        File root = syncFile("").getParentFile();
        Map<String, String> files = snapshot(root);
        Map<String, String> keys = keys();

        main("noSuchTask");

        // No proxool pool is left registered after the run.
        assertEquals(0, ProxoolFacade.getAliases().length);
        assertEquals(files, snapshot(root));
        assertEquals(keys, keys());
    }

    private static void blackSetUp() throws Exception {
        clear("sms_black_object", "sms_black_phone_type");
        // Row 6 has a null mdn.
        sql("insert into sms_black_object(id, spID, mdn, grade) values (1, '10', '13800000001', '1'), "
                + "(2, '10', '13800000002', '1'), (3, '11', '13800000003', '1'), (4, '12', '13800000004', '2'), "
                + "(5, '13', '13800000005', '3'), (6, '14', null, '1')");
        // Removing the folder makes the existence checks meaningful.
        FileUtils.deleteDirectory(syncFile("black"));
    }

    /** Arrive rows of sp 1001 on that day and three days before, and one of another sp. */
    private static void arriveSetUp(LocalDate day) throws Exception {
        DateTimeFormatter yyMMdd = DateTimeFormatter.ofPattern("yyMMdd");
        // Task ids start with the yyMMdd date. The 12 parameters fill six rows, an id and a time
        // for each.
        String t = day.format(yyMMdd), old = day.minusDays(3).format(yyMMdd);
        clear("sms_arrive");
        sql("insert into sms_arrive(TASKID, SP_ID, MDN, sizes, stat_desc, CREATE_TIME) values "
                        + "(?, 1001, '13800000001', 1, 'DELIVRD', ?), (?, 1001, '13800000002', 2, 'UNDELIV', ?), "
                        + "(?, 1001, '13800000002', 2, 'DELIVRD', ?), (?, 1001, '13800000003', 2, 'UNDELIV', ?), "
                        + "(?, 1002, '13800000009', 1, 'DELIVRD', ?), (?, 1001, '13800000004', 1, 'UNDELIV', ?)",
                t + "a", day + " 00:00:01", t + "b", day + " 00:00:02", t + "b", day + " 00:00:03", t + "c",
                day + " 00:00:04", t + "e", day + " 00:00:05", old + "d", day.minusDays(3) + " 09:00:00");
        File dir = new File(SystemMessage.getString("sms_arrive"));
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
    }

    private static File arriveFile(String name) {
        // The path is joined without a separator, so the sms_arrive setting has to end with one.
        return new File(SystemMessage.getString("sms_arrive") + name);
    }

    private static Map<String, String> snapshot(File root) {
        Map<String, String> map = new TreeMap<>();
        for (File f : FileUtils.listFiles(root, null, true)) {
            // Length and modification time reveal a rewritten file without reading its content.
            map.put(f.getPath(), f.length() + "@" + f.lastModified());
        }
        return map;
    }

    /** The keys without expiry of the Redis databases the jobs use, with their types (strings with their value). */
    private static Map<String, String> keys() {
        Map<String, String> map = new TreeMap<>();
        for (int db : new int[] {0, 3, 5, 6}) {
            try (Jedis r = redis(db)) {
                for (String k : r.keys("*")) {
                    // A ttl of -1 means the key exists without expiry; keys that have a ttl are
                    // skipped.
                    if (r.ttl(k) == -1) {
                        // String keys also record their value, so a changed value shows up in the
                        // comparison.
                        map.put(db + ":" + k, r.type(k) + (r.type(k).equals("string") ? "=" + r.get(k) : ""));
                    }
                }
            }
        }
        return map;
    }
}

/*
 * Runs Main with the backup and report task names and checks the tables, daily partitions and
 * export files they leave. Each day under test is today minus a days setting, so rows are placed
 * relative to the run date rather than at fixed dates. The test creates the monthly backup tables
 * and splits daily partitions p<yyyyMMdd> into the range-partitioned tables before each run. The
 * expected behaviour is that a backup copies a day's rows into the table suffixed with that day's
 * yyyyMM and removes them from the live table, and that noReport exports the day's unreported
 * messages to a file under arrive_fail_path.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.util.SystemMessage;
import org.junit.Test;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** backupDB and its parts, clear_submitNoReport and noReport, on the days the settings point at (today - N). */
public class BackupTasksTest extends JobTest {

    /**
     * Every day constant below is derived from this single value, so all tests in the class share
     * one run date.
     */
    private static final LocalDate TODAY = LocalDate.now();
    // the days the settings point at (62, 2, 2, 7, 7 in system.properties); noReport's 4 is in the code
    private static final LocalDate BACKUP = ago("backup_day"), CMPP = ago("cmpp_report_time"), LONG = ago("long_report_time"),
            SPEED = ago("speed_time"), DEDUCT = ago("deduct_backup_day"), NOREPORT = TODAY.minusDays(4);
    /**
     * The yyyyMM suffix of the backup day, naming the monthly tables such as sms_submit_<yyyyMM>
     * that the backup is expected to fill.
     */
    private static final String MONTH = month(BACKUP);

    @Test
    public void backupDbMovesTheDaysAndDropsOldPartitions() throws Exception {
        // With no no_backdb_spid entry no SP is held back, so every sms_submit row of the backup
        // day is expected to move.
        sql("delete from sms_system_config where config_key = 'no_backdb_spid'");
        monthly("sms_submit", MONTH);
        monthly("sms_arrive", MONTH);
        monthly("sms_submit_noreport", MONTH);
        monthly("sms_deduct_arrive", month(DEDUCT));
        // The live tables are emptied after the monthly ones exist, so the counts below only see
        // rows this test inserts.
        clear("sms_submit", "sms_arrive", "sms_submit_noreport", "sms_deduct_arrive", "long_report");
        // The backup day needs its own daily partition so the run can empty or drop it.
        partition("sms_submit", BACKUP);
        partition("sms_arrive", BACKUP);
        partition("sms_submit_noreport", BACKUP);
        List<String> cmpp = Arrays.asList("cmpp_report", "cmpp_report_resp", "cmpp_reply");
        List<String> speed = Arrays.asList("channel_speed", "cmpp_speed", "channel_report_speed", "sms_http_bill_speed");
        for (String t : cmpp) {
            clear(t);
            partition(t, CMPP);
            // One row on the day and one the day after; dropping the day's partition should leave
            // only the later row, hence the count of 1 below.
            sql("insert into " + t + "(create_time) values (?), (?)", at(CMPP, "08:00:00"), at(CMPP.plusDays(1), "08:00:00"));
        }
        for (String t : speed) {
            clear(t);
            partition(t, SPEED);
            sql("insert into " + t + "(create_time) values (?), (?)", at(SPEED, "08:00:00"), at(SPEED.plusDays(1), "08:00:00"));
        }
        sql("insert into sms_submit(SP_ID, TASKID, MDN, CREATE_TIME) values (1, 'sub-old', '13800000001', ?), "
                + "(1, 'sub-new', '13800000002', ?)", at(BACKUP, "10:00:00"), at(BACKUP.plusDays(1), "10:00:00"));
        sql("insert into sms_arrive(SP_ID, TASKID, CREATE_TIME) values (1, 'arr-old', ?)", at(BACKUP, "00:00:00"));
        sql("insert into sms_submit_noreport(TASKID, create_time) values ('nor-old', ?)", at(BACKUP, "23:59:59"));
        sql("insert into sms_deduct_arrive(sp_id, create_time) values (77, ?)", at(DEDUCT, "12:00:00"));
        // One row the day before LONG and one on LONG; only the LONG row is expected to remain, so
        // rows older than LONG are deleted.
        sql("insert into long_report(create_time) values (?), (?)", at(LONG.minusDays(1), "10:00:00"), at(LONG, "10:00:00"));
        // a message of noReport's day without a report
        sql("insert into sms_submit(SP_ID, TASKID, MDN, NUM, CHANNELID, CREATE_TIME) values (1, ?, '13800000003', 1, 5, ?)",
                taskId(NOREPORT, "nr"), at(NOREPORT, "09:00:00"));
        // Old export files are removed so the file count afterwards reflects this run alone.
        deleteNoReportFiles();

        main("backupDB");

        // sub-old was on the backup day and moved; sub-new, a day later, stays alongside the
        // noReport message.
        assertEquals("sub-old", value("select TASKID from sms_submit_" + MONTH));
        assertEquals(Arrays.asList("sub-new", taskId(NOREPORT, "nr")), column("select TASKID from sms_submit order by id"));
        assertEquals("arr-old", value("select TASKID from sms_arrive_" + MONTH));
        // count(*) arrives from the driver as a Long, so the expected values are written 0L and
        // 1L.
        assertEquals(0L, value("select count(*) from sms_arrive"));
        assertEquals("nor-old", value("select TASKID from sms_submit_noreport_" + MONTH));
        assertEquals(77, value("select sp_id from sms_deduct_arrive_" + month(DEDUCT)));
        assertEquals(0L, value("select count(*) from sms_deduct_arrive"));
        // sms_submit keeps its emptied partition, sms_submit_noreport's is dropped
        assertTrue(hasPartition("sms_submit", BACKUP));
        assertFalse(hasPartition("sms_submit_noreport", BACKUP));
        // For each cmpp table the day's partition must be gone along with its row, leaving the
        // next day's row.
        for (String t : cmpp) {
            assertFalse(t, hasPartition(t, CMPP));
            assertEquals(t, 1L, value("select count(*) from " + t));
        }
        for (String t : speed) {
            assertFalse(t, hasPartition(t, SPEED));
            assertEquals(t, 1L, value("select count(*) from " + t));
        }
        // date_format returns text, so the row is compared with the same yyyy-MM-dd HH:mm:ss
        // string that at() builds.
        assertEquals(at(LONG, "10:00:00"), value("select date_format(create_time, '%Y-%m-%d %H:%i:%s') from long_report"));
        // noReport is 1 in the settings, so the unreported message is exported too
        List<File> files = Arrays.asList(noReportFiles());
        // Exactly one export file, holding the message of NOREPORT's day inserted before the run.
        assertEquals(1, files.size());
        assertTrue(read(files.get(0)).contains("TASKID=" + taskId(NOREPORT, "nr")));
    }

    @Test
    public void backupDbSubmitRestoresTheSpsNotToBackUp() throws Exception {
        monthly("sms_submit", MONTH);
        clear("sms_submit");
        sql("delete from sms_system_config where config_key = 'no_backdb_spid'");
        sql("insert into sms_system_config(config_key, `value`) values ('no_backdb_spid', '9')");
        // s9 belongs to SP 9 from no_backdb_spid and sits at 23:55, inside the day's last window;
        // s1 at 10:00 does not.
        sql("insert into sms_submit(SP_ID, TASKID, CREATE_TIME) values (1, 's1', ?), (9, 's9', ?)",
                at(BACKUP, "10:00:00"), at(BACKUP, "23:55:00"));

        main("backupDB_submit");

        assertEquals(Arrays.asList("s1", "s9"), column("select TASKID from sms_submit_" + MONTH + " order by TASKID"));
        // the restore copies back the last window of the day only (the code reuses the loop's bounds)
        assertEquals(Arrays.asList("s9"), column("select TASKID from sms_submit"));
    }

    @Test
    public void backupDbArriveMovesTheDay() throws Exception {
        monthly("sms_arrive", MONTH);
        clear("sms_arrive");
        sql("delete from sms_system_config where config_key = 'no_backdb_spid'");
        // Rows just before the day, inside it and at the next midnight check that only the span
        // from BACKUP 00:00 up to the next 00:00 moves: a-prev and a-new stay.
        sql("insert into sms_arrive(SP_ID, TASKID, CREATE_TIME) values (1, 'a-old', ?), (1, 'a-prev', ?), (1, 'a-new', ?)",
                at(BACKUP, "12:00:00"), at(BACKUP.minusDays(1), "23:59:59"), at(BACKUP.plusDays(1), "00:00:00"));

        main("backupDB_arrive");

        assertEquals(Arrays.asList("a-old"), column("select TASKID from sms_arrive_" + MONTH));
        assertEquals(Arrays.asList("a-new", "a-prev"), column("select TASKID from sms_arrive order by TASKID"));
    }

    @Test
    public void backupDbTaskMovesTheDay() throws Exception {
        monthly("sms_send_task", MONTH);
        clear("sms_send_task");
        // Row 2 is at today's midnight, well after the backup day, so only row 1 should move.
        sql("insert into sms_send_task(id, createtime) values (1, ?), (2, ?)", at(BACKUP, "06:30:00"), at(TODAY, "00:00:00"));

        main("backupDB_task");

        assertEquals(Arrays.asList(1L), column("select id from sms_send_task_" + MONTH));
        assertEquals(Arrays.asList(2L), column("select id from sms_send_task"));
    }

    @Test
    public void backupDbSocketSnMovesTheDay() throws Exception {
        monthly("sms_socket_sn", MONTH);
        clear("sms_socket_sn");
        // time is quoted as a column name; row 1 is on the backup day, row 2 at today's midnight
        // and stays.
        sql("insert into sms_socket_sn(id, `time`) values (1, ?), (2, ?)", at(BACKUP, "18:00:00"), at(TODAY, "00:00:00"));

        main("backupDB_socketsn");

        assertEquals(Arrays.asList(1L), column("select id from sms_socket_sn_" + MONTH));
        assertEquals(Arrays.asList(2L), column("select id from sms_socket_sn"));
    }

    @Test
    public void backupWithoutTheMonthlyTableKeepsTheRows() throws Exception {
        // Without sms_submit_<month> there is nowhere to copy to, and the row is expected to stay
        // in sms_submit rather than be lost.
        sql("drop table if exists sms_submit_" + MONTH);
        clear("sms_submit");
        sql("delete from sms_system_config where config_key = 'no_backdb_spid'");
        sql("insert into sms_submit(SP_ID, TASKID, CREATE_TIME) values (1, 'kept', ?)", at(BACKUP, "00:05:00"));

        main("backupDB_submit");

        assertEquals(Arrays.asList("kept"), column("select TASKID from sms_submit"));
    }

    @Test
    public void clearSubmitNoReportDeletesTheReportedMessagesOfYesterday() throws Exception {
        // The day the clearing task looks at: today minus clear_noreport_day, or today if the
        // setting is missing.
        LocalDate d1 = ago("clear_noreport_day");
        clear("sms_submit_noreport", "sms_arrive");
        sql("insert into sms_submit_noreport(TASKID, MDN, num, channelid, create_time) values "
                + "('t1', '13800000001', 1, 5, ?), ('t2', '13800000002', 1, 5, ?), ('t3', '13800000003', 1, 5, ?)",
                at(d1, "10:00:00"), at(d1, "10:00:00"), at(d1.minusDays(1), "10:00:00"));
        // t1 and t3 have their report; t2's report names another channel
        sql("insert into sms_arrive(TASKID, MDN, num, CHANNELID, CREATE_TIME) values "
                + "('t1', '13800000001', 1, 5, ?), ('t2', '13800000002', 1, 6, ?), ('t3', '13800000003', 1, 5, ?)",
                at(d1, "10:01:00"), at(d1, "10:01:00"), at(d1.minusDays(1), "10:01:00"));

        main("clear_submitNoReport");

        // Only t1 goes: t2 survives because its report's channel differs, t3 because it lies on
        // the day before d1.
        assertEquals(Arrays.asList("t2", "t3"), column("select TASKID from sms_submit_noreport order by TASKID"));
    }

    @Test
    public void noReportExportsTheUnreportedMessagesOfTheDay() throws Exception {
        clear("sms_submit", "sms_arrive");
        String lost = taskId(NOREPORT, "lost"), done = taskId(NOREPORT, "done");
        // m1 has no report, m2 gets one below and m3 is on the next day, so only m1 should be
        // exported; m1's content holds a newline.
        sql("insert into sms_submit(SP_ID, MESSAGEID, CHANNELID, CALLMDN, MDN, NUM, TASKID, SIZES, SEND_TIME, RES_CONTENT, "
                + "UID, PRICE, CREATE_TIME) values (7, 'm1', 12, '1069', '13800000001', 1, ?, 1, '20260101', 'hello\nworld', "
                + "'u1', '0.05', ?), (7, 'm2', 12, '1069', '13800000002', 1, ?, 1, '20260101', 'hi', '', '', ?), "
                + "(7, 'm3', 12, '1069', '13800000003', 1, 'other-day', 1, '', 'x', '', '', ?)",
                lost, at(NOREPORT, "08:00:00"), done, at(NOREPORT, "08:00:00"), at(NOREPORT.plusDays(1), "08:00:00"));
        sql("insert into sms_arrive(SP_ID, TASKID, MDN, num, CREATE_TIME) values (7, ?, '13800000002', 1, ?)",
                done, at(NOREPORT, "08:00:05"));
        deleteNoReportFiles();

        main("noReport");

        List<File> files = Arrays.asList(noReportFiles());
        assertEquals(1, files.size());
        String text = read(files.get(0));
        // A single line: m2 is reported, m3 is outside the day, and m1's embedded newline must not
        // split its record.
        assertEquals(1, text.split("\n").length);
        assertTrue(text, text.startsWith("SPID=7\tMESSAGEID=m1\tCHANNELID=12\tCALLMDN=1069\tMDN=13800000001\tNUM=1\t"
                + "RESULT=1\tDESC=unrep\tARRIVE_TIME="));
        // The content's newline is expected as a form feed so each record stays on one line, and
        // the 1 at the task id's 13th place gives SOURCE=api.
        assertTrue(text, text.contains("\tTASKID=" + lost + "\tSIZES=1\tSENDTIME=20260101\tCONTENT=hello\fworld\t"
                + "SOURCE=api\tUID=u1\tPRICE=0.05"));
    }

    @Test
    public void noReportWritesNoFileWhenEveryMessageHasItsReport() throws Exception {
        clear("sms_submit", "sms_arrive");
        String done = taskId(NOREPORT, "done");
        sql("insert into sms_submit(SP_ID, MDN, NUM, TASKID, CREATE_TIME) values (7, '13800000002', 1, ?, ?)",
                done, at(NOREPORT, "08:00:00"));
        sql("insert into sms_arrive(SP_ID, TASKID, MDN, num, CREATE_TIME) values (7, ?, '13800000002', 1, ?)",
                done, at(NOREPORT, "08:00:05"));
        deleteNoReportFiles();

        main("noReport");

        // When every message has its report, no file is written at all rather than an empty one.
        assertEquals(0, Arrays.asList(noReportFiles()).size());
    }

    /** A task id as the gateways make them: yyMMdd first, the server id at 13th place (1 = api), 18+ chars. */
    private static String taskId(LocalDate day, String tail) {
        // yyMMdd (6 chars) plus 000000 (6) puts the server id 1 at the 13th character, then 00000
        // and the tail; with tail nr the id is 20 chars.
        return day.format(DateTimeFormatter.ofPattern("yyMMdd")) + "000000" + "1" + "00000" + tail;
    }

    private static LocalDate ago(String daysSetting) {
        // A missing, blank or non-numeric setting falls back to 0, which means today.
        return TODAY.minusDays(SystemMessage.getInteger(daysSetting, 0));
    }

    private static String at(LocalDate day, String time) {
        // LocalDate prints as yyyy-MM-dd, so this gives MySQL DATETIME text, the day followed by a
        // time such as 10:00:00.
        return day + " " + time;
    }

    private static String month(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    /** The monthly backup table, empty (README: the code never creates them). */
    private static void monthly(String table, String month) throws Exception {
        // create table ... like copies the live table's definition; clear then empties a table
        // left over from an earlier run.
        sql("create table if not exists " + table + "_" + month + " like " + table);
        clear(table + "_" + month);
    }

    private static boolean hasPartition(String table, LocalDate day) throws Exception {
        // information_schema.partitions has one row per partition, so a count of 1 means present;
        // count(*) is a Long, hence equals(1L).
        return value("select count(*) from information_schema.partitions where table_schema = database() "
                + "and table_name = ? and partition_name = ?", table, name(day))
                .equals(1L);
    }

    /** Adds the daily partition p<yyyyMMdd> of that day (one day wide) by splitting the partition that holds it. */
    private static void partition(String table, LocalDate day) throws Exception {
        // An existing partition for the day is left as it is, so repeated runs do not split again.
        if (hasPartition(table, day)) {
            return;
        }
        // Holds the previous partition's upper bound with quotes removed, compared as yyyy-MM-dd
        // text.
        String low = null;
        for (Map<String, Object> p : rows("select partition_name n, partition_description d from information_schema.partitions "
                + "where table_schema = database() and table_name = ? order by partition_ordinal_position", table)) {
            String bound = String.valueOf(p.get("d"));
            // The first partition whose bound is MAXVALUE or after the day is the one holding it;
            // quoted bounds are compared after stripping the quotes.
            if ("MAXVALUE".equals(bound) || bound.replace("'", "").compareTo(day.toString()) > 0) {
                // If the previous bound already reaches the day, nothing below the day needs a
                // home; otherwise p<day-1> takes the rows up to the day so the new partition is
                // exactly one day wide.
                String before = low != null && low.compareTo(day.toString()) >= 0 ? ""
                        : "partition " + name(day.minusDays(1)) + " values less than ('" + day + "'), ";
                // The found partition P becomes [p<day-1> below the day,] p<day> below the next
                // day, and P again with its old bound, so rows above the day stay where they were.
                sql("alter table " + table + " reorganize partition " + p.get("n") + " into (" + before + "partition "
                        + name(day) + " values less than ('" + day.plusDays(1) + "'), partition " + p.get("n")
                        + " values less than (" + bound + "))");
                return;
            }
            // Partitions ending on or before the day are skipped; if none ends after it, the loop
            // finishes without splitting anything.
            low = bound.replace("'", "");
        }
    }

    private static String name(LocalDate day) {
        // BASIC_ISO_DATE is yyyyMMdd, so each name is p followed by eight digits.
        return "p" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Collects the first column of each row, in query order.
     */
    private static List<Object> column(String query) throws Exception {
        List<Object> list = new java.util.ArrayList<>();
        for (Map<String, Object> row : rows(query)) {
            list.add(row.values().iterator().next());
        }
        return list;
    }

    private static File[] noReportFiles() {
        // listFiles returns null when the directory is missing or cannot be listed, which becomes
        // an empty array so callers can count and iterate.
        File[] files = new File(SystemMessage.getString("arrive_fail_path"))
                .listFiles((dir, name) -> name.startsWith("arrive_fail_noreport_"));
        return files == null ? new File[0] : files;
    }

    private static void deleteNoReportFiles() {
        for (File f : noReportFiles()) {
            f.delete();
        }
    }
}

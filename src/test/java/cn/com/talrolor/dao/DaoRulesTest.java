/*
 * Checks BaseDAO's batch inserts and two sync jobs against the test database. batchInsert takes
 * one value list per row and returns the generated ids in row order. batchInsertIs takes a flat
 * list as one row, writes a Date as DATETIME text, returns true for an empty list and returns
 * false, with one ERROR log, when the statement fails. WordsChannelAccessNumSync is expected to
 * write spid, the carrier's prefix plus suffix, and the channel id per keyword, and
 * ChannelAccesInfoSync to leave its file untouched when its query fails.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.synchronize.ChannelAccesInfoSync;
import cn.com.talrolor.synchronize.WordsChannelAccessNumSync;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DaoRulesTest extends JobTest {

    @Test
    public void batchInsertWritesOneRowPerListAndReturnsEveryId() throws Exception {
        clear("inter_code");
        List<Integer> ids = BaseDAO.batchInsert(Arrays.asList(Arrays.asList("0044", "英国"), Arrays.asList("0081", "日本")),
                "insert into inter_code(inter_code, chinese) values ");
        assertEquals("[{inter_code=0044, chinese=英国}, {inter_code=0081, chinese=日本}]",
                rows("select inter_code, chinese from inter_code order by id").toString());
        // The two rows get consecutive auto-increment ids, so with first = min(id) the returned
        // list must be [first, first + 1].
        int first = ((Number) value("select min(id) from inter_code")).intValue();
        assertEquals(Arrays.asList(first, first + 1), ids);
    }

    @Test
    public void batchInsertIsTakesPlainValuesAsOneRowWithDatesAsText() throws Exception {
        clear("sms_send_task");
        Date when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07");
        String insert = "insert into sms_send_task(createtime, status) values ";
        assertTrue(BaseDAO.batchInsertIs(Arrays.asList(when, 4), insert));
        // An empty list must write nothing yet still return true; the query below sees only the
        // row of the first call.
        assertTrue(BaseDAO.batchInsertIs(Collections.emptyList(), insert));
        assertEquals("[{t=2026-03-04 05:06:07, status=4}]",
                rows("select date_format(createtime, '%Y-%m-%d %H:%i:%s') t, status from sms_send_task").toString());
    }

    @Test
    public void aFailedBatchInsertIsLoggedAsAnError() throws Exception {
        List<Level> levels = new ArrayList<>();
        // A log4j appender that only records the level of each event BaseDAO logs, so the test can
        // require exactly one ERROR.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                levels.add(event.getLevel());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(BaseDAO.class).addAppender(appender);
        try {
            // no_such_column makes the statement fail, so batchInsertIs must return false instead
            // of throwing.
            assertFalse(BaseDAO.batchInsertIs(Arrays.asList("0044"), "insert into inter_code(no_such_column) values "));
        } finally {
            // Removed in finally so the appender cannot collect events from later tests.
            Logger.getLogger(BaseDAO.class).removeAppender(appender);
        }
        assertEquals(Arrays.asList(Level.ERROR), levels);
    }

    @Test
    public void accessNumbersTakeTheCarriersOwnPrefix() throws Exception {
        clear("sms_keyword_bypass", "sms_send_channel_info", "sms_channel_group");
        // Keyword k1 routes unicom through channel 21 and k2 routes mobile through channel 22; the
        // other prefixes are present only to show they are not picked.
        sql("insert into sms_send_channel_info(id, UNICOM_PREFIX, MOBILE_PREFIX, TELECOM_PREFIX) "
                + "values (21, '10655', '10690', '10620'), (22, '10656', '10691', '10621');\n"
                + "insert into sms_keyword_bypass(spid, keyword, unicomchannel, unicom_suffix, mobilechannel, mobile_suffix) "
                + "values ('501', 'k1', '21', '01', null, null), ('502', 'k2', null, null, '22', '02')");
        File out = syncFile("sp_word_channel_accessnum/sp_accessnum");
        // Deleted first so the file read afterwards can only come from this run.
        out.delete();
        new WordsChannelAccessNumSync().sync();
        // 501 uses channel 21's unicom prefix 10655 plus suffix 01 = 1065501; 502 uses channel
        // 22's mobile prefix 10691 plus 02 = 1069102.
        assertEquals("501,1065501,21\n502,1069102,22\n", read(out));
    }

    @Test
    public void aFailedChannelQueryKeepsTheChannelFile() throws Exception {
        File out = syncFile("channel_access_info/channel");
        // A known line is written first so the test can tell whether the job rewrote the file.
        FileUtils.write(out, "{\"id\":\"11\"}\n", StandardCharsets.UTF_8);
        // Renaming the table makes the job's query fail for this run only; finally renames it back
        // for the other tests.
        sql("rename table sms_send_pm_info to sms_send_pm_info_away");
        try {
            new ChannelAccesInfoSync().sync();
        } finally {
            sql("rename table sms_send_pm_info_away to sms_send_pm_info");
        }
        assertEquals("{\"id\":\"11\"}\n", read(out));
    }
}

/*
 * Seeds enterprises, sp records and per-day SMS/MMS summaries, runs the daily, weekly and monthly
 * report tasks through main(), and reads back the emailed workbook as tab-separated text. The day
 * test also checks that the task rebuilds the day's rows in sms_day_client_bill_info. Every test
 * depends on rows() having cleared and reseeded the shared tables first.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import org.junit.Before;
import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TianYiTaskTest extends JobTest {

    /**
     * Every report is mailed to this address; mail(TO, subject) looks the message up by this
     * recipient and its subject line.
     */
    private static final String TO = "report@localhost";

    @Before
    public void rows() throws Exception {
        clear("sms_enterprise", "sms_sp_info", "sms_sp_province_summary", "mms_sp_province_summary",
                "sms_day_client_bill_info", "sms_day_channel_bill_info", "pa_day_count", "sms_sp_write_off");
        // Enterprise 2 and its sp 2002 are the case the report must leave out: the day test gives
        // sp 2002 traffic and asserts its name never appears in the sheet.
        sql("insert into sms_enterprise(id, full_name) values (1, '丙公司'), (2, '丁不统计');\n"
                + "insert into sms_sp_info(id, sp_name, eid) values (2001, '丙-sp', 1), (2002, '丁-sp', 2)");
    }

    /**
     * Every SMS row uses channel 701 and sp_price 400, so the revenue in each report follows from
     * arriveSucc alone.
     */
    private static void sms(int spid, LocalDate day, long arriveSucc) throws Exception {
        sql("insert into sms_sp_province_summary(spid, channelid, stat_time, arrive_succ, sp_price) values (?, 701, ?, ?, 400)",
                spid, day.toString(), arriveSucc);
    }

    @Test
    public void tianyiDayMailsYesterdaysClientsAndMovesTheDayBills() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        sms(2001, yesterday, 200);
        sms(2002, yesterday, 900);
        // Beside the MMS traffic, a bill row for spid 9 on the same day is seeded to prove the
        // task replaces that day's rows rather than appending to them.
        sql("insert into mms_sp_province_summary(spid, channelid, stat_time, arrive_succ, sp_price) values (2001, 801, ?, 50, 1000);\n"
                + "insert into sms_day_client_bill_info(spid, `month`, business_type) values (9, ?, 'stale')",
                yesterday.toString(), yesterday.toString());
        main("tianyiDay");
        String sheet = xlsx(mail(TO, "短信业务收入报表（日报）-" + yesterday));
        // The figures agree with arrive_succ times price over 10000: SMS 200 × 400 plus MMS 50 ×
        // 1000 gives 130000, shown as 13.0000, beside 200 + 50 = 250 messages.
        assertTrue(sheet, sheet.contains("丙公司\t250\t13.0000\t"));
        assertFalse(sheet, sheet.contains("丁不统计"));
        List<Map<String, Object>> bills = rows("select spid, business_type, arrive_succ from sms_day_client_bill_info "
                + "where `month` = ? and spid = 2001 order by business_type", yesterday.toString());
        // Ordering by business_type puts the MMS row first, then the SMS row for the same sp.
        assertEquals(2, bills.size());
        assertEquals("mms", bills.get(0).get("business_type"));
        assertEquals(50L, bills.get(0).get("arrive_succ"));
        assertEquals(200L, bills.get(1).get("arrive_succ"));
        // The stale spid 9 row is gone, so the day's bill rows are deleted before the new ones are
        // written.
        assertEquals(0L, value("select count(*) from sms_day_client_bill_info where spid = 9"));
    }

    @Test
    public void tianyiWeekMailsLastWeekBesideTheWeekBefore() throws Exception {
        // previous() is strict, so this is the latest Sunday before today, and last week runs from
        // sunday − 6 to sunday.
        LocalDate sunday = LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.SUNDAY));
        sms(2001, sunday.minusDays(1), 300);
        sms(2001, sunday.minusDays(8), 100);
        main("tianyiWeek");
        String sheet = xlsx(mail(TO, "短信业务收入报表（周报）-" + sunday.minusDays(6) + "至" + sunday));
        // The company row reads this week then last week (300, then 100); the day row for sunday −
        // 1 reads last week then this week (100, then 300). 300 × 400 / 10000 = 12.0000.
        assertTrue(sheet, sheet.contains("丙公司\t300\t100\t12.0000\t") && sheet.contains("周六\t100\t300\t"));
    }

    @Test
    public void tianyiMonthMailsLastMonthBesideTheMonthBefore() throws Exception {
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        sms(2001, first, 500);
        sms(2001, first.minusMonths(1), 100);
        main("tianyiMonth");
        String sheet = xlsx(mail(TO, "短信业务收入报表（月报）-" + first.format(DateTimeFormatter.ofPattern("yyyy-MM"))));
        // 500 × 400 / 10000 = 20.0000, and the first-of-month row lists the earlier month's 100
        // before last month's 500.
        assertTrue(sheet, sheet.contains("丙公司\t500\t100\t20.0000\t1日\t100\t500\t"));
    }
}

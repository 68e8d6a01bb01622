/*
 * Runs the billing jobs through main on a small fixed data set and checks the spreadsheets they
 * mail, the webhook requests they send and the bill rows they write. Before each test, rows()
 * empties the billing tables and seeds one enterprise and one sp (1001) with a webhook address;
 * each test then adds daily rows through summary() and starts one job. The expected money figures
 * treat 10000 price units as 1, so 90 arrivals at sp_price 450 read as 90 × 450 / 10000 = 4.05.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.synchronize.GrossProfitSendSync;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BillTaskTest extends JobTest {

    private static final LocalDate TODAY = LocalDate.now();
    private static final String YESTERDAY = TODAY.minusDays(1).toString();

    @Before
    public void rows() throws Exception {
        // Summary and bill tables are both emptied so that each test's sheets and rows come only
        // from the summaries it adds itself; the webhook setting points the job at a local
        // address.
        clear("sms_system_config", "sms_enterprise", "sms_sp_info", "sms_api_setting", "sms_sp_province_summary",
                "sms_sp_write_off", "sms_client_bill_info", "sms_channel_bill_info", "pa_day_count",
                "sms_send_channel_info", "mms_send_channel_info", "channel_supplier");
        sql("insert into sms_system_config(config_key, `value`) values ('wx_webhook', 'http://127.0.0.1:18080/wecom/cgi-bin/webhook/send?key=test');\n"
                + "insert into sms_enterprise(id, full_name) values (1, '甲公司');\n"
                + "insert into sms_sp_info(id, sp_name, eid, status, billing_type) values (1001, '阿里云计算-甲', 1, 1, 1)");
    }

    /**
     * Adds one day for sp 1001 on channel 701 with submit_succ ten above arriveSucc, so
     * summary(day, 40) reads back as 50 submitted and 40 arrived.
     */
    private static void summary(String day, long arriveSucc) throws Exception {
        sql("insert into sms_sp_province_summary(spid, channelid, stat_time, nettype, submit_succ, arrive_succ, sp_price, channel_price) "
                + "values (1001, 701, ?, 0, ?, ?, 450, 200)", day, arriveSucc + 10, arriveSucc);
    }

    @Test
    public void billSyncMailsTheThreeReportsAndPushesTwo() throws Exception {
        // Besides yesterday's reports the job also sends a per-sp sheet for the day six days back,
        // which this row fills with 50 submitted and 40 arrived.
        String sixDaysAgo = TODAY.minusDays(6).toString();
        summary(YESTERDAY, 90);
        summary(sixDaysAgo, 40);
        // Stub receipts pile up across tests, so the count taken before the run marks where this
        // run's requests begin.
        int pushes = Stubs.received("wecom").size();
        main("billSyncTask");
        String bill = xlsx(mail("bill@localhost", "账单-" + YESTERDAY));
        // 4.05 is yesterday's 90 arrivals at sp_price 450 divided by 10000.
        assertTrue(bill, bill.contains("阿里云计算-甲") && bill.contains("甲公司") && bill.contains("4.05"));
        assertTrue(xlsx(mail("profit@localhost", "阿里云计算报表-" + YESTERDAY)).contains("阿里云计算-甲"));
        assertTrue(xlsx(mail("profit@localhost", "账单-" + sixDaysAgo)).contains("1001\t50\t40"));
        List<JSONObject> wecom = Stubs.received("wecom");
        wecom = wecom.subList(pushes, wecom.size());
        // Four requests in all: those carrying an upload entry name the uploaded file, and every
        // other one must be a reply with errcode 0.
        assertEquals(4, wecom.size());
        List<String> uploaded = new ArrayList<>();
        for (JSONObject r : wecom) {
            if (r.containsKey("upload")) {
                uploaded.add(r.getJSONObject("upload").getString("name"));
            } else {
                assertEquals(0, r.getJSONObject("reply").getIntValue("errcode"));
            }
        }
        assertTrue(uploaded.toString(), uploaded.contains("阿里云计算报表-" + YESTERDAY + ".xlsx")
                && uploaded.contains("spSum-" + sixDaysAgo + ".xlsx"));
    }

    @Test
    public void grossProfitMainMailsTheMonthSoFar() throws Exception {
        // A company name no other test uses, so a match in the sheet can only come from this
        // test's rows.
        sql("update sms_enterprise set full_name = '乙公司'");
        summary(YESTERDAY, 70);
        // the separate start configures the pool itself, as main() does
        ProxoolFacade.shutdown(0);
        GrossProfitSendSync.main(new String[0]);
        String sheet = xlsx(mail("profit@localhost", "账单-" + YESTERDAY));
        // 3.15 is 70 arrivals × 450 / 10000.
        assertTrue(sheet, sheet.contains("乙公司") && sheet.contains("3.15"));
    }

    @Test
    public void billTransferReplacesTheMonthsBills() throws Exception {
        // The month to bill is read from this setting; the March row lies outside it, so its 5
        // arrivals must not be added.
        setting("client_bill_date", "2025-02");
        summary("2025-02-10", 90);
        summary("2025-03-01", 5);
        // The stale February row for sp 9 must be gone after the run, and the channel bill reaches
        // its supplier name through channel 701's supplier_id.
        sql("insert into sms_client_bill_info(spid, sp_name, `month`) values (9, 'stale', '2025-02');\n"
                + "insert into channel_supplier(id, supplier_name) values (1, '供应商甲');\n"
                + "insert into sms_send_channel_info(ID, CHANNEL_NAME, supplier_id) values (701, 'ch-甲', 1);\n"
                + "insert into pa_day_count(channelid, SP_ID, total_time, price, REPORT_SUCC) values ('701', '1001', '2025-02-10', 0.02, 80)");
        main("billTransferTask");
        List<Map<String, Object>> client = rows("select spid, company_name, arrive_succ, income from sms_client_bill_info where `month` = '2025-02'");
        assertEquals(1, client.size());
        assertEquals(1001, client.get(0).get("spid"));
        assertEquals("甲公司", client.get(0).get("company_name"));
        assertEquals(90L, client.get(0).get("arrive_succ"));
        // compareTo is used so that a stored scale such as 4.0500 still equals 4.05.
        assertEquals(0, new BigDecimal("4.05").compareTo((BigDecimal) client.get(0).get("income")));
        Map<String, Object> channel = rows("select * from sms_channel_bill_info where `month` = '2025-02'").get(0);
        assertEquals("供应商甲", channel.get("supplier_name"));
        // 1.6 is the pa_day_count price 0.02 × 80 reports.
        assertEquals(0, new BigDecimal("1.6").compareTo((BigDecimal) channel.get("income")));
    }

    @Test
    public void spCodeMonthMailsLastMonthPerDay() throws Exception {
        // The first day of last month; the mail subject carries only its yyyy-MM part.
        LocalDate first = TODAY.minusMonths(1).withDayOfMonth(1);
        summary(first.toString(), 30);
        main("spCodeMonthTask");
        String sheet = xlsx(mail("profit@localhost", "账单-" + first.format(DateTimeFormatter.ofPattern("yyyy-MM"))));
        // One tab-separated line per day: the date, sp 1001, 40 submitted and 30 arrived.
        assertTrue(sheet, sheet.contains(first + "\t1001\t40\t30"));
    }

    @Test
    public void weekBillMovesLastWeekOnce() throws Exception {
        // 2025-03-05 falls in the week before the one holding 2025-03-12, while 2025-03-10 falls
        // in that same week, so only the 90 arrivals belong to the moved week.
        setting("week_bill_date_monday", "2025-03-12");
        summary("2025-03-05", 90);
        summary("2025-03-10", 5);
        main("weekBillTransferTask");
        // A second run must not add a second row for the same week.
        main("weekBillTransferTask");
        // the week number follows the locale's first-week rule, so only the month part of the key is checked
        List<Map<String, Object>> bills = rows("select `month`, arrive_succ, income from sms_client_bill_info");
        assertEquals(1, bills.size());
        assertTrue(((String) bills.get(0).get("month")).startsWith("2025-03_"));
        assertEquals(90L, bills.get(0).get("arrive_succ"));
    }
}

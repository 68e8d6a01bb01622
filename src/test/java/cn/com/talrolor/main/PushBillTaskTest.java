/*
 * Checks the bill export jobs, which write receivables and payables as CSV files named by kind and
 * day into the push_daily_bill folder. Each test sets the date settings, fills one or more days
 * with day and runs a job, then reads the files back by the names csv builds. PushDailyBillSync
 * and PushDailyCostSync each write a single day. PushDateBill walks a receivables window and a
 * separate payables window.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.util.SystemMessage;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushBillTaskTest extends JobTest {

    /**
     * Receivables line of main account 1001 on 2025-04-02: 90 arrivals at 0.04500 give 4.05000.
     */
    private static final String MAIN_LINE = "2025-04-02,甲公司,主账号甲,1001,,主账号,验证码,生产,计费,否,日结,90,0.04500,4.05000";
    /**
     * Payables line for channel 701 of sp 1001: 80 settled reports at 0.01235 give 0.98800. The
     * login name comes from the channel's template JSON.
     */
    private static final String COST_LINE = "2025-04-02,甲公司,1001,供应商甲,ch-甲,login-甲,自然月账期,80,0.01235,0.98800";

    @Before
    public void rows() throws Exception {
        clear("sms_day_client_bill_info", "sms_sp_info", "sms_enterprise", "sms_sp_user_info", "sms_sp_user_summary",
                "sms_api_socket_sp", "pa_day_count", "sms_send_channel_info", "mms_send_channel_info", "channel_supplier",
                "send_channel_info_excel", "sms_carrier_channel_info", "http_channel_template_config",
                "mms_http_channel_template_config");
        // The whole output folder is removed so that the tests asserting a file does not exist are
        // not fooled by files left from an earlier run.
        FileUtils.deleteQuietly(new File(SystemMessage.getString("push_daily_bill")));
        // Sp 1001 and 1002 differ in billing mode, account type, billing type and self-use flag,
        // which is why their lines show different labels. Sp 1002 also has two users, with roles 0
        // and 2, whose counts split its bill.
        sql("insert into sms_enterprise(id, full_name) values (1, '甲公司');\n"
                + "insert into sms_sp_info(id, sp_name, eid, sub_account_billing_mode, acct_type, test_billing, sms_acct_type, billing_type, selfUseFlag) values "
                + "(1001, '主账号甲', 1, '0', '1', '1', '3', 2, '0'), (1002, '子账号乙', 1, '1', '1', '1', '1', 0, '1');\n"
                + "insert into sms_sp_user_info(id, sp_id, role_id, username, name) values (11, 1002, 0, 'main-b', 'b'), (12, 1002, 2, 'sub-b1', '子账号一');\n"
                + "insert into channel_supplier(id, supplier_name) values (1, '供应商甲');\n"
                + "insert into sms_send_channel_info(ID, CHANNEL_NAME, supplier_id, protocol_type) values (701, 'ch-甲', 1, 4);\n"
                + "insert into send_channel_info_excel(channel_id, bill_type) values ('701', 2);\n"
                + "insert into http_channel_template_config(channelid, channelTemplatevar) values (701, '{\"pwd\":\"x\",\"LoginName\":\"login-甲\"}')");
    }

    /**
     * All five placeholders are bound to the same day: two day-bill rows, two user-summary rows
     * and one channel count row.
     */
    private static void day(String day) throws Exception {
        sql("insert into sms_day_client_bill_info(spid, `month`, arrive_succ, sp_price) values (1001, ?, 90, 0.045), (1002, ?, 10, 0.01235);\n"
                + "insert into sms_sp_user_summary(uid, stat_time, arrive_succ) values (11, ?, 3), (12, ?, 7);\n"
                + "insert into pa_day_count(channelid, SP_ID, total_time, price, REPORT_SUCC) values ('701', '1001', ?, 0.01235, 80)",
                day, day, day, day, day);
    }

    private static File csv(String kind, String day) {
        // Dashes are dropped from the day, so 2025-04-02 gives
        // SMS_Accounts_receivables_20250402.csv.
        return new File(SystemMessage.getString("push_daily_bill"), "SMS_Accounts_" + kind + "_" + day.replace("-", "") + ".csv");
    }

    @Test
    public void pushDailyBillWritesTheDaysMainAndSubAccounts() throws Exception {
        setting("push_bill_date", "2025-04-02");
        day("2025-04-02");
        main("PushDailyBillSync");
        String text = read(csv("receivables", "2025-04-02"));
        assertTrue(text, text.contains(MAIN_LINE + "\n"));
        // Sub account 1002 is billed per user from the user summary, not from its own 10 arrivals.
        // 3 × 0.01235 = 0.03705 is expected as 0.03710, and 7 × 0.01235 = 0.08645 as 0.08650,
        // which matches half-up rounding to four places.
        assertTrue(text, text.contains("2025-04-02,甲公司,子账号乙,1002,0,子账号,行业短信,生产,计费,是,月结,3,0.01235,0.03710\n"));
        assertTrue(text, text.contains("2025-04-02,甲公司,子账号一,1002,sub-b1,子账号,行业短信,生产,计费,是,月结,7,0.01235,0.08650\n"));
    }

    @Test
    public void pushDailyBillDefaultsToYesterday() throws Exception {
        // A blank date setting makes the job fall back to yesterday, so the day's rows are written
        // under yesterday's date.
        setting("push_bill_date", "");
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
        day(yesterday);
        main("PushDailyBillSync");
        assertTrue(read(csv("receivables", yesterday)).contains(yesterday + ",甲公司,主账号甲,1001,"));
    }

    @Test
    public void pushDateBillWritesEachDayAndThePayablesWithLoginNames() throws Exception {
        setting("push_bill_startDate", "2025-04-01");
        setting("push_bill_endDate", "2025-04-02");
        setting("push_cost_startDate", "2025-04-02");
        setting("push_cost_endDate", "2025-04-02");
        day("2025-04-01");
        day("2025-04-02");
        // Receivables cover 04-01 and 04-02, while payables cover only 04-02.
        main("PushDateBill");
        assertTrue(read(csv("receivables", "2025-04-01")).contains("2025-04-01,甲公司,主账号甲,1001,"));
        assertTrue(read(csv("receivables", "2025-04-02")).contains(MAIN_LINE + "\n"));
        // The payables file holds exactly the header and the one cost line, with nothing else.
        assertEquals("日期,企业名称,发送账号ID,供应商名称,通道名称,通道账号,账期类型,结算条数,结算单价,结算金额\n" + COST_LINE + "\n",
                read(csv("payables", "2025-04-02")));
        assertFalse(csv("payables", "2025-04-01").exists());
    }

    @Test
    public void pushDateBillWithoutAStartDateWritesNoReceivables() throws Exception {
        // With a blank receivables start no receivables file is written, yet the payables window
        // is still exported.
        setting("push_bill_startDate", "");
        setting("push_bill_endDate", "2025-04-02");
        setting("push_cost_startDate", "2025-04-02");
        setting("push_cost_endDate", "2025-04-02");
        day("2025-04-02");
        main("PushDateBill");
        assertFalse(csv("receivables", "2025-04-02").exists());
        assertTrue(csv("payables", "2025-04-02").exists());
    }

    @Test
    public void pushDailyCostWritesTheDaysPayables() throws Exception {
        setting("push_cost_date", "2025-04-02");
        day("2025-04-02");
        main("PushDailyCostSync");
        assertTrue(read(csv("payables", "2025-04-02")).contains(COST_LINE + "\n"));
    }

    @Test
    public void pushDailyCostWritesNothingForAnEmptyDay() throws Exception {
        setting("push_cost_date", "2025-04-02");
        // Rows exist only for 04-03, so the job finds nothing on 04-02 and creates no file at all,
        // not even an empty one.
        day("2025-04-03");
        main("PushDailyCostSync");
        assertFalse(csv("payables", "2025-04-02").exists());
    }
}

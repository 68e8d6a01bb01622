/*
 * Checks smsDelayTotalFileSync, which builds an xlsx report of yesterday's delays for the sps it
 * selects and pushes it through the WeCom webhook stub. Each test gives sp 3001 its price, delay
 * row and summary, and the tests differ only in the sp's name. That name decides whether a report
 * is written and sent.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmsDelayTaskTest extends JobTest {

    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * The file name starts with the month number and ends with yesterday's date in yyyyMMdd form.
     */
    private static final File REPORT = new File(SystemMessage.getString("excelFilePath"), YESTERDAY.getMonthValue()
            + "月腾讯每日回执率、成功率统计-" + YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx");

    @Before
    public void rows() throws Exception {
        clear("sms_system_config", "sms_sp_info", "sms_api_setting", "sms_sp_delay_day", "sms_sp_summary");
        FileUtils.deleteQuietly(REPORT);
        // The webhook points at the local stub, so every push is recorded by Stubs.
        sql("insert into sms_system_config(config_key, `value`) values ('wx_webhook', 'http://127.0.0.1:18080/wecom/cgi-bin/webhook/send?key=test');\n"
                + "insert into sms_api_setting(SP_ID, SALEPRICE) values (3001, 0.03);\n"
                + "insert into sms_sp_delay_day(spid, createtime, five_less, ten_less) values (3001, ?, 300, 150);\n"
                + "insert into sms_sp_summary(spid, stat_time, succ, fail, allnumber, arrive_succ) values (3001, ?, 900, 100, 1000, 880)",
                YESTERDAY.toString(), YESTERDAY.toString());
    }

    @Test
    public void smsDelayPushesTheMonthsDelaysToWeCom() throws Exception {
        sql("insert into sms_sp_info(id, sp_name, status) values (3001, '腾讯-天福诺-甲', 1)");
        // The stub's list grows across tests, so only entries added after this size count.
        int before = Stubs.received("wecom").size();
        main("smsDelayTotalFileSync");
        String sheet = xlsx(REPORT);
        // Of 1000 messages, 300 and 150 fall in the two delay buckets; 300 + 150 = 450, which is
        // 45 per cent of 1000.
        assertTrue(sheet, sheet.contains("3001\t0.0300\t腾讯-天福诺-甲\t" + YESTERDAY + "\t1000\t300\t150\t450\t45"));
        List<JSONObject> pushed = Stubs.received("wecom");
        // Two entries are expected: the file upload, then the message whose recorded reply carries
        // errcode 0.
        assertEquals(before + 2, pushed.size());
        assertEquals(REPORT.getName(), pushed.get(before).getJSONObject("upload").getString("name"));
        assertEquals(0, pushed.get(before + 1).getJSONObject("reply").getIntValue("errcode"));
    }

    @Test
    public void smsDelayWithoutItsSpsWritesAndPushesNothing() throws Exception {
        // With a name the job does not select, neither the file nor any push is made.
        sql("insert into sms_sp_info(id, sp_name, status) values (3001, '其他-甲', 1)");
        int before = Stubs.received("wecom").size();
        main("smsDelayTotalFileSync");
        assertFalse(REPORT.exists());
        assertEquals(before, Stubs.received("wecom").size());
    }
}

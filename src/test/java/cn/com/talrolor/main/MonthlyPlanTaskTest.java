/*
 * Runs the monthly plan recharge and the use-number reset through main and checks sms_sp_charge,
 * sms_charge_record and the stubbed fee request. rows() seeds sp 501 priced 0.04 with a plan of
 * 1000 messages, 20 left and 7 used, plus a charge row for 502 whose max_num is 0. Each job acts
 * only relative to its date setting: the recharge on the set day, the reset the day after it.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class MonthlyPlanTaskTest extends JobTest {

    private static final String TODAY = LocalDate.now().toString();
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    @Before
    public void rows() throws Exception {
        clear("sms_sp_charge", "sms_charge_record", "sms_sp_info", "sms_api_setting");
        sql("insert into sms_sp_info(id, sp_name, status) values (501, 'plan-sp', 1);\n"
                + "insert into sms_api_setting(SP_ID, SALEPRICE) values (501, 0.04);\n"
                + "insert into sms_sp_charge(id, sp_id, max_num, leftover_num, use_num) values (1, '501', 1000, 20, 7), (2, '502', 0, 0, 0)");
    }

    @Test
    public void monthlyPlanRechargesOnItsDay() throws Exception {
        setting("monthly_plan_date", TODAY);
        // Fee receipts pile up across tests, so the earlier count marks where this run's requests
        // start.
        int before = Stubs.received("fee").size();
        main("smsMonthlyPlanTask");
        List<JSONObject> fee = Stubs.received("fee");
        // Exactly one push for two charge rows, so the 502 row with max_num 0 sends none.
        assertEquals(before + 1, fee.size());
        JSONObject params = fee.get(before).getJSONObject("params");
        assertEquals("501", params.getString("spid"));
        assertEquals("1000", params.getString("allnumber"));
        // The leftover is set to max_num 1000, not added to it.
        assertEquals(1000, ((Number) value("select leftover_num from sms_sp_charge where id = 1")).intValue());
        Map<String, Object> record = rows("select * from sms_charge_record").get(0);
        assertEquals("501", record.get("sp_id"));
        // chargeafternum 1020 is the 20 left plus the 1000 recharged; amount 40 is 1000 × 0.04.
        assertEquals(1020, ((Number) record.get("chargeafternum")).intValue());
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) record.get("amount")));
        assertEquals("3", record.get("pay_type"));
    }

    @Test
    public void monthlyPlanWaitsForItsDay() throws Exception {
        // A recharge date that has already passed does nothing: no push, no record, leftover still
        // 20.
        setting("monthly_plan_date", YESTERDAY);
        int before = Stubs.received("fee").size();
        main("smsMonthlyPlanTask");
        assertEquals(before, Stubs.received("fee").size());
        assertEquals(0L, value("select count(*) from sms_charge_record"));
        assertEquals(20, ((Number) value("select leftover_num from sms_sp_charge where id = 1")).intValue());
    }

    @Test
    public void cleanUseNumberResetsTheDayAfterItsDate() throws Exception {
        // A date of yesterday means today is the day after, so use_num goes from 7 to 0.
        setting("clean_use_number_date", YESTERDAY);
        main("smsCleanUseNumberTask");
        assertEquals(0L, value("select use_num from sms_sp_charge where id = 1"));
    }

    @Test
    public void cleanUseNumberWaitsOnItsDate() throws Exception {
        // On the date itself the reset waits and use_num stays 7.
        setting("clean_use_number_date", TODAY);
        main("smsCleanUseNumberTask");
        assertEquals(7L, value("select use_num from sms_sp_charge where id = 1"));
    }
}

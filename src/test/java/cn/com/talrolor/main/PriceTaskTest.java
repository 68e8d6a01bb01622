/*
 * Checks the three price jobs against the same sp 301/302 and channel 401 rows, which are set up
 * before each test. priceRecord copies today's sale and channel prices into the daily price
 * tables. priceRecordNew fills summary rows in a date window from the current settings, and
 * priceRecordOld fills them from the prices recorded on each row's own day. Summary prices are
 * read back one column at a time through price.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PriceTaskTest extends JobTest {

    @Before
    public void rows() throws Exception {
        // Each test starts from empty tables. Sp 301 and channel 401 both carry the province 广东,
        // each with its own province net price, while sp 302 has neither.
        clear("sms_api_setting", "sms_sp_info", "sms_send_channel_info", "sms_sp_price", "sms_channel_price",
                "sms_sp_province_summary");
        sql("insert into sms_sp_info(id, sp_name, status, province, provinceNetPrice) values (301, 'sp-a', 1, '广东', 0.03), (302, 'sp-b', 1, null, null);\n"
                + "insert into sms_api_setting(SP_ID, SALEPRICE) values (301, 0.045), (302, 0.05);\n"
                + "insert into sms_send_channel_info(ID, CHANNEL_NAME, price, provinceNetPrice, province) values (401, 'ch-a', 0.02, 0.025, '广东')");
    }

    /**
     * The column name is pasted into the query, so only the fixed column names used in these tests
     * belong here.
     */
    private static BigDecimal price(String column, Object id) throws Exception {
        return (BigDecimal) value("select " + column + " from sms_sp_province_summary where id = ?", id);
    }

    @Test
    public void priceRecordAddsTodaysPricesOnce() throws Exception {
        // A price row for 302 already exists today, so finding exactly two rows afterwards shows
        // the job adds only the missing 301 row and not a second 302.
        sql("insert into sms_sp_price(spid, price, createtime) values ('302', 0.05, curdate())");
        main("priceRecord");
        List<Map<String, Object>> sp = rows("select spid, price, provinceNetPrice from sms_sp_price where createtime = curdate() order by spid");
        assertEquals(2, sp.size());
        assertEquals("301", sp.get(0).get("spid"));
        // compareTo is used instead of equals so that a value stored with another scale, such as
        // 0.0450, still matches.
        assertEquals(0, new BigDecimal("0.045").compareTo((BigDecimal) sp.get(0).get("price")));
        assertEquals(0, new BigDecimal("0.03").compareTo((BigDecimal) sp.get(0).get("provinceNetPrice")));
        Map<String, Object> ch = rows("select channelid, price, provinceNetPrice, province from sms_channel_price where createtime = curdate()").get(0);
        assertEquals("401", ch.get("channelid"));
        assertEquals(0, new BigDecimal("0.025").compareTo((BigDecimal) ch.get("provinceNetPrice")));
        assertEquals("广东", ch.get("province"));
    }

    @Test
    public void priceRecordNewPricesTheWindowScaledAndTheProvinceApart() throws Exception {
        sql("insert into sms_sp_province_summary(id, spid, channelid, stat_time, province) values "
                + "(1, 301, 401, '2025-01-02', '江苏'), (2, 301, 401, '2025-01-03', '广东'), (3, 301, 401, '2025-01-04', '江苏')");
        main("priceRecordNew", "2025-01-01", "2025-01-03");
        // Row 1 lies in the window with province 江苏, so it gets the plain prices scaled by 10000:
        // 0.045 becomes 450 and 0.02 becomes 200.
        assertEquals(0, new BigDecimal(450).compareTo(price("sp_price", 1)));
        assertEquals(0, new BigDecimal(200).compareTo(price("channel_price", 1)));
        // Row 2 is in 广东, the province of both sp 301 and channel 401, so the province net prices
        // are used instead (0.03 becomes 300, 0.025 becomes 250) and nettype is set to 1.
        assertEquals(0, new BigDecimal(300).compareTo(price("sp_price", 2)));
        assertEquals(0, new BigDecimal(250).compareTo(price("channel_price", 2)));
        assertEquals(1, ((Number) value("select nettype from sms_sp_province_summary where id = 2")).intValue());
        // Row 3 falls on 2025-01-04, after the window ends, and is left unpriced.
        assertNull(price("sp_price", 3));
    }

    @Test
    public void priceRecordOldTakesTheRecordedPricesOfThatDay() throws Exception {
        sql("insert into sms_sp_price(spid, price, createtime) values ('301', 0.045, '2025-01-02');\n"
                + "insert into sms_channel_price(channelid, price, provinceNetPrice, province, createtime) values ('401', 0.02, 0.025, '广东', '2025-01-02');\n"
                + "insert into sms_sp_province_summary(id, spid, channelid, stat_time, province) values "
                + "(1, 301, 401, '2025-01-02', '江苏'), (2, 301, 401, '2025-01-02', '广东'), (3, 301, 401, '2025-01-03', '江苏')");
        // Here the recorded prices are taken unscaled: row 1 gets 0.045 and 0.02, and row 2 in 广东
        // gets the channel's province net price of 0.025.
        main("priceRecordOld", "", "");
        assertEquals(0, new BigDecimal("0.045").compareTo(price("sp_price", 1)));
        assertEquals(0, new BigDecimal("0.02").compareTo(price("channel_price", 1)));
        assertEquals(0, new BigDecimal("0.025").compareTo(price("channel_price", 2)));
        // Row 3 is on 2025-01-03, a day with no recorded prices, so it stays unpriced.
        assertNull(price("sp_price", 3));
    }
}

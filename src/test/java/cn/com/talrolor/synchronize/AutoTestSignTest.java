/*
 * Runs the auto_test_sign_all and auto_test_sign_mark tasks against channel 5 and two sign
 * extensions, then reads the messages queued on the Redis list pm_5 in database 3. Sent-sign marks
 * (mld_send_sign) and send counters (sp_sum_flag, sp_sum_*) live in the database named by
 * redis_database. setUp() clears both databases so each test sees only its own run, and queued()
 * checks each message's fields before returning the sorted callMdn values.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** auto_test_sign_all and auto_test_sign_mark: one test SMS per sign extension into the channel queue pm_<id> (Redis 3). */
public class AutoTestSignTest extends JobTest {

    /**
     * Read once with default 0; this is where the job keeps its send marks and counters, apart
     * from the queue database 3.
     */
    private static final int DB = SystemMessage.getInteger("redis_database", 0);

    @Before
    public void setUp() throws Exception {
        clear("sms_send_channel_info", "sms_sign_bypass", "sms_sp_sign_summary", "sms_arrive");
        // Channel 5 has prefix 1069 and a test phone. Sign extension 12 has auto_test 0 and
        // extension 34 has auto_test 1, which is what the mark task filters on.
        sql("insert into sms_send_channel_info(ID, STATUS, MOBILE_PREFIX, AUTO_TEST_PHONE) values (5, 1, '1069', '13800000000');\n"
                + "insert into sms_sign_bypass(sign, mobilechannel, mobile_suffix, status, reporting_status, sign_flag, auto_test) "
                + "values ('甲签名', '5', '12', 1, 1, '0', 0), ('乙签名', '5', '34', 1, 1, '0', 1)");
        try (Jedis r = redis(3)) {
            r.del("pm_5");
        }
        try (Jedis r = redis(DB)) {
            r.del("mld_send_sign", "sp_sum_flag");
            // Counter hashes are named sp_sum_<bucket>, so every key with that prefix is deleted,
            // along with the sp_sum_flag index of buckets.
            r.keys("sp_sum_*").forEach(r::del);
        }
    }

    /** callMdn of each queued message, sorted; checks the message's other fields. */
    private static List<String> queued() {
        List<String> callMdns = new ArrayList<>();
        try (Jedis r = redis(3)) {
            for (String m : r.lrange("pm_5", 0, -1)) {
                JSONObject json = JSON.parseObject(m);
                // Each message goes to the channel's AUTO_TEST_PHONE, from the configured test sp,
                // with content ending in the sign close bracket followed by the configured test
                // text.
                assertEquals("13800000000", json.getString("mdn"));
                assertEquals(SystemMessage.getString("cron_test_sign_spId"), json.getString("spId"));
                assertTrue(json.getString("content").endsWith("】" + SystemMessage.getString("cron_test_sign_sms_content")));
                // callMdn is the channel prefix plus the sign's suffix: 1069 + 12 gives 106912.
                callMdns.add(json.getString("callMdn"));
            }
        }
        Collections.sort(callMdns);
        return callMdns;
    }

    @Test
    public void autoTestSignAllQueuesEverySignAndCountsTheSends() throws Exception {
        main("auto_test_sign_all");
        assertEquals(Arrays.asList("106912", "106934"), queued());
        try (Jedis r = redis(DB)) {
            // A sent sign is marked in mld_send_sign under the field channel_sign_suffix with
            // value "1".
            assertEquals("1", r.hget("mld_send_sign", "5_甲签名_12"));
            assertEquals("1", r.hget("mld_send_sign", "5_乙签名_34"));
            long segments = 0;
            // sp_sum_flag lists the counter buckets; summing every value in each sp_sum_<bucket>
            // gives 2, one segment for each of the two queued messages.
            for (String bucket : r.hkeys("sp_sum_flag")) {
                for (String n : r.hvals("sp_sum_" + bucket)) {
                    segments += Long.parseLong(n);
                }
            }
            assertEquals(2, segments);
        }
    }

    @Test
    public void autoTestSignMarkQueuesOnlyMarkedSigns() throws Exception {
        main("auto_test_sign_mark");
        // Only the sign with auto_test 1 (suffix 34) is queued.
        assertEquals(Collections.singletonList("106934"), queued());
    }

    @Test
    public void sentOrReceivedExtensionsAreSkipped() throws Exception {
        // Extension 34 already has an arrive record for callMdn 106934, and extension 12 is marked
        // as sent below; only the new extension 56 is left to send.
        sql("insert into sms_sign_bypass(sign, mobilechannel, mobile_suffix, status, reporting_status, sign_flag) "
                + "values ('乙签名', '5', '56', 1, 1, '0');\n"
                + "insert into sms_sp_sign_summary(channelid, sign, stat_time) values ('5', '乙签名', curdate());\n"
                + "insert into sms_arrive(CHANNELID, sign, CALLMDN, RESULT, CREATE_TIME) values (5, '乙签名', '106934', 0, now())");
        try (Jedis r = redis(DB)) {
            r.hset("mld_send_sign", "5_甲签名_12", "1");
        }
        main("auto_test_sign_all");
        assertEquals(Collections.singletonList("106956"), queued());
    }

    @Test
    public void withoutTestSpNothingIsQueued() throws Exception {
        String sp = SystemMessage.getString("cron_test_sign_spId");
        // An empty test sp must stop all sends; the setting is put back in finally so later tests
        // see the original value.
        setting("cron_test_sign_spId", "");
        try {
            main("auto_test_sign_all");
        } finally {
            setting("cron_test_sign_spId", sp);
        }
        assertEquals(Collections.emptyList(), queued());
    }
}

/*
 * Drives Main.sync_sp_sign() and UnknownAlarmStrategySync directly rather than through a task
 * name. The sign test checks the per-sp text file that lists own and group signs. The two alarm
 * tests seed strategies, channels, sps and today's summaries, run sync() once, and compare the set
 * of alarmContent strings pushed to the Redis list alarm_log in database 0.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.synchronize.UnknownAlarmStrategySync;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The public calls that no task reaches. */
public class UnreachedCallsTest extends JobTest {

    @Test
    public void syncSpSignWritesOwnAndGroupSignsPerSp() throws Exception {
        // Clearing the three tables keeps signs from other tests out of the file, whose content is
        // matched line by line.
        clear("sms_sp_info", "sms_sp_signture", "sms_sp_sign_group");
        // Sp 301 has its own sign (sp_id '301') and is in group 8; sp 302 is only in group 8, so
        // it should get only the group sign, whose row has a null sp_id.
        sql("insert into sms_sp_info(id, sp_name, sign_gid) values (301, 'sp-a', '8'), (302, 'sp-b', '8');\n"
                + "insert into sms_sp_sign_group(ID, status) values (8, 0);\n"
                + "insert into sms_sp_signture(sp_id, gid, signture) values ('301', 0, '自签'), (null, 8, '组签')");
        // The old file is removed first so the read below sees only what this run wrote.
        syncFile("sp_sign/sp_sign_file").delete();
        Main.sync_sp_sign();
        String file = read(syncFile("sp_sign/sp_sign_file"));
        // Own signs come before group signs in the comma-joined list for an sp that has both.
        assertTrue(file.contains("spId=301\tsigns=自签,组签\n"));
        assertTrue(file.contains("spId=302\tsigns=组签\n"));
    }

    @Test
    public void unknownAlarmPushesTheStrategiesOverTheirThresholds() throws Exception {
        // Clearing sms_sp_province_summary keeps traffic from other tests out of today's totals,
        // which the thresholds are judged on.
        clear("sms_unknown_alarm_strategy", "sms_unknown_alarm_sp", "sms_sp_province_summary", "sms_send_channel_info",
                "sms_sp_info");
        // strategy 1 watches channel 41 as a whole, strategy 2 the pair channel 42 / sp 402
        sql("insert into sms_send_channel_info(id, channel_name) values (41, 'ch-u'), (42, 'ch-v');\n"
                + "insert into sms_sp_info(id, sp_name) values (401, 'sp-u'), (402, 'sp-v');\n"
                + "insert into sms_unknown_alarm_strategy(id, name, unknown_count, unknown_rate, channel_id, alarm_content, status) "
                + "values (1, 'st', 10, 5, 41, '{name}:{channelId}:{spId}', 0), (2, 'sp', 10, 5, 42, '{name}:{spId}', 0);\n"
                + "insert into sms_unknown_alarm_sp(strategy_id, sp_id) values (2, '402');\n"
                + "insert into sms_sp_province_summary(spid, channelid, stat_time, submit_succ, submit_fail, arrive_succ) "
                + "values (401, 41, curdate(), 90, 10, 50), (402, 42, curdate(), 100, 0, 0)");
        try (Jedis r = redis(0)) {
            // The alarm list and each strategy's unknown_alarm_<id> key are removed so nothing
            // from an earlier run carries over.
            r.del("alarm_log", "unknown_alarm_1", "unknown_alarm_2");
            new UnknownAlarmStrategySync().sync();
            Set<String> contents = new HashSet<>();
            for (String msg : r.lrange("alarm_log", 0, -1)) {
                JSONObject alarm = JSONObject.parseObject(msg);
                // Every alarm the strategies push carries alarmType "19".
                assertEquals("19", alarm.getString("alarmType"));
                contents.add(alarm.getString("alarmContent"));
            }
            // The placeholders expand as the assertion shows: {channelId} becomes id-name
            // ("41-ch-u") and {spId} a bracketed list of sp ids ("[401]").
            assertEquals(new HashSet<>(Arrays.asList("st:41-ch-u:[401]", "sp:[402]")), contents);
            // After an alarm the strategy's key has a positive TTL, so sync() sets it with an
            // expiry.
            assertTrue(r.ttl("unknown_alarm_1") > 0);
        }
    }

    @Test
    public void unknownAlarmNamesEachChannelsOwnSps() throws Exception {
        clear("sms_unknown_alarm_strategy", "sms_unknown_alarm_sp", "sms_sp_province_summary", "sms_send_channel_info",
                "sms_sp_info");
        // two channels over their thresholds, a strategy with no channel, and a pair strategy under its own
        sql("insert into sms_send_channel_info(id, channel_name) values (41, 'ch-u'), (43, 'ch-w');\n"
                + "insert into sms_sp_info(id, sp_name) values (401, 'sp-u'), (403, 'sp-w');\n"
                + "insert into sms_unknown_alarm_strategy(id, name, unknown_count, unknown_rate, channel_id, alarm_content, status) "
                + "values (1, 'st', 10, 5, 41, '{name}:{channelId}:{spId}', 0), (3, 'st3', 10, 5, 43, '{name}:{channelId}:{spId}', 0), "
                + "(4, 'none', 10, 5, null, '{name}', 0), (2, 'sp', 1000, 99, 43, '{name}:{spId}', 0);\n"
                + "insert into sms_unknown_alarm_sp(strategy_id, sp_id) values (2, '403');\n"
                + "insert into sms_sp_province_summary(spid, channelid, stat_time, submit_succ, submit_fail, arrive_succ) "
                + "values (401, 41, curdate(), 90, 10, 50), (403, 43, curdate(), 90, 10, 50)");
        try (Jedis r = redis(0)) {
            // Keys for all four strategy ids are removed because this test seeds strategies 1 to
            // 4.
            r.del("alarm_log", "unknown_alarm_1", "unknown_alarm_2", "unknown_alarm_3", "unknown_alarm_4");
            new UnknownAlarmStrategySync().sync();
            Set<String> contents = new HashSet<>();
            for (String msg : r.lrange("alarm_log", 0, -1)) {
                contents.add(JSONObject.parseObject(msg).getString("alarmContent"));
            }
            // Only strategies 1 and 3 fire, each naming just the sp seen on its own channel;
            // strategy 4 with a null channel and strategy 2, whose 1000/99 thresholds sp 403 does
            // not reach, push nothing.
            assertEquals(new HashSet<>(Arrays.asList("st:41-ch-u:[401]", "st3:43-ch-w:[403]")), contents);
        }
    }
}

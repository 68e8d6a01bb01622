/*
 * Seeds the database, Redis and the sync folders once, runs the full refresh a single time in
 * runOnce, and lets each test read one group of its outputs: gateway sync files, Redis keys,
 * fail-record folders, mails and stubbed HTTP requests, and rewritten table rows. As every test
 * reads the results of that one run, they depend on runOnce rather than on one another. The seed
 * holds the edge cases on purpose: a disabled channel and one owned by another server, more
 * channels than the Redis pool, a full batch of templates without signs, a failing white word
 * query, and both fresh and expired time-outs.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import javax.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The full refresh (Main with no argument), run once on a few rows; each test reads one group of its outputs. */
public class FullRefreshTest extends JobTest {

    /**
     * Compact yyyyMMdd date, as used in the per-day Redis keys such as times_<day>_41 and
     * stat_<day>_timeout_count_11.
     */
    static final String TODAY = LocalDate.now().toString().replace("-", "");
    /**
     * Stands for the white word file of an earlier run; because runOnce makes the white word query
     * fail, the file must still hold exactly this text afterwards.
     */
    static final String EARLIER_WHITE_WORDS = "{\"words\":{\"3_10\":\"白名单词\"},\"spId\":\"101\"}\n";

    @BeforeClass
    public static void runOnce() throws Exception {
        // sign_times 3 pairs with the run count of 2 set in Redis below, so this run is the third
        // and writes the sign files; local_server_id 1 decides which channels belong to this
        // server.
        setting("sign_times", "3");
        setting("audit_alarm_type", "2");
        setting("local_server_id", "1");
        clear("sms_sp_info", "sms_api_setting", "sms_api_socket_sp", "sms_send_channel_info", "sms_carrier_channel_info",
                "mms_send_channel_info", "aim_send_channel_info", "sms_white_object", "inter_code", "sms_masterplate",
                "sms_sensitive_word", "sms_data_dictionary", "sms_keyword_group", "sms_keyword_item",
                "sms_channel_sign_chatbot", "sms_channel_reply_sp_map", "kp_aim_account", "sms_times_limit",
                "sms_sp_special_config", "alarm_channel_queue_size", "sms_sign_bypass", "sms_sp_signture",
                "sms_sp_sign_group", "sms_system_config", "sms_send_task", "sms_api_audit_task", "sms_alarm_email",
                "sms_alarm_phone", "sp_history_price", "channel_history_price", "sms_sp_summary", "mms_sp_summary",
                "sms_sp_province_summary", "tmp_delete_table", "pa_day_count", "template_local", "sms_send_pm_info",
                "sms_beauty_phone");
        // Key rows: channel 11 is enabled with no server and pm 1, channel 12 is disabled, channel
        // 13 belongs to server '21'; the price change of 12500 takes effect today against a
        // province summary still at 10000; and the pa_day_count row for channel 200 has no price
        // yet.
        sql("insert into sms_sp_info(id, sp_name, status, keyword_group_id) values (101, 'sp-full', 1, '5');\n"
                + "insert into sms_api_setting(sp_id, saleprice) values (101, 1);\n"
                + "insert into sms_send_channel_info(id, channel_name, status, protocol_type, pm_id, server_id) "
                + "values (11, 'ch-on', 1, 1, 1, null), (12, 'ch-off', 0, 1, null, null), (13, 'ch-other', 1, 1, null, '21');\n"
                + "insert into sms_carrier_channel_info(id, ip, port, loginname, password) "
                + "values (11, '10.0.0.11', 7890, 'login11', 'pw'), (13, '10.0.0.13', 7890, 'login13', 'pw');\n"
                + "insert into sms_send_pm_info(id, NAME, VERSION) values (1, 'pm-1', 'v1');\n"
                + "insert into sms_white_object(spID, mdn) values ('101', '13900000001');\n"
                + "insert into inter_code(inter_code, chinese) values ('0086', '中国');\n"
                + "insert into sms_masterplate(sp_id, content, api_valid, status) values (101, '验证码模板', 1, 0);\n"
                + "insert into sms_data_dictionary(id, type, isTongyin, status) values (1, 'senstiveWord', '0', 1);\n"
                + "insert into sms_sensitive_word(spid, type, strategy, content, status) values ('101', 1, '1', '违禁词', 1);\n"
                + "insert into sms_keyword_group(id, type, state, unicom_channel, unicom_suffix) values (5, 0, 0, '11', '88');\n"
                + "insert into sms_keyword_item(groupId, keyword) values (5, '优惠');\n"
                + "insert into sms_channel_sign_chatbot(channelid, sign, chatbot) values (11, '签名A', 'bot-a');\n"
                + "insert into sms_channel_reply_sp_map(channel_id, hide_no, sp_id) values (11, '1069001', 101);\n"
                + "insert into kp_aim_account(aim_account, sp_id, status) values ('aim-acc', 101, 0);\n"
                + "insert into sms_times_limit(limit_type, limit_key, limit_value) values (1, 'limit_ip_101', '5'), (3, '101', '100');\n"
                + "insert into sms_sp_special_config(sp_id, unknown, deduct_flag) values ('101', '3', 1);\n"
                + "insert into alarm_channel_queue_size(channel_id, alarm_queue_size) values (11, '500');\n"
                + "insert into sms_sign_bypass(sign, unicomchannel, user_suffix) values ('签名A', '11', '01');\n"
                + "insert into sms_sp_sign_group(ID, status) values (7, 0);\n"
                + "insert into sms_sp_signture(sp_id, gid, signture, sp_sign_extend) values ('101', 0, '签名A', '66'), (null, 7, '组签名', '77');\n"
                + "insert into sms_system_config(config_key, value) values ('audit_alarm', 'true'), ('audit_template_alarm', 'true');\n"
                + "insert into sms_send_task(status) values (0);\n"
                + "insert into sms_api_audit_task(STATUS, AUDIT_TIME) values (1, '2020-01-01 00:00:00');\n"
                + "insert into sms_alarm_email(server_host, send_email, receive_email, mail_password, subject) "
                + "values ('127.0.0.1', 'alarm@localhost', 'ops@localhost', 'password', 'audit alarm');\n"
                + "insert into sp_history_price(spid, sp_price, old_price, otype, effecttime, status) values ('101', 12500, 1, '0', curdate(), 0);\n"
                + "insert into sms_sp_summary(spid, stat_time, arrive_succ, arrive_fail) values (101, curdate(), 7, 3);\n"
                + "insert into sms_sp_province_summary(spid, stat_time, sp_price) values (101, curdate(), 10000);\n"
                + "insert into pa_day_count(channelid, SP_ID, total_time, intertype, otype) values ('200', '101', curdate(), 1, '1')");
        // more enabled channels than the Redis pool holds (64): the report time-outs take a connection for each
        for (int id = 200; id < 265; id++) {
            // Ids 200 to 264 give 65 channels, each with protocol_type 2 and price 0.03; channel
            // 200 is also the one whose arrive time-outs and pa_day_count price are checked.
            sql("insert into sms_send_channel_info(id, channel_name, status, protocol_type, price) values (?, ?, 1, 2, 0.03)",
                    id, "ch-" + id);
        }

        // a full batch (200) of templates with no sign to find, then one with a sign
        for (int id = 1; id <= 200; id++) {
            // Ids 1 to 200 fill one whole batch with content that has no bracketed sign, so the
            // job has to move on to the next batch to reach id 201.
            sql("insert into template_local(id, content, status) values (?, '无签名内容', 1)", id);
        }
        sql("insert into template_local(id, content, status) values (201, '【签名B】内容', 1)");

        // The sync folder and the three fail-record folders are removed first, so every file the
        // tests read was written by this run.
        File sfp = new File(SystemMessage.getString("sync_file_path"));
        FileUtils.deleteQuietly(sfp);
        for (String p : new String[] {"submit_fail_path", "arrive_fail_path", "submit_norpt_path"}) {
            FileUtils.deleteQuietly(new File(SystemMessage.getString(p)));
        }
        // files of an earlier run: a temp file of a number since deleted, and the white words
        FileUtils.write(syncFile("beautiful/beautiful_phone.tmp"), "13900000009\n", StandardCharsets.UTF_8);
        FileUtils.write(syncFile("sp_white_word/sp_white_word"), EARLIER_WHITE_WORDS, StandardCharsets.UTF_8);
        try (Jedis r = redis(0)) {
            // flushAll empties every Redis database before the seed keys go in.
            r.flushAll();
            // system_id 40 is expected to rise to 41, the id used in the run-count key below and
            // written to the getInternalID file.
            r.set("system_id", "40");
            // the 3rd run of the day on machine 41
            r.set("times_" + TODAY + "_41", "2");
            // Both audit alarm counters start at 2; after the alarms are sent
            // audit_task_alarm_time must read 0, and the no-send count of 1 appears in the alarm
            // SMS text.
            r.set("audit_task_alarm_time", "2");
            r.set("audit_template_alarm_time", "2");
            r.set("auditTaskNoSendAlarmCount", "1");
            // A Java-serialized SendRequest is stored under smt_t1 in database 5, and
            // submit_timeout_11 dates it 4,000,000 ms (about 67 minutes) back, old enough for the
            // job to turn it into a submit fail record, a no-report record and a timeout count of
            // 1 for channel 11.
            SendRequest req = new SendRequest();
            req.setChannelId("11");
            req.setTaskId("T-timeout");
            req.setMdn("13800000001");
            req.setContent("【签名A】超时内容");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(req);
            }
            r.select(5);
            r.set("smt_t1".getBytes(StandardCharsets.UTF_8), bytes.toByteArray());
            r.hset("submit_timeout_11", "smt_t1", String.valueOf(System.currentTimeMillis() - 4000000L));
            // report time-outs: arrive_timeout_minutes is 300
            r.hset("arrive_timeout_200", "arv_recent", String.valueOf(System.currentTimeMillis() - 600000L));
            r.hset("arrive_timeout_200", "arv_old", String.valueOf(System.currentTimeMillis() - 6 * 3600000L));
            r.select(3);
            // The queue of disabled channel 12 in database 3; its message has size 2, so draining
            // it must give two submit records and two offline arrive-fail records and leave the
            // list empty.
            r.lpush("pm_12", "{\"spId\":\"101\",\"taskId\":\"T-off\",\"content\":\"离线内容\",\"mdn\":\"13900000002\",\"size\":\"2\"}");
        }
        // the white word query fails
        sql("rename table sms_white_word_type to sms_white_word_type_away");
        try {
            main();
        } finally {
            // Renamed back in finally so the table is there again for later tests even when main
            // throws.
            sql("rename table sms_white_word_type_away to sms_white_word_type");
        }
    }

    @Test
    public void gatewaySyncFilesCarryTheRows() throws Exception {
        assertTrue(read(syncFile("sp/sp_file")).contains("spId=101\tspName=sp-full"));
        // Channel lines join id, ip, port and login name with %#%.
        assertTrue(read(syncFile("channel/channel_connect")).startsWith("11%#%10.0.0.11%#%7890%#%login11%#%"));
        assertEquals("101,13900000001\n", read(syncFile("white/white_object")));
        assertEquals("0086,中国\n", read(syncFile("CountryCode/country")));
        assertTrue(read(syncFile("audit_template/audit_template")).matches("101,\\d+,验证码模板\n"));
        assertTrue(read(syncFile("word/audit_word")).contains("\"content\":\"违禁词\""));
        // Keyword group 5 as one semicolon-separated line: sp 101, unicom channel 11, suffix 88
        // and the keyword 优惠, with the other fields empty.
        assertEquals("101;11;;;88;;;;;;优惠\n", read(syncFile("sp_keyword_group/keyword_group")));
        assertEquals("bot-a,签名A\n", read(syncFile("sms_chatbot/11/chatbot")));
        JSONObject map = JSONObject.parseObject(read(syncFile("channelReplySpMap/channelReplySpMap")).trim());
        assertEquals("1069001", map.getString("hideNo"));
        assertEquals("101", map.getString("spId"));
        assertTrue(read(syncFile("aim_account/aim_account")).contains("aim-acc"));
        assertEquals("100", JSONObject.parseObject(read(syncFile("limit/TimesLimit"))).getString("101"));
        // The .done marker must exist next to sp_file after the run.
        assertTrue(syncFile("sp/sp_file.done").exists());
    }

    @Test
    public void channelFilesHoldEachChannelOnceAndOnlyThisServersOwn() throws Exception {
        // local_server_id 1 is not server 21
        assertFalse(("\n" + read(syncFile("channel/channel_connect"))).contains("\n13%#%"));
        // Only channel 11 has a pm_id, so the access file holds one line with pm-1's name and
        // version.
        assertEquals("{\"name\":\"pm-1\",\"id\":\"11\",\"version\":\"v1\"}\n",
                read(syncFile("channel_access_info/channel")));
    }

    @Test
    public void anEmptyTableEmptiesItsFileAndAFailedQueryKeepsIt() throws Exception {
        // An empty table gives an empty file, not the number left in the earlier temp file.
        assertEquals("", read(syncFile("beautiful/beautiful_phone")));
        // The failed query leaves the earlier file as it was.
        assertEquals(EARLIER_WHITE_WORDS, read(syncFile("sp_white_word/sp_white_word")));
    }

    @Test
    public void redisKeysAreSet() throws Exception {
        try (Jedis r = redis(0)) {
            assertEquals("41", r.get("system_id"));
            assertEquals("41", read(syncFile("getInternalId/getInternalID")));
            assertEquals("5", r.get("limit_ip_101"));
            assertEquals("3", JSONObject.parseObject(r.get("spspecial_101")).getString("unknown"));
            // ttl returns -1 for a key without expiry and -2 for a missing one, so a positive
            // value shows the job set an expiry.
            assertTrue(r.ttl("spspecial_101") > 0);
            // alarmNum comes from alarm_queue_size 500 of channel 11.
            assertEquals("500", JSONObject.parseObject(r.hget("queue_size_alarm_config", "11")).getString("alarmNum"));
        }
    }

    @Test
    public void signFilesOnTheThirdRun() throws Exception {
        try (Jedis r = redis(0)) {
            // The run count moves from the seeded 2 to 3.
            assertEquals("3", r.get("times_" + TODAY + "_41"));
        }
        // The sign bypass row for 签名A with unicom channel 11 and user suffix 01.
        assertEquals("11;;;01;;;;;;签名A;0;0;;;\n", read(syncFile("sign_channel/sign_channel")));
        // The sp's own sign extension 66 goes to the _new file, the group 7 sign to the _sub file.
        JSONObject own = JSONObject.parseObject(read(syncFile("sp_sign_extend/sp_sign_extend_new")).trim());
        assertEquals("101", own.getString("sp_id"));
        assertEquals("66", own.getString("sp_sign_extend"));
        JSONObject group = JSONObject.parseObject(read(syncFile("sp_sign_extend/sp_sign_extend_sub")).trim());
        assertEquals("7", group.getString("gid"));
        assertEquals("组签名", group.getString("sign"));
    }

    @Test
    public void timedOutSubmitAndOfflineQueueBecomeFailRecords() throws Exception {
        List<String> submit = lines("submit_fail_path");
        // Exactly one record for the timed-out submit, whose status text is DELIVRD.
        assertEquals(1, submit.stream().filter(l -> l.startsWith("TASKID=T-timeout\t") && l.contains("DESC=DELIVRD")).count());
        // Two records, one for each unit of the queued message's size 2.
        assertEquals(2, submit.stream().filter(l -> l.startsWith("TASKID=T-off\tMESSAGEID=T-off_13900000002_")).count());
        assertEquals(2, lines("arrive_fail_path").stream()
                .filter(l -> l.contains("MESSAGEID=T-off_13900000002_") && l.contains("DESC=offline")).count());
        assertTrue(lines("submit_norpt_path").stream().anyMatch(l -> l.startsWith("TASKID=T-timeout\t")));
        try (Jedis r = redis(0)) {
            assertEquals("1", r.get("stat_" + TODAY + "_timeout_count_11"));
            r.select(5);
            assertFalse(r.exists("smt_t1"));
            assertNull(r.hget("submit_timeout_11", "smt_t1"));
            r.select(3);
            assertEquals(0L, (long) r.llen("pm_12"));
        }
    }

    @Test
    public void auditAlarmsGoByMailAndTheNoSendAlarmBySms() throws Exception {
        List<String> bodies = new ArrayList<>();
        for (MimeMessage m : Stubs.mails()) {
            // Every mail must go to the receive address seeded in sms_alarm_email.
            assertEquals("ops@localhost", m.getAllRecipients()[0].toString());
            bodies.add(m.getContent().toString());
        }
        assertTrue(bodies.contains("【告警】待审核任务1条，待审核接口任务0条"));
        assertTrue(bodies.contains("【告警】待审核模板1条"));
        List<JSONObject> sms = Stubs.received("sms");
        // Only the no-send alarm goes out by SMS.
        assertEquals(1, sms.size());
        JSONObject params = sms.get(0).getJSONObject("params");
        assertEquals("13000000000", params.getString("UserNumber"));
        assertEquals("【告警】local-test审核通过或者驳回状态未发送数量1", params.getString("MessageContent"));
        try (Jedis r = redis(0)) {
            assertEquals("0", r.get("audit_task_alarm_time"));
        }
    }

    @Test
    public void priceChangeAndMonthlySummary() throws Exception {
        // The sp_price 12500 read as 12500 / 10000 = 1.25, and the price change row is marked
        // status 1 once applied.
        assertEquals(0, new BigDecimal("1.25").compareTo((BigDecimal) value("select saleprice from sms_api_setting where sp_id = 101")));
        assertEquals(1, value("select status from sp_history_price where spid = '101'"));
        // today's summary takes the new price, read after the change
        assertEquals(0, new BigDecimal("12500").compareTo((BigDecimal) value("select sp_price from sms_sp_province_summary where spid = 101")));
        try (Jedis r = redis(0)) {
            // The changed sp is pushed onto the sync_balance list.
            assertEquals("101", JSONObject.parseObject(r.lindex("sync_balance", 0)).getString("spId"));
        }
        List<JSONObject> summary = Stubs.received("summary");
        assertEquals(1, summary.size());
        JSONObject params = summary.get(0).getJSONObject("params");
        assertEquals("local-test", params.getString("system_title"));
        JSONObject month = JSON.parseArray(params.getString("data")).getJSONObject(0);
        // The month's figures come from today's sms_sp_summary row: time in yyyy-MM form, 7
        // arrived and 3 failed.
        assertEquals(LocalDate.now().toString().substring(0, 7), month.getString("time"));
        assertEquals("7", month.getString("succ"));
        assertEquals("3", month.getString("fail"));
    }

    @Test
    public void moreChannelsThanTheRedisPoolStillReachTheLastSteps() throws Exception {
        // the PA day prices come after the report time-outs
        assertEquals(0, new BigDecimal("0.03").compareTo((BigDecimal) value("select price from pa_day_count where channelid = '200'")));
    }

    @Test
    public void reportTimeOutsWaitTheConfiguredMinutes() throws Exception {
        try (Jedis r = redis(0)) {
            r.select(5);
            // The 10-minute-old entry is kept while the 6-hour-old one is removed.
            assertNotNull(r.hget("arrive_timeout_200", "arv_recent"));
            assertNull(r.hget("arrive_timeout_200", "arv_old"));
        }
    }

    @Test
    public void templatesAfterAFullBatchWithoutSignsGetTheirSign() throws Exception {
        // The sign is taken from the bracketed start of the content.
        assertEquals("【签名B】", value("select sign from template_local where id = 201"));
    }

    /** Every line of the files in the folder of that setting. */
    static List<String> lines(String pathSetting) throws Exception {
        List<String> lines = new ArrayList<>();
        // listFiles gives null for a missing folder, which leaves the list empty; files come in no
        // set order, so tests only count or search the lines.
        File[] files = new File(SystemMessage.getString(pathSetting)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            lines.addAll(FileUtils.readLines(files[i], StandardCharsets.UTF_8));
        }
        return lines;
    }
}

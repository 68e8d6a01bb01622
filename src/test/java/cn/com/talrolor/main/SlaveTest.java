/*
 * Checks the slave task, which runs the sync_all step. It writes sync files such as sp_file but
 * sends no summary or sms stub requests and leaves the audit alarm key as it is. The signature
 * channel file is written only on every third run, and the runs are counted in a Redis key named
 * after the day and the machine id read from getInternalID.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** `slave` runs sync_all alone; sync_all ends with the exceTimes gate of the signature files. */
public class SlaveTest extends JobTest {

    /**
     * Today's run counter for machine 9; its name uses the date without dashes.
     */
    static final String COUNTER = "times_" + LocalDate.now().toString().replace("-", "") + "_9";

    @BeforeClass
    public static void signEveryThirdRun() throws Exception {
        // Set once for the class, so every slave run in these tests signs only every third time.
        setting("sign_times", "3");
    }

    @Before
    public void rows() throws Exception {
        clear("sms_sp_info", "sms_api_setting", "sms_sign_bypass", "sms_sp_summary", "mms_sp_summary",
                "sms_system_config", "sms_send_task", "sms_api_audit_task", "sms_alarm_phone");
        sql("insert into sms_sp_info(id, sp_name, status) values (201, 'sp-slave', 1);\n"
                + "insert into sms_sign_bypass(sign, mobilechannel) values ('签名S', '31');\n"
                + "insert into sms_sp_summary(spid, stat_time, arrive_succ) values (201, curdate(), 5);\n"
                + "insert into sms_system_config(config_key, value) values ('audit_alarm', 'true');\n"
                + "insert into sms_send_task(status) values (0);\n"
                + "insert into sms_alarm_phone(phone) values ('13100000000')");
        // Clearing the sync folder lets the sign test tell whether the file was written at all.
        FileUtils.deleteQuietly(new File(SystemMessage.getString("sync_file_path")));
        // machine id 9
        FileUtils.writeStringToFile(syncFile("getInternalId/getInternalID"), "9", "UTF-8");
        try (Jedis r = redis(0)) {
            // flushAll empties every Redis database, so the run counter starts from zero.
            r.flushAll();
            // A run must leave this value as it is.
            r.set("audit_task_alarm_time", "30");
        }
    }

    @Test
    public void slaveWritesTheSyncFilesButNoExtraStep() throws Exception {
        main("slave");
        assertTrue(read(syncFile("sp/sp_file")).contains("spId=201\tspName=sp-slave"));
        assertTrue(Stubs.received("summary").isEmpty());
        assertTrue(Stubs.received("sms").isEmpty());
        try (Jedis r = redis(0)) {
            assertEquals("30", r.get("audit_task_alarm_time"));
        }
    }

    @Test
    public void signFilesOnlyOnEverySignTimesthRun() throws Exception {
        File signFile = syncFile("sign_channel/sign_channel");
        main("slave");
        main("slave");
        // The first two runs leave no sign file.
        assertFalse(signFile.exists());
        main("slave");
        // The third run writes the signature 签名S with mobile channel 31.
        assertEquals(";31;;;;;;;;签名S;0;0;;;\n", read(signFile));
        try (Jedis r = redis(0)) {
            assertEquals("3", r.get(COUNTER));
            // The counter is set to expire within a day.
            assertTrue(r.ttl(COUNTER) > 0 && r.ttl(COUNTER) <= 86400);
        }
    }
}

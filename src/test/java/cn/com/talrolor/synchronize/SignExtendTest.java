/*
 * Seeds sign sub-port rows in sp_sign_extend_export with one enterprise, sp 1001 and channel 1,
 * then runs the signExtend, signExtend_today and signSubPortUpload tasks. The export tests check
 * extend_excel_file and the zipped workbook it points to. The upload tests check the request
 * recorded by Stubs.received("import"), the upload_file_info row with otype 4 and the files under
 * unicom_sign_import_dir. setUp() empties the tables, that folder and the Redis key
 * UnicomSignSubPortUpload, so a run only sees what its test seeds.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** signExtend, signExtend_today and signSubPortUpload: the sign sub-port rows of sp_sign_extend_export. */
public class SignExtendTest extends JobTest {

    /**
     * A SQL expression, not a value: signRow() splices it into the insert so the database works
     * out yesterday at noon.
     */
    private static final String YESTERDAY_NOON = "date_sub(curdate(), interval 1 day) + interval 12 hour";
    /**
     * Expected reject text for a sub-port already on record, matched against the error sheet.
     */
    private static final String SUB_PORT_KNOWN = "【子端口】短信子端口数据库中已存在";

    @Before
    public void setUp() throws Exception {
        clear("sp_sign_extend_export", "sms_sp_info", "sms_enterprise", "sp_sign_details", "extend_excel_file",
                "sms_system_config", "sms_send_channel_info", "sms_sp_signture", "upload_file_info");
        sql("insert into sms_enterprise(id, full_name, invoice_code, company_user, company_id_card) "
                + "values (1, '某某科技有限公司', '91310000MA1TEST01', '张三', '310000199001010000');\n"
                + "insert into sms_sp_info(id, sp_name, eid) values (1001, 'sp-a', 1);\n"
                + "insert into sms_send_channel_info(ID, CHANNEL_NAME, UNICOM_PREFIX) values (1, 'ch-1', '10690009')");
        FileUtils.deleteDirectory(unicomDir());
        try (Jedis r = redis(SystemMessage.getInteger("redis_database", 0))) {
            r.del("UnicomSignSubPortUpload");
        }
    }

    private static void signRow(String channel, String callmdn, String createtime) throws Exception {
        // createtime is concatenated into the SQL so expressions such as curdate() run in the
        // database; channel and callmdn are bound.
        sql("insert into sp_sign_extend_export(spid, channelid, callmdn, sign, createtime) values (1001, ?, ?, '测试签名', "
                + createtime + ")", channel, callmdn);
    }

    private static String zipText(File zip) throws Exception {
        // The zip is expected to hold one workbook; only its first entry is read and its rows
        // rendered as one string.
        try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.entries().nextElement())) {
            List<Map<Integer, String>> rows = EasyExcel.read(in).sheet().doReadSync();
            return rows.toString();
        }
    }

    @Test
    public void signExtendZipsYesterdaysRowsPerChannel() throws Exception {
        // Only channels listed in this setting are exported; channel 2's row is three days old, so
        // only channel 1 gets a file.
        sql("insert into sms_system_config(config_key, `value`) values ('extend_export_channel', '1,2')");
        signRow("1", "0901", YESTERDAY_NOON);
        signRow("2", "0902", "date_sub(now(), interval 3 day)");
        main("signExtend");
        List<Map<String, Object>> files = rows("select channelid, count, path from extend_excel_file");
        assertEquals(1, files.size());
        assertEquals("1", files.get(0).get("channelid"));
        assertEquals(1, files.get(0).get("count"));
        File excelDir = new File(SystemMessage.getString("excelFilePath"));
        String text = zipText(new File(excelDir, (String) files.get(0).get("path")));
        assertTrue(text, text.contains("0901") && text.contains("某某科技有限公司") && text.contains("测试签名"));
        // The job leaves no exportSignDetail_ files in the export folder once the zip is made.
        assertEquals(0, excelDir.list((d, n) -> n.startsWith("exportSignDetail_")).length);
    }

    @Test
    public void signExtendTodayTakesOnlyTodaysRows() throws Exception {
        sql("insert into sms_system_config(config_key, `value`) values ('extend_export_channel', '1')");
        // One second after midnight counts as today; yesterday's noon row must be left out.
        signRow("1", "0911", "curdate() + interval 1 second");
        signRow("1", "0912", YESTERDAY_NOON);
        main("signExtend_today");
        Map<String, Object> file = rows("select count, start_time, end_time from extend_excel_file").get(0);
        assertEquals(1, file.get("count"));
        // The file records the whole of today, from 00:00 to 23:59:59, in LocalDateTime's text
        // form.
        assertEquals(LocalDate.now() + "T00:00", String.valueOf(file.get("start_time")));
        assertEquals(LocalDate.now() + "T23:59:59", String.valueOf(file.get("end_time")));
    }

    @Test
    public void withoutExportChannelsNothingIsExported() throws Exception {
        // No extend_export_channel row is seeded, so the job has no channel to export.
        signRow("1", "0921", YESTERDAY_NOON);
        main("signExtend");
        assertEquals(0L, value("select count(*) from extend_excel_file"));
    }

    private static File unicomDir() {
        return new File(SystemMessage.getString("unicom_sign_import_dir"));
    }

    private static void cookie() throws Exception {
        // Two lines are written: an agent string and a bearer token; the upload tests need this
        // file before the task runs.
        FileUtils.writeStringToFile(new File(unicomDir(), "cookie.txt"), "test-agent\nBearer import-token-1\n",
                StandardCharsets.UTF_8);
    }

    @Test
    public void signSubPortUploadSendsTheUnicomWorkbook() throws Exception {
        cookie();
        signRow("1", "0931", YESTERDAY_NOON);
        main("signSubPortUpload");
        List<JSONObject> received = Stubs.received("import");
        // The last recorded request is taken because earlier tests also send imports.
        JSONObject got = received.get(received.size() - 1);
        // Each imported entry is the channel prefix, a slash and the callmdn: 10690009/0931.
        assertEquals(Collections.singletonList("10690009/0931"), got.getJSONArray("imported"));
        String sent = EasyExcel.read(got.getJSONArray("files").getJSONObject(0).getString("saved")).sheet()
                .doReadSync().toString();
        assertTrue(sent, sent.contains("某某科技有限公司") && sent.contains("测试签名"));
        // Status "4" marks a fully accepted upload, and a copy named with _succ_ and the channel
        // goes to backup/<yyyyMMdd>.
        assertEquals("4", value("select status from upload_file_info where otype = 4"));
        String day = LocalDate.now().toString().replace("-", "");
        assertTrue(new File(unicomDir(), "backup/" + day).list()[0].contains("_succ_unicomSignSubPort_1_"));
    }

    @Test
    public void signSubPortUploadWritesTheRejectedRowsToAnErrorSheet() throws Exception {
        cookie();
        // With prefix 10690001, extension 0001 is rejected by the import service as already on
        // record, while 0941 is accepted.
        sql("update sms_send_channel_info set UNICOM_PREFIX = '10690001'");
        signRow("1", "0001", YESTERDAY_NOON);
        signRow("1", "0941", YESTERDAY_NOON);
        main("signSubPortUpload");
        Map<String, Object> rec = rows("select status, error_file from upload_file_info where otype = 4").get(0);
        // A partly rejected upload gets status "3" and an error workbook with one row per rejected
        // extension, here just 0001.
        assertEquals("3", rec.get("status"));
        List<Map<Integer, String>> errors = EasyExcel.read((String) rec.get("error_file")).sheet().doReadSync();
        assertEquals(1, errors.size());
        assertTrue(errors.toString(), errors.get(0).containsValue("0001") && errors.get(0).containsValue(SUB_PORT_KNOWN));
    }

    @Test
    public void signSubPortUploadWithoutCookieKeepsTheWorkbookQueued() throws Exception {
        signRow("1", "0951", YESTERDAY_NOON);
        int sent = Stubs.received("import").size();
        main("signSubPortUpload");
        Map<String, Object> rec = rows("select status, file_path from upload_file_info where otype = 4").get(0);
        // Without cookie.txt no request is sent; the record stays at status "1" and its workbook
        // is kept on disk.
        assertEquals("1", rec.get("status"));
        assertTrue(new File((String) rec.get("file_path")).exists());
        assertEquals(sent, Stubs.received("import").size());
    }
}

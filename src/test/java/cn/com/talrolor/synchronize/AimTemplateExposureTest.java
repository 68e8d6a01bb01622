/*
 * Seeds one local template and, per case, a remote template row with a channel config whose JSON
 * carries exposure_url, acc and pwd. It then runs the aimTemplateExposure task and reads
 * aim_template_exposure_summary back as text. The HTTP service from Stubs answers on /exposure,
 * and Stubs.received("exposure") records each request with its reply. Each test runs against the
 * tables cleared in setUp().
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** aimTemplateExposure: the exposure stand-in's figures of audited chuanglan templates → aim_template_exposure_summary. */
public class AimTemplateExposureTest extends JobTest {

    /**
     * Every channel config built by template() points the job at this endpoint on the Stubs HTTP
     * server.
     */
    private static final String URL = "http://" + Stubs.HOST + ":" + Stubs.HTTP_PORT + "/exposure";
    /**
     * Both dates are fixed once when the class loads and are compared with summary_date in the
     * assertions.
     */
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
    private static final String DAY_BEFORE = LocalDate.now().minusDays(2).toString();

    @Before
    public void setUp() throws Exception {
        clear("kp_template_remote", "aim_template_local", "aim_http_channel_template_config", "aim_template_exposure_summary");
        sql("insert into aim_template_local(id, content) values (11, 'local template')");
    }

    private static void template(String factory, String remoteId, int channel, String acc, String pwd) throws Exception {
        // The remote row links to local template 11 with state 0 and audit 1; the config row for
        // the same channel holds the request URL and credentials as JSON.
        sql("insert into kp_template_remote(local_id, channel_id, factory, remote_id, state, audit) values ('11', ?, ?, ?, 0, 1);\n"
                        + "insert into aim_http_channel_template_config(channelid, channelTemplatevar) values (?, ?)",
                channel, factory, remoteId, channel,
                "{\"exposure_url\":\"" + URL + "\",\"acc\":\"" + acc + "\",\"pwd\":\"" + pwd + "\"}");
    }

    /** remote id, day, show/exp/exp-times/click/click-times per row, ordered. */
    private static String summary() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Ordering by summary_date desc, then id, lists yesterday's rows before the day before,
        // and same-day rows in insert order.
        for (Map<String, Object> r : rows("select remote_id, summary_date, show_num, msg_exp_num, msg_exp_times, msg_click_num, "
                + "msg_click_times from aim_template_exposure_summary order by summary_date desc, id")) {
            // Map.values() keeps the select's column order here, giving entries such as [TPL1001,
            // day, 120, 100, 130, 12, 15].
            sb.append(r.values()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void aimTemplateExposureStoresYesterdayAndTheDayBefore() throws Exception {
        template("chuanglan", "TPL1001", 7, "aim-app-1", "aim-secret-1");
        main("aimTemplateExposure");
        // One run stores two rows for the same remote id: the service's figures for yesterday and
        // for the day before.
        assertEquals("[TPL1001, " + YESTERDAY + ", 120, 100, 130, 12, 15];[TPL1001, " + DAY_BEFORE + ", 80, 70, 90, 7, 9];",
                summary());
    }

    @Test
    public void theDayBeforeIsOverwrittenButYesterdayIsInsertedOnEveryRun() throws Exception {
        template("chuanglan", "TPL1001", 8, "aim-app-1", "aim-secret-1");
        // This earlier day-before row (show_num 999) must be replaced, not kept beside the new
        // one.
        sql("insert into aim_template_exposure_summary(local_id, remote_id, channel_id, show_num, summary_date) "
                + "values ('11', 'TPL1001', '8', 999, ?)", DAY_BEFORE);
        main("aimTemplateExposure");
        main("aimTemplateExposure");
        String y = "[TPL1001, " + YESTERDAY + ", 120, 100, 130, 12, 15];";
        // After two runs: two yesterday rows, but a single day-before row carrying the service's
        // figures instead of 999.
        assertEquals(y + y + "[TPL1001, " + DAY_BEFORE + ", 80, 70, 90, 7, 9];", summary());
    }

    @Test
    public void otherFactoriesAndRefusedRequestsStoreNothing() throws Exception {
        template("other", "TPL1001", 9, "aim-app-1", "aim-secret-1");
        template("chuanglan", "TPL1001", 10, "aim-app-1", "wrong-secret");
        template("chuanglan", "TPL1001", 12, "", "aim-secret-1");
        // Stubs.received keeps requests from earlier tests, so the count taken now marks where
        // this run's requests begin.
        int before = Stubs.received("exposure").size();
        main("aimTemplateExposure");
        List<Integer> subCodes = new ArrayList<>();
        for (JSONObject r : Stubs.received("exposure").subList(before, Stubs.received("exposure").size())) {
            subCodes.add(r.getJSONObject("reply").getInteger("subCode"));
        }
        // Only the wrong password reaches the service (signature refused, twice: yesterday and the day before).
        assertEquals(Arrays.asList(1003, 1003), subCodes);
        assertEquals(0L, value("select count(*) from aim_template_exposure_summary"));
    }
}

/*
 * Seeds four sps with leftover counts and alarm rules, runs RemainAlarm.sync() once, and checks
 * the SMS requests recorded by Stubs and the mails it captured. The expected text for both comes
 * from the alrmcontent setting with the sp name and leftover count filled in.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** RemainAlarm.sync(): an SMS (SMS stand-in) and a mail (GreenMail) per sp at or below its alarm threshold. */
public class RemainAlarmTest extends JobTest {

    private static String content(String sp, String left) {
        // {1} takes the sp name and {2} the leftover count, as the job is expected to fill them.
        return SystemMessage.getString("alrmcontent").replace("{1}", sp).replace("{2}", left);
    }

    @Test
    public void remainAlarmWarnsTheSpsAtOrBelowTheirThreshold() throws Exception {
        clear("sms_sp_info", "sms_sp_charge", "sms_remain_alarm");
        // 1001: 50 ≤ 100 with status 1, so SMS and mail. 1002: 500 is over its threshold. 1003:
        // status 0. 1004: 100 equals its threshold but has an empty mdn, so mail only.
        sql("insert into sms_sp_info(id, sp_name) values (1001, 'sp-low'), (1002, 'sp-ok'), (1003, 'sp-off'), (1004, 'sp-mail');\n"
                + "insert into sms_sp_charge(sp_id, leftover_num) values ('1001', 50), ('1002', 500), ('1003', 10), ('1004', 100);\n"
                + "insert into sms_remain_alarm(sp_id, alarm_num, email, mdn, status) values "
                + "('1001', 100, 'low@localhost', '13900000001', 1), ('1002', 100, 'ok@localhost', '13900000002', 1), "
                + "('1003', 100, 'off@localhost', '13900000003', 0), ('1004', 100, 'mail@localhost', '', 1)");
        // Stubs.received("sms") keeps earlier requests, so only entries after this count belong to
        // this run.
        int smsBefore = Stubs.received("sms").size();
        new RemainAlarm().sync();

        List<String> sms = new ArrayList<>();
        for (JSONObject r : Stubs.received("sms").subList(smsBefore, Stubs.received("sms").size())) {
            JSONObject p = r.getJSONObject("params");
            sms.add(p.getString("UserNumber") + " " + p.getString("MessageContent"));
        }
        assertEquals(Collections.singletonList("13900000001 " + content("sp-low", "50")), sms);

        List<String> mails = new ArrayList<>();
        for (MimeMessage m : Stubs.mails()) {
            // The body is the text of the first part of the multipart message.
            String body = (String) ((Multipart) m.getContent()).getBodyPart(0).getContent();
            mails.add(m.getAllRecipients()[0] + " " + m.getSubject() + " " + body);
        }
        // Sorted because the order of the mails is not fixed; each is recipient, subject (the
        // title setting) and body.
        Collections.sort(mails);
        String title = SystemMessage.getString("title");
        assertEquals(Arrays.asList("low@localhost " + title + " " + content("sp-low", "50"),
                "mail@localhost " + title + " " + content("sp-mail", "100")), mails);
    }
}

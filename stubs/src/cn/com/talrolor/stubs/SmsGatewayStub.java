// Stand-in for the SMS gateway of send_sms_url (AlarmUtil.sendSms): checks the account, accepts the message.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Data: sms.json {"accounts":[{"SpCode","LoginName","Password"}]}. */
class SmsGatewayStub extends Endpoint {

    private JSONArray accounts = new JSONArray();
    private final AtomicLong taskIds = new AtomicLong(System.currentTimeMillis());

    SmsGatewayStub() {
        super("sms", "/sms/send");
    }

    @Override
    void load(File dataDir) throws IOException {
        JSONArray a = readJson(new File(dataDir, "sms.json")).getJSONArray("accounts");
        accounts = a == null ? new JSONArray() : a;
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        Map<String, String> p = req.form();
        JSONObject logged = new JSONObject(true);
        logged.putAll(p);
        logged.remove("Password");
        record.put("params", logged);

        JSONObject reply = new JSONObject(true);
        if (!known(p.get("SpCode"), p.get("LoginName"), p.get("Password"))) {
            return fail(reply, "1", "unknown account or wrong password");
        }
        if (blank(p.get("MessageContent"))) {
            return fail(reply, "2", "empty MessageContent");
        }
        if (blank(p.get("SerialNumber"))) {
            return fail(reply, "3", "empty SerialNumber");
        }
        List<String> accepted = new ArrayList<String>();
        List<String> rejected = new ArrayList<String>();
        for (String n : String.valueOf(p.get("UserNumber")).split(",")) {
            n = n.trim();
            if (n.matches("1\\d{10}")) {
                accepted.add(n);
            } else if (!n.isEmpty()) {
                rejected.add(n);
            }
        }
        if (accepted.isEmpty()) {
            return fail(reply, "4", "no valid UserNumber");
        }
        String taskId = String.valueOf(taskIds.incrementAndGet());
        record.put("accepted", accepted);
        reply.put("result", "0");
        reply.put("description", "accepted " + accepted.size());
        reply.put("taskid", taskId);
        reply.put("faillist", String.join(",", rejected));
        return reply;
    }

    private boolean known(String spCode, String login, String password) {
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("SpCode").equals(spCode) && a.getString("LoginName").equals(login)
                    && a.getString("Password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject fail(JSONObject reply, String result, String description) {
        reply.put("result", result);
        reply.put("description", description);
        return reply;
    }
}

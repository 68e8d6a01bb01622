// Stand-in for the fee service of feeURL (SmsMonthlyPlanSync): recharges an SP's balance and answers the new balance.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** Data: fee.json {"balances":{"<spid>":<count>}}; an SP not named there starts at 0. */
class FeeStub extends Endpoint {

    final Map<String, Long> balances = new TreeMap<String, Long>();

    FeeStub() {
        super("fee", "/fee");
    }

    @Override
    void load(File dataDir) throws IOException {
        balances.clear();
        JSONObject b = readJson(new File(dataDir, "fee.json")).getJSONObject("balances");
        if (b != null) {
            for (String sp : b.keySet()) {
                balances.put(sp, b.getLong(sp));
            }
        }
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        Map<String, String> p = req.form();
        record.put("params", p);
        JSONObject reply = new JSONObject(true);
        String spid = p.get("spid");
        if (blank(spid)) {
            return fail(reply, "1", "spid is empty");
        }
        long count;
        try {
            count = Long.parseLong(String.valueOf(p.get("allnumber")).trim());
        } catch (NumberFormatException e) {
            return fail(reply, "2", "allnumber is not a number");
        }
        if (count <= 0) {
            return fail(reply, "2", "allnumber must be above 0");
        }
        if (!"recharge".equals(p.get("opertor"))) {
            return fail(reply, "3", "unknown opertor " + p.get("opertor"));
        }
        long left;
        synchronized (balances) {
            Long before = balances.get(spid);
            left = (before == null ? 0 : before) + count;
            balances.put(spid, left);
        }
        reply.put("returnCode", "0");
        reply.put("description", "recharged " + count);
        reply.put("leftover", String.valueOf(left));
        return reply;
    }

    @Override
    Object view() {
        JSONObject v = new JSONObject(true);
        synchronized (balances) {
            v.put("balances", JSON.toJSON(balances));
        }
        v.put("received", super.view());
        return v;
    }

    private static JSONObject fail(JSONObject reply, String code, String description) {
        reply.put("returnCode", code);
        reply.put("description", description);
        return reply;
    }
}

// Stand-in for the monthly-totals collector of sync_url (SystemSendSummarySync): keeps the latest totals per platform and month.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

class SummaryStub extends Endpoint {

    /** system_title -> month -> {succ, fail}. */
    final Map<String, Map<String, JSONObject>> totals = new TreeMap<String, Map<String, JSONObject>>();

    SummaryStub() {
        super("summary", "/summary");
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        Map<String, String> p = req.form();
        record.put("params", p);
        JSONObject reply = new JSONObject(true);
        String title = p.get("system_title");
        if (blank(title)) {
            return fail(reply, "empty system_title");
        }
        JSONArray rows;
        try {
            rows = JSON.parseArray(p.get("data"));
        } catch (Exception e) {
            return fail(reply, "data is not a JSON array");
        }
        if (rows == null || rows.isEmpty()) {
            return fail(reply, "empty data");
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String time = row.getString("time");
            if (time == null || !time.matches("\\d{4}-\\d{2}")) {
                return fail(reply, "row " + i + ": time must be yyyy-MM");
            }
            try {
                row.getLongValue("succ");
                row.getLongValue("fail");
            } catch (Exception e) {
                return fail(reply, "row " + i + ": succ/fail must be numbers");
            }
        }
        synchronized (totals) {
            Map<String, JSONObject> months = totals.get(title);
            if (months == null) {
                months = new TreeMap<String, JSONObject>();
                totals.put(title, months);
            }
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject t = new JSONObject(true);
                t.put("succ", row.getLongValue("succ"));
                t.put("fail", row.getLongValue("fail"));
                months.put(row.getString("time"), t);
            }
        }
        reply.put("code", 0);
        reply.put("message", "ok");
        reply.put("months", rows.size());
        return reply;
    }

    @Override
    Object view() {
        JSONObject v = new JSONObject(true);
        synchronized (totals) {
            v.put("totals", JSON.toJSON(totals));
        }
        v.put("received", super.view());
        return v;
    }

    private static JSONObject fail(JSONObject reply, String message) {
        reply.put("code", 1);
        reply.put("message", message);
        return reply;
    }
}

// Stand-in for the template-exposure service of exposure_url (ChuangLanTemplateExposureParser): checks the signature, answers figures from a data file.
package cn.com.talrolor.stubs;

import cn.com.talrolor.util.ChuangLanSignUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data: exposure.json {"apps":[{"appId","password"}], "figures":[{"tplId","day",showNum,msgExpNum,
 * msgExpTimes,msgClickNum,msgClickTimes}]}; "day" is yyyy-MM-dd or a day offset from today ("-1" =
 * yesterday). A template gets the sum of its figures whose day lies within startTime..endTime;
 * templates the file does not name are left out of tplList.
 */
class ExposureStub extends Endpoint {

    static final String[] FIGURES = {"showNum", "msgExpNum", "msgExpTimes", "msgClickNum", "msgClickTimes"};

    private final Map<String, String> apps = new TreeMap<String, String>();
    private JSONArray figures = new JSONArray();

    ExposureStub() {
        super("exposure", "/exposure");
    }

    @Override
    void load(File dataDir) throws IOException {
        JSONObject data = readJson(new File(dataDir, "exposure.json"));
        apps.clear();
        JSONArray a = data.getJSONArray("apps");
        for (int i = 0; a != null && i < a.size(); i++) {
            apps.put(a.getJSONObject(i).getString("appId"), a.getJSONObject(i).getString("password"));
        }
        JSONArray f = data.getJSONArray("figures");
        figures = f == null ? new JSONArray() : f;
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        JSONObject reply = new JSONObject(true);
        String appId = req.header("appId");
        String nonce = req.header("nonce");
        String timestamp = req.header("timestamp");
        String signature = req.header("signature");
        JSONObject headers = new JSONObject(true);
        headers.put("appId", appId);
        headers.put("nonce", nonce);
        headers.put("timestamp", timestamp);
        headers.put("signature", signature);
        record.put("headers", headers);
        if (blank(appId) || blank(nonce) || blank(timestamp) || blank(signature)) {
            return fail(reply, 1001, "missing appId, nonce, timestamp or signature header");
        }
        String password = apps.get(appId);
        if (password == null) {
            return fail(reply, 1002, "unknown appId");
        }
        Map<String, String> signed = new TreeMap<String, String>();
        signed.put("appId", appId);
        signed.put("nonce", nonce);
        signed.put("timestamp", timestamp);
        if (!signature.equals(ChuangLanSignUtil.getSignature(signed, password))) {
            return fail(reply, 1003, "signature mismatch");
        }

        JSONObject body;
        try {
            body = req.json();
        } catch (Exception e) {
            return fail(reply, 1004, "body is not JSON");
        }
        record.put("body", body);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray tplIds = body == null ? null : body.getJSONArray("tplId");
        Date start;
        Date end;
        try {
            start = time.parse(body.getString("startTime"));
            end = time.parse(body.getString("endTime"));
        } catch (Exception e) {
            return fail(reply, 1005, "startTime and endTime must be yyyy-MM-dd HH:mm:ss");
        }
        if (tplIds == null || tplIds.isEmpty()) {
            return fail(reply, 1006, "tplId is empty");
        }

        JSONArray tplList = new JSONArray();
        for (int i = 0; i < tplIds.size(); i++) {
            String tplId = tplIds.getString(i);
            JSONObject sum = null;
            for (int j = 0; j < figures.size(); j++) {
                JSONObject f = figures.getJSONObject(j);
                if (!tplId.equals(f.getString("tplId"))) {
                    continue;
                }
                if (sum == null) {
                    sum = new JSONObject(true);
                    sum.put("tplId", tplId);
                    for (String k : FIGURES) {
                        sum.put(k, 0);
                    }
                }
                Date day = day(f.getString("day"));
                if (!day.before(startOfDay(start)) && !day.after(end)) {
                    for (String k : FIGURES) {
                        sum.put(k, sum.getIntValue(k) + f.getIntValue(k));
                    }
                }
            }
            if (sum != null) {
                tplList.add(sum);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("tplList", tplList);
        reply.put("code", 0);
        reply.put("subCode", 0);
        reply.put("message", "success");
        reply.put("data", data);
        return reply;
    }

    /** yyyy-MM-dd, or a day offset from today. */
    private static Date day(String spec) throws Exception {
        if (spec != null && spec.matches("[-+]?\\d{1,4}")) {
            Calendar c = Calendar.getInstance();
            c.setTime(startOfDay(new Date()));
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(spec.replace("+", "")));
            return c.getTime();
        }
        return new SimpleDateFormat("yyyy-MM-dd").parse(spec);
    }

    private static Date startOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static JSONObject fail(JSONObject reply, int subCode, String message) {
        reply.put("code", subCode);
        reply.put("subCode", subCode);
        reply.put("message", message);
        return reply;
    }
}

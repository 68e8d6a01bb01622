// Stand-in for the template server of template_server_url (HttpChannelTemplateAutomaticUpdate): checks customer and daily token, answers the template list.
package cn.com.talrolor.stubs;

import cn.com.talrolor.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

/**
 * Data: templates.json {"customers":[{"customer","updateToken","templates":[{templateCode, version,
 * supplier, templateVar, templateDefaultVar, templateName}]}]}. The request carries customer as
 * Base64 and token = MD5Util.getMD5(updateToken + today as yyyy-MM-dd).
 */
class TemplateServerStub extends Endpoint {

    private JSONArray customers = new JSONArray();

    TemplateServerStub() {
        super("template", "/template");
    }

    @Override
    void load(File dataDir) throws IOException {
        JSONArray c = readJson(new File(dataDir, "templates.json")).getJSONArray("customers");
        customers = c == null ? new JSONArray() : c;
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        Map<String, String> p = req.form();
        record.put("params", p);
        JSONObject reply = new JSONObject(true);
        String customer;
        try {
            customer = new String(Base64.getDecoder().decode(String.valueOf(p.get("customer"))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail(reply, "customer is not Base64");
        }
        record.put("customerName", customer);
        JSONObject found = null;
        for (int i = 0; i < customers.size(); i++) {
            if (customer.equals(customers.getJSONObject(i).getString("customer"))) {
                found = customers.getJSONObject(i);
            }
        }
        if (found == null) {
            return fail(reply, "unknown customer");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String expected = MD5Util.getMD5(found.getString("updateToken") + today);
        if (!expected.equals(p.get("token"))) {
            return fail(reply, "token mismatch");
        }
        JSONArray templates = found.getJSONArray("templates");
        reply.put("result", "0");
        reply.put("message", "ok");
        reply.put("templates", templates == null ? new JSONArray() : templates);
        return reply;
    }

    private static JSONObject fail(JSONObject reply, String message) {
        reply.put("result", "1");
        reply.put("message", message);
        return reply;
    }
}

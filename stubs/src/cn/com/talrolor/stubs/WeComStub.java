// Stand-in for the WeCom group-robot webhook of sms_system_config.wx_webhook (AlarmUtil.sendWXWorkMessageFile): upload_media and send.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Webhook: http://127.0.0.1:18080/wecom/cgi-bin/webhook/send?key=KEY (any non-blank key).
 * upload_media?key=KEY&type=file stores the multipart part "media" and answers its media_id;
 * send?key=KEY takes {"msgtype":"file","file":{"media_id":...}} and answers errcode 0 only for a
 * media_id uploaded with the same key.
 */
class WeComStub extends Endpoint {

    /** media_id -> {key, file, name}. */
    final Map<String, JSONObject> media = new ConcurrentHashMap<String, JSONObject>();

    WeComStub() {
        super("wecom", "/wecom/");
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        String key = req.query.get("key");
        String uri = req.ex.getRequestURI().getPath();
        JSONObject reply = new JSONObject(true);
        // Any non-blank key is accepted here. A real WeCom webhook answers only for the key of an
        // existing group robot.
        if (blank(key)) {
            return fail(reply, 93000, "invalid webhook url: missing key");
        }
        if (uri.endsWith("/webhook/upload_media")) {
            return upload(req, key, record, reply);
        }
        if (uri.endsWith("/webhook/send")) {
            return message(req, key, record, reply);
        }
        return fail(reply, 404, "unknown path " + uri);
    }

    private JSONObject upload(Request req, String key, JSONObject record, JSONObject reply) throws Exception {
        String type = req.query.get("type");
        if (!"file".equals(type)) {
            return fail(reply, 40004, "invalid media type " + type);
        }
        Part upload = null;
        for (Part p : req.parts()) {
            if ("media".equals(p.name) && p.fileName != null) {
                upload = p;
            }
        }
        if (upload == null) {
            return fail(reply, 41001, "missing multipart part 'media' with a filename");
        }
        if (upload.bytes.length < 5) {
            return fail(reply, 40005, "file too small");
        }
        File saved = save(upload);
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject m = new JSONObject(true);
        m.put("key", key);
        m.put("name", upload.fileName);
        m.put("file", saved.getPath());
        m.put("size", upload.bytes.length);
        media.put(id, m);
        record.put("upload", m);
        reply.put("errcode", 0);
        reply.put("errmsg", "ok");
        reply.put("type", type);
        reply.put("media_id", id);
        reply.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
        return reply;
    }

    private JSONObject message(Request req, String key, JSONObject record, JSONObject reply) {
        JSONObject body;
        try {
            body = req.json();
        } catch (Exception e) {
            return fail(reply, 40016, "body is not JSON");
        }
        record.put("message", body);
        // Only msgtype file succeeds here, with errcode 40008 for all others. A real WeCom group
        // robot also sends text, markdown, image and news messages.
        if (body == null || !"file".equals(body.getString("msgtype"))) {
            return fail(reply, 40008, "unsupported msgtype " + (body == null ? null : body.getString("msgtype")));
        }
        JSONObject file = body.getJSONObject("file");
        String id = file == null ? null : file.getString("media_id");
        JSONObject m = id == null ? null : media.get(id);
        if (m == null || !key.equals(m.getString("key"))) {
            return fail(reply, 40007, "invalid media_id " + id);
        }
        record.put("file", m.getString("file"));
        reply.put("errcode", 0);
        reply.put("errmsg", "ok");
        return reply;
    }

    private static JSONObject fail(JSONObject reply, int code, String message) {
        reply.put("errcode", code);
        reply.put("errmsg", message);
        return reply;
    }
}

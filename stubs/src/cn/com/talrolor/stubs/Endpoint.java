// Shared plumbing of the HTTP stand-ins: reads a request, keeps it (memory and <out>/<name>/), answers it.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

abstract class Endpoint implements HttpHandler {

    final String name;
    final String path;
    /** Every request answered, in arrival order (also appended to <out>/<name>/received.jsonl). */
    final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    File dir;
    private final AtomicLong seq = new AtomicLong();

    Endpoint(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /** Called once by Stubs.start(): reads the data file and prepares the output folder. */
    void init(File dataDir, File outDir) throws IOException {
        dir = new File(outDir, name);
        dir.mkdirs();
        received.clear();
        load(dataDir);
    }

    /** Reads the stand-in's data file; the default has none. */
    void load(File dataDir) throws IOException {
    }

    /** Checks the request and builds the reply; may add details to the record. */
    abstract JSONObject answer(Request req, JSONObject record) throws Exception;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Any GET returns the list of recorded requests instead of an API reply, so no GET
            // call to the imitated service is answered the way that service would answer it.
            if ("GET".equals(ex.getRequestMethod())) {
                // A person's view of what this stand-in received.
                send(ex, 200, JSON.toJSONString(view(), SerializerFeature.PrettyFormat));
                return;
            }
            Request req = new Request(ex);
            JSONObject record = new JSONObject(true);
            record.put("seq", seq.incrementAndGet());
            record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            record.put("uri", ex.getRequestURI().toString());
            JSONObject reply = answer(req, record);
            record.put("reply", reply);
            keep(record);
            send(ex, 200, reply.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":" + JSON.toJSONString(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    Object view() {
        synchronized (received) {
            return new JSONArray(new ArrayList<Object>(received));
        }
    }

    private void keep(JSONObject record) throws IOException {
        received.add(record);
        try (OutputStream out = new FileOutputStream(new File(dir, "received.jsonl"), true)) {
            out.write((record.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores an uploaded file under <out>/<name>/files/ and returns where. */
    File save(Part part) throws IOException {
        File files = new File(dir, "files");
        files.mkdirs();
        String base = part.fileName == null ? "upload" : new File(part.fileName.replace('\\', '/')).getName();
        File f = new File(files, System.currentTimeMillis() + "_" + seq.get() + "_" + base);
        Files.write(f.toPath(), part.bytes);
        return f;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject readJson(File f) throws IOException {
        if (!f.isFile()) {
            return new JSONObject();
        }
        return JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** One uploaded multipart part. */
    static final class Part {
        String name;
        String fileName;
        byte[] bytes;
    }

    /** The parts of a request the stand-ins read. */
    static final class Request {
        final HttpExchange ex;
        final byte[] body;
        final String contentType;
        final Map<String, String> query;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.body = readAll(ex.getRequestBody());
            this.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            this.query = decode(ex.getRequestURI().getRawQuery());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** application/x-www-form-urlencoded body (commons-httpclient sends it as UTF-8). */
        Map<String, String> form() throws UnsupportedEncodingException {
            return decode(new String(body, StandardCharsets.ISO_8859_1));
        }

        JSONObject json() {
            return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        List<Part> parts() throws Exception {
            List<Part> parts = new ArrayList<Part>();
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
                return parts;
            }
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, contentType));
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                Part p = new Part();
                String[] disp = bp.getHeader("Content-Disposition");
                if (disp != null && disp.length > 0) {
                    ContentDisposition cd = new ContentDisposition(disp[0]);
                    p.name = cd.getParameter("name");
                    p.fileName = utf8(cd.getParameter("filename"));
                }
                p.bytes = readAll(bp.getInputStream());
                parts.add(p);
            }
            return parts;
        }

        /** Header bytes arrive as ISO-8859-1 chars; a file name sent as raw UTF-8 is decoded back. */
        private static String utf8(String s) {
            if (s == null || !s.chars().allMatch(c -> c <= 0xFF)) {
                return s;
            }
            String d = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            return d.indexOf('\uFFFD') >= 0 ? s : d;
        }

        private static Map<String, String> decode(String raw) throws UnsupportedEncodingException {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (raw == null || raw.isEmpty()) {
                return map;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
            return map;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

// Starts every stand-in for the outside services on 127.0.0.1: HTTP endpoints (18080), SMTPS mail (465), MongoDB (27017).
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;

/**
 * Use from a shell: {@code java ... cn.com.talrolor.stubs.Stubs} (stops on Ctrl-C), or from a test:
 * {@code Stubs.start()} ... {@code Stubs.stop()}. System properties: stubs.data (data files,
 * default stubs/data) and stubs.out (what the stand-ins received, default /tmp/backend/stubs).
 * A GET on any HTTP path shows what that stand-in received; GET /mail and GET /mongo?db=&collection=
 * show the mail and Mongo contents.
 */
public final class Stubs {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int SMTPS_PORT = 465;
    public static final int MONGO_PORT = 27017;

    private static final Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
    private static HttpServer http;
    private static ExecutorService pool;
    private static MailStub mail;
    private static MongoStub mongo;

    private Stubs() {
    }

    public static synchronized void start() throws Exception {
        start(new File(System.getProperty("stubs.data", "stubs/data")),
                new File(System.getProperty("stubs.out", "/tmp/backend/stubs")));
    }

    public static synchronized void start(File dataDir, File outDir) throws Exception {
        if (http != null) {
            return;
        }
        if (!dataDir.isDirectory()) {
            throw new IOException("data folder not found: " + dataDir.getAbsolutePath());
        }
        outDir.mkdirs();
        try {
            mongo = new MongoStub();
            mongo.start(MONGO_PORT);

            mail = new MailStub();
            mail.start(dataDir, outDir, SMTPS_PORT);
            // In-process callers (tests) trust GreenMail unless a trust store was already named.
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", mail.trustStore.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStorePassword", MailStub.TRUST_PASSWORD);
            }

            endpoints.clear();
            for (Endpoint e : new Endpoint[] {new SmsGatewayStub(), new SummaryStub(), new WeComStub(),
                    new FeeStub(), new ImportStub(), new ExposureStub(), new TemplateServerStub()}) {
                e.init(dataDir, outDir);
                endpoints.put(e.name, e);
            }
            http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            for (Endpoint e : endpoints.values()) {
                http.createContext(e.path, e);
            }
            http.createContext("/mail", new View() {
                Object view(Map<String, String> q) throws Exception {
                    return mail.view();
                }
            });
            http.createContext("/mongo", new View() {
                Object view(Map<String, String> q) {
                    return mongo.view(q.get("db"), q.get("collection"));
                }
            });
            pool = Executors.newFixedThreadPool(8);
            http.setExecutor(pool);
            http.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        if (mail != null) {
            mail.stop();
            mail = null;
        }
        if (mongo != null) {
            mongo.stop();
            mongo = null;
        }
    }

    /** What the HTTP stand-in of that name received: sms, summary, wecom, fee, import, exposure, template. */
    public static List<JSONObject> received(String name) {
        Endpoint e = endpoints.get(name);
        if (e == null) {
            throw new IllegalArgumentException("no stand-in " + name);
        }
        synchronized (e.received) {
            return new ArrayList<JSONObject>(e.received);
        }
    }

    public static MimeMessage[] mails() {
        return mail.greenMail.getReceivedMessages();
    }

    /** Adds an SMTP login (the mail address) beside those of mail.json, e.g. for a row a test inserts. */
    public static void addMailUser(String login, String password) {
        mail.addUser(login, password);
    }

    public static File trustStore() {
        return mail.trustStore;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stop));
        String base = "http://" + HOST + ":" + HTTP_PORT;
        for (Endpoint e : endpoints.values()) {
            System.out.println(e.name + ": " + base + e.path);
        }
        System.out.println("mail: smtps://" + HOST + ":" + SMTPS_PORT + " (view " + base + "/mail)");
        System.out.println("mongo: " + HOST + ":" + MONGO_PORT + " (view " + base + "/mongo)");
        System.out.println("trust store: -Djavax.net.ssl.trustStore=" + mail.trustStore.getAbsolutePath());
        System.out.println("stubs ready");
        Thread.currentThread().join();
    }

    /** GET-only JSON view. */
    private abstract static class View implements HttpHandler {
        abstract Object view(Map<String, String> query) throws Exception;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                Map<String, String> q = new LinkedHashMap<String, String>();
                String raw = ex.getRequestURI().getQuery();
                if (raw != null) {
                    for (String pair : raw.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            q.put(pair.substring(0, eq), pair.substring(eq + 1));
                        }
                    }
                }
                Endpoint.send(ex, 200, JSON.toJSONString(view(q), SerializerFeature.PrettyFormat));
            } catch (Exception e) {
                e.printStackTrace();
                Endpoint.send(ex, 500, "{\"error\":" + JSON.toJSONString(String.valueOf(e)) + "}");
            } finally {
                ex.close();
            }
        }
    }
}

// Stand-in for the SMTP server (MailUtils, AlarmUtil.sendEmail, BaseMail): GreenMail as SMTPS (implicit SSL) on 127.0.0.1:465.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Data: mail.json {"users":[{"login","password"}]}; the login is the mail address. Logins are
 * checked (a wrong password is refused); recipients need no account. Every message received is kept
 * by GreenMail (one copy per recipient mailbox) and written to <out>/mail/<n>.eml when viewed. The
 * server certificate is exported at start to <out>/truststore.jks (JKS, password changeit) for
 * -Djavax.net.ssl.trustStore.
 */
class MailStub {

    static final String TRUST_PASSWORD = "changeit";

    GreenMail greenMail;
    File dir;
    File trustStore;

    void start(File dataDir, File outDir, int port) throws Exception {
        dir = new File(outDir, "mail");
        dir.mkdirs();
        // .eml files are numbered per run; drop those of an earlier run
        File[] old = dir.listFiles((d, n) -> n.endsWith(".eml"));
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // GreenMail only stores each accepted message in local mailboxes and sends nothing onward.
        // A real SMTP server relays mail to the recipients' domains.
        greenMail = new GreenMail(new ServerSetup(port, Stubs.HOST, ServerSetup.PROTOCOL_SMTPS));
        greenMail.start();
        JSONArray users = Endpoint.readJson(new File(dataDir, "mail.json")).getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            addUser(users.getJSONObject(i).getString("login"), users.getJSONObject(i).getString("password"));
        }
        trustStore = new File(outDir, "truststore.jks");
        writeTrustStore(trustStore);
    }

    void stop() {
        if (greenMail != null) {
            greenMail.stop();
            greenMail = null;
        }
    }

    void addUser(String login, String password) {
        greenMail.setUser(login, login, password);
    }

    /** Trust store holding GreenMail's server certificate(s). */
    private static void writeTrustStore(File file) throws Exception {
        // The certificate comes from GreenMail's dummy SSL factory, so no public authority signed
        // it, unlike a production mail server's. Clients therefore reject the handshake unless
        // they trust this exported store.
        KeyStore server = ((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore();
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        for (Enumeration<String> aliases = server.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            Certificate[] chain = server.getCertificateChain(alias);
            Certificate[] certs = chain != null ? chain : new Certificate[] {server.getCertificate(alias)};
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] != null) {
                    trust.setCertificateEntry("greenmail-" + alias + "-" + i, certs[i]);
                }
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
    }

    /** Summary of every received message; also writes them as .eml files. */
    JSONArray view() throws Exception {
        JSONArray list = new JSONArray();
        MimeMessage[] messages = greenMail.getReceivedMessages();
        for (int i = 0; i < messages.length; i++) {
            MimeMessage m = messages[i];
            File eml = new File(dir, (i + 1) + ".eml");
            try (OutputStream out = new FileOutputStream(eml)) {
                m.writeTo(out);
            }
            JSONObject o = new JSONObject(true);
            o.put("file", eml.getPath());
            o.put("from", str(m.getFrom()));
            o.put("to", str(m.getRecipients(Message.RecipientType.TO)));
            o.put("cc", str(m.getRecipients(Message.RecipientType.CC)));
            o.put("subject", m.getSubject());
            o.put("sent", m.getSentDate());
            JSONArray attachments = new JSONArray();
            JSONArray bodies = new JSONArray();
            parts(m, attachments, bodies);
            o.put("bodies", bodies);
            o.put("attachments", attachments);
            list.add(o);
        }
        return list;
    }

    private static void parts(Part p, JSONArray attachments, JSONArray bodies) throws Exception {
        Object content = p.getContent();
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                parts(bp, attachments, bodies);
            }
        } else if (p.getFileName() != null) {
            JSONObject a = new JSONObject(true);
            a.put("name", MimeUtility.decodeText(p.getFileName()));
            a.put("size", p.getSize());
            attachments.add(a);
        } else {
            bodies.add(String.valueOf(content));
        }
    }

    private static String str(Address[] addresses) {
        return addresses == null ? null : Arrays.toString(addresses);
    }
}

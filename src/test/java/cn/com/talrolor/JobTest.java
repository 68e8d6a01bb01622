package cn.com.talrolor;

import cn.com.talrolor.main.Main;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.logicalcobwebs.proxool.ProxoolFacade;
import redis.clients.jedis.Jedis;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the job tests: the database of ProxoolConf.xml with the schema loaded, Redis of system.properties
 * and the stand-ins of stubs/, started once per test JVM. Each test fills what its job reads, runs the job as
 * Main does and reads what it wrote.
 */
public abstract class JobTest {

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.start();
    }

    /** Runs Main with these arguments, as the command line does. */
    protected static void main(String... args) {
        // Main configures the pool itself; the one the test opened for its rows goes first.
        ProxoolFacade.shutdown(0);
        Main.main(args);
    }

    /**
     * Sets a setting for this test JVM, before the class that reads it loads (classes that keep a setting in a
     * static field read it once).
     */
    protected static void setting(String key, String value) throws Exception {
        Field field = SystemMessage.class.getDeclaredField("props");
        field.setAccessible(true);
        Properties props = (Properties) field.get(null);
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    protected static Connection db() {
        if (!Arrays.asList(ProxoolFacade.getAliases()).contains("db_appuser")) {
            DbUtil.configure();
        }
        return DbUtil.getConnection();
    }

    /** Runs each statement; a '?' takes the next of params, across statements. */
    protected static void sql(String statements, Object... params) throws Exception {
        int p = 0;
        try (Connection conn = db()) {
            for (String s : statements.split(";\\s*(\n|$)")) {
                if (s.trim().isEmpty()) {
                    continue;
                }
                try (PreparedStatement ps = conn.prepareStatement(s)) {
                    int n = ps.getParameterMetaData().getParameterCount();
                    for (int i = 1; i <= n; i++) {
                        ps.setObject(i, params[p++]);
                    }
                    ps.execute();
                }
            }
        }
    }

    /** Empties the tables. */
    protected static void clear(String... tables) throws Exception {
        try (Connection conn = db(); Statement st = conn.createStatement()) {
            for (String t : tables) {
                st.execute("delete from " + t);
            }
        }
    }

    protected static List<Map<String, Object>> rows(String query, Object... params) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    list.add(row);
                }
            }
        }
        return list;
    }

    protected static Object value(String query, Object... params) throws Exception {
        List<Map<String, Object>> list = rows(query, params);
        return list.isEmpty() ? null : list.get(0).values().iterator().next();
    }

    /** A Redis connection on that database of the configured server. */
    protected static Jedis redis(int db) {
        Jedis jedis = new Jedis(SystemMessage.getString("redis_host", "127.0.0.1"),
                SystemMessage.getInteger("redis_port", 6379));
        jedis.select(db);
        return jedis;
    }

    /** A file under sync_file_path. */
    protected static File syncFile(String path) {
        return new File(SystemMessage.getString("sync_file_path"), path);
    }

    protected static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** The last mail received for that address with exactly that subject, or null. */
    protected static MimeMessage mail(String to, String subject) throws Exception {
        MimeMessage found = null;
        for (MimeMessage m : Stubs.mails()) {
            for (Address a : m.getRecipients(Message.RecipientType.TO)) {
                if (to.equals(((InternetAddress) a).getAddress()) && subject.equals(m.getSubject())) {
                    found = m;
                }
            }
        }
        return found;
    }

    /** The cells of the workbook attached to the mail (see {@link #xlsx(File)}). */
    protected static String xlsx(MimeMessage mail) throws Exception {
        Multipart parts = (Multipart) mail.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            Part part = parts.getBodyPart(i);
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
                try (InputStream in = part.getInputStream()) {
                    return xlsx(in);
                }
            }
        }
        return null;
    }

    /** The text of every cell of an xlsx workbook: a line per row, cells tab-separated. */
    protected static String xlsx(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return xlsx(in);
        }
    }

    private static String xlsx(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        DataFormatter format = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        text.append(format.formatCellValue(cell)).append('\t');
                    }
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }
}

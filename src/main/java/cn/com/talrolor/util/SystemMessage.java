package cn.com.talrolor.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings from system.properties on the classpath, read as UTF-8 once, on first use.
 */
public class SystemMessage {
    private static final Logger log = LoggerFactory.getLogger(SystemMessage.class);
    private static final String FILE = "system.properties";
    private static final Properties props = load();

    private static Properties load() {
        Properties p = new Properties();
        InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream(FILE);
        if (in == null) {
            log.error(FILE + " not found on the classpath");
            return p;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (Exception e) {
            log.error("reading " + FILE + " failed", e);
        }
        return p;
    }

    /** The value, or null when the key is absent. */
    public static String getString(String key) {
        return props.getProperty(key);
    }

    /** The value, or def when the key is absent. */
    public static String getString(String key, String def) {
        return props.getProperty(key, def);
    }

    /** The value as an Integer, or def when the key is absent, blank or not a number. */
    public static Integer getInteger(String key, int def) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.warn("setting " + key + "=" + value + " is not a number, using " + def);
            return def;
        }
    }
}

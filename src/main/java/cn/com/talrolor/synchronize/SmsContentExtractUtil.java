/*
 * Hands out regex patterns for pulling domains, mobile numbers and landline or service numbers out
 * of SMS text. Built-in patterns go into a default map when the singleton is first created.
 * syncCache reads override patterns from the sms_system_config table into a separate map.
 * getPatternMap prefers a database pattern for a type and falls back to the built-in one. The
 * constructor is private, so every lookup goes through getInstance, which is where the defaults
 * are registered; both maps are static and shared by all threads.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsContentExtractUtil {

    private final Logger logger = LoggerFactory.getLogger(SmsContentExtractUtil.class);

    /**
     * The three type keys do double duty: they are the config_key values queried in syncCache and
     * the keys of both pattern maps, so callers pass one of them to getPatternMap.
     */
    public static final String DOMAIN_TYPE = "extract_domain_pattern";

    public static final String MOBILE_PHONE_TYPE = "extract_mobile_pattern";

    public static final String TEL_TYPE = "extract_tel_pattern";

    /**
     * Marked volatile so the double-checked locking in getInstance never lets another thread see a
     * reference to a partly built instance.
     */
    private static volatile SmsContentExtractUtil INSTANCE = null;

    private SmsContentExtractUtil() {

    }

    /**
     * Holds the overrides read from the database; each successful syncCache replaces its whole
     * content, and it stays empty until the first one succeeds.
     */
    private static final Map<String, Pattern> DATABASE_PATTERN_MAP = new ConcurrentHashMap<>();

    /**
     * Built-in fallbacks, filled once inside getInstance rather than at class load.
     */
    private static final Map<String, Pattern> DEFAULT_PATTERN_MAP = new ConcurrentHashMap<>();

    /**
     * Assigned in the static block at the end of the class; that block runs during class
     * initialisation, which finishes before getInstance can execute, so the pattern is set before
     * it is put into the default map.
     */
    private static final Pattern DOMAIN_PATTERN;

    /**
     * Matches an 11-digit number whose first digit is 1 and second is 3 to 9, with an optional 86
     * or +86 prefix and optional space or hyphen separators; the lookarounds stop a match inside a
     * longer digit run. For example, "+86 138-1234-5678" gives groups 138, 1234 and 5678.
     */
    private static final Pattern MOBILE_PHONE_PATTERN = Pattern.compile(
            "(?<!\\d)(?:\\+?86[-\\s]?)?(1[3-9][0-9])[\\s-]?([0-9]{4})[\\s-]?([0-9]{4})(?!\\d)");

    /**
     * Alternatives: a 0-prefixed area code of 3 or 4 digits plus 7 or 8 digits, 400 or 800
     * followed by two groups of 3 to 4 digits, 95 plus exactly three digits, or 101 followed by
     * two groups of 2 to 3 digits. For example, "010-12345678" and "95123" both match; lookarounds
     * reject digits on either side.
     */
    private static final Pattern TEL_PATTERN = Pattern.compile(
            "(?<!\\d)(?:\\+?86[-\\s]?)?(0\\d{2,3}[-\\s]?\\d{7,8}|400([-\\s]?\\d{3,4}){2}|800([-\\s]?\\d{3,4}){2}|95\\d{3}|101([-\\s]?\\d{2,3}){2})(?!\\d)");

    public static SmsContentExtractUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (SmsContentExtractUtil.class) {
                // Second check under the lock, so two threads that both passed the first check
                // create only one instance and fill the defaults only once.
                if (INSTANCE == null) {
                    INSTANCE = new SmsContentExtractUtil();
                    DEFAULT_PATTERN_MAP.put(DOMAIN_TYPE, DOMAIN_PATTERN);
                    DEFAULT_PATTERN_MAP.put(MOBILE_PHONE_TYPE, MOBILE_PHONE_PATTERN);
                    DEFAULT_PATTERN_MAP.put(TEL_TYPE, TEL_PATTERN);
                }
            }
        }
        return INSTANCE;
    }

    public void syncCache() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            // With no connection the method returns early and leaves the database map as it was;
            // the finally block still runs.
            if (connection == null) {
                logger.error("[SmsContentExtractUtil] syncCache 获取数据库连接为空,查询失败");
                return;
            }
            // Only the three pattern keys are bound, so no other config row is ever read.
            String sql = "select config_key,value from sms_system_config where config_key in (?,?,?)";
            ps = connection.prepareStatement(sql);
            ps.setString(1, DOMAIN_TYPE);
            ps.setString(2, MOBILE_PHONE_TYPE);
            ps.setString(3, TEL_TYPE);
            // Results collect in a temporary map first. A failure part way through, such as an SQL
            // error, a null value or an invalid regex, is caught below, and the previous overrides
            // stay in place.
            Map<String, Pattern> tempMap = new ConcurrentHashMap<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                // If the table holds the same key twice, the later row overwrites the earlier one
                // in the temporary map.
                if (DOMAIN_TYPE.equals(key)) {
                    tempMap.put(DOMAIN_TYPE, Pattern.compile(value));
                } else if (MOBILE_PHONE_TYPE.equals(key)) {
                    tempMap.put(MOBILE_PHONE_TYPE, Pattern.compile(value));
                } else if (TEL_TYPE.equals(key)) {
                    tempMap.put(TEL_TYPE, Pattern.compile(value));
                }
            }
            // The map is replaced rather than merged, so a key removed from the table stops
            // overriding and its lookup falls back to the built-in pattern.
            DATABASE_PATTERN_MAP.clear();
            DATABASE_PATTERN_MAP.putAll(tempMap);
        } catch (Exception e) {
            logger.error("[SmsContentExtractUtil] read database syncCache error:" + e.getMessage());
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }

    }

    public Pattern getPatternMap(String type) {
        // For example, if the database supplies only the tel key, asking for the mobile key
        // returns the built-in mobile pattern. An unknown type is in neither map and yields null.
        return DATABASE_PATTERN_MAP.getOrDefault(type, DEFAULT_PATTERN_MAP.get(type));
    }

    static {
        DOMAIN_PATTERN = Pattern.compile(
                "(?i)\\b" +
                        "(?:https?://)?" +
                        "(?:www\\.)?" +
                        "([a-zA-Z0-9.-]+\\.(?:" +
                        "ac\\.cn|" +
                        "ah\\.cn|" +
                        "archi|" +
                        "art|" +
                        "asia|" +
                        "auto|" +
                        "autos|" +
                        "baby|" +
                        "band|" +
                        "beauty|" +
                        "beer|" +
                        "bio|" +
                        "biz|" +
                        "bj\\.cn|" +
                        "black|" +
                        "blue|" +
                        "bond|" +
                        "cab|" +
                        "cafe|" +
                        "car|" +
                        "cars|" +
                        "cash|" +
                        "cc|" +
                        "center|" +
                        "chat|" +
                        "city|" +
                        "click|" +
                        "cloud|" +
                        "club|" +
                        "cn|" +
                        "co|" +
                        "college|" +
                        "com|" +
                        "com\\.cn|" +
                        "company|" +
                        "cool|" +
                        "cq\\.cn|" +
                        "cyou|" +
                        "design|" +
                        "email|" +
                        "fan|" +
                        "fans|" +
                        "fashion|" +
                        "fit|" +
                        "fj\\.cn|" +
                        "fun|" +
                        "fund|" +
                        "fyi|" +
                        "games|" +
                        "gd\\.cn|" +
                        "global|" +
                        "gold|" +
                        "gov\\.cn|" +
                        "green|" +
                        "group|" +
                        "gs\\.cn|" +
                        "guru|" +
                        "gx\\.cn|" +
                        "gz\\.cn|" +
                        "ha\\.cn|" +
                        "hair|" +
                        "hb\\.cn|" +
                        "he\\.cn|" +
                        "hi\\.cn|" +
                        "hk|" +
                        "hk\\.cn|" +
                        "hl\\.cn|" +
                        "hn\\.cn|" +
                        "homes|" +
                        "host|" +
                        "icu|" +
                        "info|" +
                        "ink|" +
                        "jl\\.cn|" +
                        "js\\.cn|" +
                        "jx\\.cn|" +
                        "kim|" +
                        "law|" +
                        "life|" +
                        "link|" +
                        "live|" +
                        "ln\\.cn|" +
                        "lotto|" +
                        "love|" +
                        "ltd|" +
                        "luxe|" +
                        "makeup|" +
                        "market|" +
                        "mba|" +
                        "me|" +
                        "media|" +
                        "mo\\.cn|" +
                        "mobi|" +
                        "monster|" +
                        "motorcycles|" +
                        "net|" +
                        "net\\.cn|" +
                        "news|" +
                        "nm\\.cn|" +
                        "nx\\.cn|" +
                        "online|" +
                        "org\\.cn|" +
                        "organic|" +
                        "pet|" +
                        "pink|" +
                        "plus|" +
                        "poker|" +
                        "press|" +
                        "pro|" +
                        "promo|" +
                        "protection|" +
                        "pub|" +
                        "pw|" +
                        "qh\\.cn|" +
                        "quest|" +
                        "red|" +
                        "ren|" +
                        "rent|" +
                        "run|" +
                        "sale|" +
                        "sc\\.cn|" +
                        "school|" +
                        "sd\\.cn|" +
                        "security|" +
                        "sh\\.cn|" +
                        "shop|" +
                        "shopping|" +
                        "show|" +
                        "site|" +
                        "ski|" +
                        "skin|" +
                        "sn\\.cn|" +
                        "social|" +
                        "space|" +
                        "storage|" +
                        "store|" +
                        "studio|" +
                        "sx\\.cn|" +
                        "tax|" +
                        "team|" +
                        "tech|" +
                        "technology|" +
                        "theatre|" +
                        "tickets|" +
                        "tj\\.cn|" +
                        "today|" +
                        "top|" +
                        "tv|" +
                        "tw\\.cn|" +
                        "uno|" +
                        "video|" +
                        "vin|" +
                        "vip|" +
                        "vote|" +
                        "voto|" +
                        "wang|" +
                        "website|" +
                        "wiki|" +
                        "work|" +
                        "world|" +
                        "xin|" +
                        "xj\\.cn|" +
                        "xyz|" +
                        "xz\\.cn|" +
                        "yachts|" +
                        "yn\\.cn|" +
                        "yoga|" +
                        "zj\\.cn|" +
                        "zone))" +
                        "\\b"

        );
    }
}

package cn.com.talrolor.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Static Redis access over one JedisPool, built on first use from the settings redis_host,
 * redis_port, redis_password (blank = none) and redis_database (the db of the overloads without
 * an index). Every call borrows a connection and returns it; the int-first overloads select that
 * database first (the pool resets it on the next borrow).
 */
public class JedisUtil {
    private static final Logger log = LoggerFactory.getLogger(JedisUtil.class);
    private static final String OK = "OK";
    /** Deletes the key only while it holds the caller's id. */
    private static final String UNLOCK_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    private static JedisPool pool;

    private static synchronized JedisPool pool() {
        if (pool == null) {
            String host = SystemMessage.getString("redis_host", "127.0.0.1");
            int port = SystemMessage.getInteger("redis_port", Protocol.DEFAULT_PORT);
            String password = SystemMessage.getString("redis_password");
            if (password != null && password.trim().isEmpty()) {
                password = null;
            }
            int database = SystemMessage.getInteger("redis_database", Protocol.DEFAULT_DATABASE);
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(64);
            config.setMaxIdle(16);
            // a run fails instead of waiting forever once every connection is taken
            config.setMaxWaitMillis(30000);
            pool = new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT, password, database);
            log.info("redis pool " + host + ":" + port + " db " + database);
        }
        return pool;
    }

    /** A pooled connection on the default db; the caller closes it. */
    private static Jedis jedis() {
        return pool().getResource();
    }

    /** A pooled connection with db selected; the caller closes it to hand it back. */
    public static Jedis getJedis(int db) {
        Jedis jedis = jedis();
        try {
            jedis.select(db);
        } catch (RuntimeException e) {
            jedis.close();
            throw e;
        }
        return jedis;
    }

    /** Destroys the pool; does nothing when Redis was never used. */
    public static synchronized void closePool() {
        if (pool != null) {
            try {
                pool.destroy();
            } catch (Exception e) {
                log.error("closing the redis pool failed", e);
            }
            pool = null;
        }
    }

    public static String get(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.get(key);
        }
    }

    public static String get(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.get(key);
        }
    }

    /** SET; true when Redis answered OK. */
    public static boolean set(String key, String value) {
        try (Jedis jedis = jedis()) {
            return OK.equals(jedis.set(key, value));
        }
    }

    /** SET with an expiry of time in unit (at least one millisecond). */
    public static boolean set(String key, String value, long time, TimeUnit unit) {
        long millis = Math.max(1, unit.toMillis(time));
        try (Jedis jedis = jedis()) {
            return OK.equals(jedis.psetex(key, millis, value));
        }
    }

    /** True only when the key was newly set. */
    public static boolean setnx(String key, String value) {
        try (Jedis jedis = jedis()) {
            return Long.valueOf(1).equals(jedis.setnx(key, value));
        }
    }

    /** Number of keys removed. */
    public static Long del(String... keys) {
        try (Jedis jedis = jedis()) {
            return jedis.del(keys);
        }
    }

    public static Long del(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.del(key);
        }
    }

    public static boolean exists(String key) {
        try (Jedis jedis = jedis()) {
            return Boolean.TRUE.equals(jedis.exists(key));
        }
    }

    /** EXPIRE in seconds; 1 when set, 0 when the key is absent. */
    public static Long expire(String key, int seconds) {
        try (Jedis jedis = jedis()) {
            return jedis.expire(key, seconds);
        }
    }

    /** Seconds to live; -1 without expiry, -2 when absent. */
    public static Long ttl(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.ttl(key);
        }
    }

    public static String hget(String key, String field) {
        try (Jedis jedis = jedis()) {
            return jedis.hget(key, field);
        }
    }

    /** HSET; true when the field was written (new or replaced). */
    public static boolean hset(String key, String field, String value) {
        try (Jedis jedis = jedis()) {
            return jedis.hset(key, field, value) != null;
        }
    }

    /** HINCRBY; the new value. */
    public static Long hincby(String key, String field, int increment) {
        try (Jedis jedis = jedis()) {
            return jedis.hincrBy(key, field, increment);
        }
    }

    /** All fields; an empty map when the key is absent. */
    public static Map<String, String> hgetAll(String key) {
        try (Jedis jedis = jedis()) {
            return nonNull(jedis.hgetAll(key));
        }
    }

    public static Map<String, String> hgetAll(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return nonNull(jedis.hgetAll(key));
        }
    }

    private static Map<String, String> nonNull(Map<String, String> map) {
        return map == null ? Collections.<String, String>emptyMap() : map;
    }

    public static Long hdel(int db, String key, String... fields) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.hdel(key, fields);
        }
    }

    public static Long incr(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.incr(key);
        }
    }

    public static Long incr(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.incr(key);
        }
    }

    public static Long incrBy(String key, long increment) {
        try (Jedis jedis = jedis()) {
            return jedis.incrBy(key, increment);
        }
    }

    public static Long incrBy(int db, String key, long increment) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.incrBy(key, increment);
        }
    }

    public static Long llen(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.llen(key);
        }
    }

    public static Long llen(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.llen(key);
        }
    }

    /** LPUSH; the list length after the push. */
    public static Long lpush(String key, String value) {
        try (Jedis jedis = jedis()) {
            return jedis.lpush(key, value);
        }
    }

    public static Long lpush(int db, String key, String value) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.lpush(key, value);
        }
    }

    /** RPOP; null when the list is empty. */
    public static String rpop(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.rpop(key);
        }
    }

    public static String rpop(int db, String key) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.rpop(key);
        }
    }

    /**
     * The Java object serialized under key (binary GET); null when the key is absent or its
     * value cannot be deserialized (logged).
     */
    public static Object getObject(int db, String key) {
        byte[] bytes;
        try (Jedis jedis = getJedis(db)) {
            bytes = jedis.get(key.getBytes(StandardCharsets.UTF_8));
        }
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (Exception e) {
            log.error("redis db " + db + " key " + key + " holds no readable object", e);
            return null;
        }
    }

    /**
     * Takes the lock key for expireMillis ms if nobody holds it. Returns the holder id to pass to
     * unlock, or null when the lock is taken.
     */
    public static String lock(String key, int expireMillis) {
        String lockId = UUID.randomUUID().toString();
        try (Jedis jedis = jedis()) {
            return OK.equals(jedis.set(key, lockId, "NX", "PX", expireMillis)) ? lockId : null;
        }
    }

    /** Releases the lock only if lockId still holds it; true when released. */
    public static boolean unlock(String key, String lockId) {
        if (lockId == null) {
            return false;
        }
        try (Jedis jedis = jedis()) {
            Object result = jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(key),
                    Collections.singletonList(lockId));
            return Long.valueOf(1).equals(result);
        }
    }

    /** True while the lock key exists. */
    public static boolean existlock(String key) {
        return exists(key);
    }
}

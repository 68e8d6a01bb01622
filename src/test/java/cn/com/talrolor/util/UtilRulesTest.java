/*
 * Checks three helpers: SystemMessage's getters falling back to a default, JedisUtil's lock that
 * only its holder's id can release, and CopyFileUtil's hand-over of a .tmp file to its live name
 * with a .done marker.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.JobTest;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilRulesTest extends JobTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void settingsFallBackToTheDefault() throws Exception {
        // t1_absent is stored with a null value, and the asserts below read it as absent.
        setting("t1_absent", null);
        setting("t1_word", "abc");
        setting("t1_blank", " ");
        // Surrounding spaces are ignored, so " 12 " reads as 12, while " " and "abc" give the
        // default 7.
        setting("t1_number", " 12 ");
        assertNull(SystemMessage.getString("t1_absent"));
        assertEquals("def", SystemMessage.getString("t1_absent", "def"));
        assertEquals("abc", SystemMessage.getString("t1_word", "def"));
        assertEquals(7, (int) SystemMessage.getInteger("t1_absent", 7));
        assertEquals(7, (int) SystemMessage.getInteger("t1_word", 7));
        assertEquals(7, (int) SystemMessage.getInteger("t1_blank", 7));
        assertEquals(12, (int) SystemMessage.getInteger("t1_number", 7));
    }

    @Test
    public void onlyTheHolderReleasesTheLock() throws Exception {
        try (Jedis r = redis(SystemMessage.getInteger("redis_database", 0))) {
            r.del("t1_lock");
            // lock returns the id it stores as the key's value, and a second lock on the held key
            // returns null.
            String id = JedisUtil.lock("t1_lock", 60000);
            assertNotNull(id);
            assertNull(JedisUtil.lock("t1_lock", 60000));
            assertTrue(JedisUtil.existlock("t1_lock"));
            // A wrong or null id returns false and leaves both the value and the expiry in place.
            assertFalse(JedisUtil.unlock("t1_lock", "someone-else"));
            assertFalse(JedisUtil.unlock("t1_lock", null));
            assertEquals(id, r.get("t1_lock"));
            assertTrue(r.pttl("t1_lock") > 0);
            assertTrue(JedisUtil.unlock("t1_lock", id));
            assertFalse(r.exists("t1_lock"));
            assertNotNull(JedisUtil.lock("t1_lock", 60000));
            r.del("t1_lock");
        }
    }

    @Test
    public void copyFileHandsTheTmpOverToLiveAndMarksItDone() throws Exception {
        File tmp = new File(dir.getRoot(), "f.tmp");
        File live = new File(dir.getRoot(), "f");
        File done = new File(dir.getRoot(), "f.done");
        // The live file starts longer than the new content, so reading back exactly "new" shows no
        // old bytes remain.
        FileUtils.writeStringToFile(live, "old content, longer than the new", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(tmp, "new", StandardCharsets.UTF_8);
        CopyFileUtil.copyFile(tmp, live, done);
        assertEquals("new", FileUtils.readFileToString(live, StandardCharsets.UTF_8));
        assertEquals("new", FileUtils.readFileToString(tmp, StandardCharsets.UTF_8));
        assertTrue(done.exists());
        assertEquals(0, done.length());
        // a second hand-over refreshes the marker's time
        done.setLastModified(1000000000000L);
        FileUtils.writeStringToFile(tmp, "newer", StandardCharsets.UTF_8);
        CopyFileUtil.copyFile(tmp, live, done);
        assertEquals("newer", FileUtils.readFileToString(live, StandardCharsets.UTF_8));
        assertTrue(done.lastModified() > 1000000000000L);
    }
}

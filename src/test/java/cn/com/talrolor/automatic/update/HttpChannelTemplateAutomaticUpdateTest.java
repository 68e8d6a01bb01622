/*
 * Runs HttpChannelTemplateAutomaticUpdate.main against the template server started by Stubs and
 * checks http_channel_template and its update history, both emptied before each test. The tests
 * expect HTTP_T1 at version 2 and HTTP_T2 at version 1 from that server. A known template is
 * expected to be rewritten only when its stored version differs, and each insert or update is
 * expected to add one history row. A wrong updateToken setting is expected to leave both tables
 * empty.
 */
package cn.com.talrolor.automatic.update;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.util.SystemMessage;
import org.junit.Before;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The separate start HttpChannelTemplateAutomaticUpdate.main: the template stand-in's list → http_channel_template. */
public class HttpChannelTemplateAutomaticUpdateTest extends JobTest {

    @Before
    public void setUp() throws Exception {
        clear("http_channel_template", "http_channel_template_update_history");
    }

    private static void start() {
        // main configures the pool itself, as Main does.
        ProxoolFacade.shutdown(0);
        HttpChannelTemplateAutomaticUpdate.main(new String[0]);
    }

    /**
     * Each row becomes the toString of its values, e.g. [HTTP_T1, 2, demo template 1, demo];
     * ordering by templateCode keeps the list comparable.
     */
    private static List<Object> templates() throws Exception {
        return Arrays.asList(rows("select templateCode, version, templateName, supplier from http_channel_template order by templateCode")
                .stream().map(r -> r.values().toString()).toArray());
    }

    /**
     * Ordered by id, so the list follows the order the history rows were written.
     */
    private static List<Object> history() throws Exception {
        return Arrays.asList(rows("select customer, version, result from http_channel_template_update_history order by id")
                .stream().map(r -> r.values().toString()).toArray());
    }

    @Test
    public void newTemplatesAreInsertedWithHistory() throws Exception {
        start();
        assertEquals(Arrays.asList("[HTTP_T1, 2, demo template 1, demo]", "[HTTP_T2, 1, demo template 2, demo]"), templates());
        assertEquals(Arrays.asList("[local-test, 2, 1]", "[local-test, 1, 1]"), history());
    }

    @Test
    public void onlyAChangedVersionUpdatesAKnownTemplate() throws Exception {
        // HTTP_T1 already holds version 2, so its old name and supplier must survive; HTTP_T2's
        // version 0 differs, so only it is rewritten and logged.
        sql("insert into http_channel_template(templateCode, templateName, supplier, version) values "
                + "('HTTP_T1', 'kept', 'old', '2'), ('HTTP_T2', 'old name', 'old', '0')");
        start();
        assertEquals(Arrays.asList("[HTTP_T1, 2, kept, old]", "[HTTP_T2, 1, demo template 2, demo]"), templates());
        assertEquals(Collections.singletonList("[local-test, 1, 1]"), history());
    }

    @Test
    public void aRefusedTokenWritesNothing() throws Exception {
        // The configured token is saved here and put back in finally, so later tests in the same
        // JVM see it unchanged.
        String token = SystemMessage.getString("updateToken");
        setting("updateToken", "not-the-token");
        try {
            start();
        } finally {
            setting("updateToken", token);
        }
        assertEquals(Collections.emptyList(), templates());
        assertEquals(Collections.emptyList(), history());
    }
}

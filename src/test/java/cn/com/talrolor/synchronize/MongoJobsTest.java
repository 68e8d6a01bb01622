/*
 * Runs the pdd task, which reads JSON receipt lines from the pdd_report_path folder into the Mongo
 * collection sms_socket_arrive, and SmsRoutingNumberSync, which copies sms_routing_number rows
 * into routingPhone. A single MongoClient to the Stubs Mongo port is opened on first use and
 * closed after the class. setUp() drops both collections and deletes the report folder before each
 * test.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.JobTest;
import cn.com.talrolor.stubs.Stubs;
import cn.com.talrolor.util.SystemMessage;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** pdd (receipt files → sms_socket_arrive) and SmsRoutingNumberSync (sms_routing_number → routingPhone), on the Mongo stand-in. */
public class MongoJobsTest extends JobTest {

    /**
     * Shared by every test in the class; created lazily in setUp() and closed in closeMongo().
     */
    private static MongoClient mongo;

    @Before
    public void setUp() throws Exception {
        if (mongo == null) {
            mongo = new MongoClient(Stubs.HOST, Stubs.MONGO_PORT);
        }
        collection("sms_socket_arrive").drop();
        collection("routingPhone").drop();
        // Removing the folder also removes the done/ subfolder, so the move asserted later is from
        // this run.
        FileUtils.deleteDirectory(new File(SystemMessage.getString("pdd_report_path")));
    }

    @AfterClass
    public static void closeMongo() {
        mongo.close();
    }

    private static MongoCollection<Document> collection(String name) {
        // The database is named by the dbName setting, the same one the jobs write to.
        return mongo.getDatabase(SystemMessage.getString("dbName")).getCollection(name);
    }

    /** The given fields of each document, joined by ':', sorted. */
    private static List<String> docs(String collection, String... fields) {
        List<String> list = new ArrayList<>();
        for (Document d : collection(collection).find()) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                // A field missing from the document appends "null", so absent values show up in
                // the expected strings.
                sb.append(sb.length() == 0 ? "" : ":").append(d.get(f));
            }
            list.add(sb.toString());
        }
        Collections.sort(list);
        return list;
    }

    private static File receipts() throws Exception {
        File file = new File(SystemMessage.getString("pdd_report_path"), "report_1.txt");
        // Five lines: a receipt whose sn lists two ids, an UNDELIV failure, a line that is not
        // JSON, a blank line, and a submitFail receipt; only the three JSON receipts become
        // documents.
        FileUtils.writeStringToFile(file, String.join("\n",
                "{\"sn\":\"s1,s2\",\"mdn\":\"13800000001\",\"extendNo\":\"106901\",\"spId\":\"1001\",\"result\":\"0\",\"arrive_time\":\"20261201120000\"}",
                "{\"sn\":\"s3\",\"mdn\":\"13800000002\",\"spId\":\"1001\",\"result\":\"2\",\"desc\":\"UNDELIV\"}",
                "not a report",
                "",
                "{\"sn\":\"s4\",\"mdn\":\"13800000003\",\"spId\":\"1001\",\"result\":\"2\",\"desc\":\"submitFail:timeout\"}"),
                StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void pddStoresEachReceiptAndMovesTheFileToDone() throws Exception {
        File file = receipts();
        main("pdd");
        // "s1,s2" yields one document per id. Result 0 becomes DELIVRD, and "submitFail:timeout"
        // becomes "F:timeout". callmdn comes from extendNo and is null where a receipt has none.
        assertEquals(Arrays.asList("s1:DELIVRD:106901", "s2:DELIVRD:106901", "s3:UNDELIV:null", "s4:F:timeout:null"),
                docs("sms_socket_arrive", "sn", "stat", "callmdn"));
        // arrive_time is stored as the receipt gives it.
        assertEquals("20261201120000", collection("sms_socket_arrive").find(new Document("sn", "s2")).first().get("arrive_time"));
        assertFalse(file.exists());
        assertTrue(new File(file.getParentFile(), "done/report_1.txt").exists());
    }

    @Test
    public void pddWithoutReportPathLeavesTheFiles() throws Exception {
        File file = receipts();
        String path = SystemMessage.getString("pdd_report_path");
        // With an empty report path the job must not touch the files; the path is restored in
        // finally for later tests.
        setting("pdd_report_path", "");
        try {
            main("pdd");
        } finally {
            setting("pdd_report_path", path);
        }
        assertTrue(file.exists());
        assertEquals(0, collection("sms_socket_arrive").countDocuments());
    }

    @Test
    public void smsRoutingNumberSyncWritesEachNumber() throws Exception {
        clear("sms_routing_number");
        sql("insert into sms_routing_number(mdn, otype, new_otype) values ('13800000001', '1', '2'), ('13300000002', '3', '1')");
        new SmsRoutingNumberSync().sync();
        // Each row becomes a document with the same mdn, otype and new_otype; docs() sorts them by
        // mdn first.
        assertEquals(Arrays.asList("13300000002:3:1", "13800000001:1:2"), docs("routingPhone", "mdn", "otype", "new_otype"));
    }
}

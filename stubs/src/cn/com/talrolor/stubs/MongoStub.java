// Stand-in for MongoDB (MongoConnection/MongoDBManager: mongdb_host, mongdb_port, dbName): mongo-java-server with its memory backend.
package cn.com.talrolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;

/** What the program wrote stays in memory while the stand-in runs; view() lists it. */
class MongoStub {

    MongoServer server;
    private MongoClient client;
    private int port;

    void start(int port) {
        this.port = port;
        // Everything the program wrote is lost at stop(), unlike a MongoDB server, which keeps its
        // databases on disk across restarts.
        server = new MongoServer(new MemoryBackend());
        server.bind(Stubs.HOST, port);
    }

    void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }

    /** Databases and collections with their documents; db/collection narrow it when given. */
    synchronized JSONObject view(String db, String collection) {
        if (client == null) {
            client = new MongoClient(Stubs.HOST, port);
        }
        JSONObject out = new JSONObject(true);
        for (String dbName : client.listDatabaseNames()) {
            if (db != null && !db.equals(dbName)) {
                continue;
            }
            MongoDatabase d = client.getDatabase(dbName);
            JSONObject colls = new JSONObject(true);
            for (String c : d.listCollectionNames()) {
                if (collection != null && !collection.equals(c)) {
                    continue;
                }
                JSONArray docs = new JSONArray();
                for (Document doc : d.getCollection(c).find()) {
                    docs.add(JSON.parseObject(doc.toJson(), Feature.OrderedField));
                }
                colls.put(c, docs);
            }
            out.put(dbName, colls);
        }
        return out;
    }
}

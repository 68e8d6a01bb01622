/*
 * Wraps collection access on the shared database from MongoConnection behind a single instance,
 * with insert, delete, count, update and find helpers plus SMS-specific lookups and writes. The
 * database handle is fetched when the class loads, so the first use of the class opens the Mongo
 * connection and any connection error surfaces there. Domain methods build their filter objects
 * and call the generic helpers. getTaskSn and getHttpTaskEno read through findOne and findOneSort,
 * updateTaskSn goes through update, and sendReport turns one delivery report into one
 * sms_socket_arrive document per sequence number.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * MongoDB 操作工具类
 */
public class MongoDBManager {
    /**
     * Formats the default arrive_time in sendReport as a 14-digit local timestamp, from year down
     * to seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Fetched once at class load; every helper below reaches its collection through getCollection
     * on this handle.
     */
    private static DB db = MongoConnection.getDB();
    private static Logger logger = LoggerFactory.getLogger(MongoDBManager.class);
    private static final MongoDBManager instance = new MongoDBManager();

    /**单例模式**/
    public static MongoDBManager getInstance(){
        return instance;
    }

    /**获取collection tablename**/
    public static DBCollection getCollection(String collection){
        return db.getCollection(collection);
    }

    /**插入数据**/
    public void insert(String collection,DBObject map) throws MongoException{
        // Errors are printed and rethrown unchanged, so a caller such as sendReport decides
        // whether to go on.
        try {
            DBObject dbObject = (DBObject)map;
            getCollection(collection).insert(dbObject);
        }catch (MongoException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**批量插入**/
    public void insertBatch(String collection,List<DBObject> list){
        // Null or empty input returns without a database call; otherwise all documents go to the
        // server in one insert.
        if(list==null || list.isEmpty()){
            return;
        }
        try {
            List<DBObject> listDB = new ArrayList<>();
            for(int i =0;i<list.size();i++){
                DBObject dbObject = list.get(i);
                listDB.add(dbObject);
            }
            getCollection(collection).insert(listDB);
        }catch (MongoException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 删除
     */
    public void delete(String collection,DBObject map){
        DBObject obj = (DBObject)map;
        // remove deletes every document matching the given fields, not just one; an empty DBObject
        // matches the whole collection.
        getCollection(collection).remove(obj);
    }

    /**
     * 删除全部
     */
    public void deleteAll(String collection){
        // Loads every document into memory and removes each by matching its full contents, one
        // server call per document; an empty collection returns at once.
        List<DBObject> rs = findAll(collection);
        if(rs==null || rs.isEmpty()){
            return;
        }
        for(int i=0;i<rs.size();i++){
            getCollection(collection).remove(rs.get(i));
        }
    }

    /**
     * 批量删除
     */
    public void deleteBatch(String collection,List<DBObject> list){
        if(list==null || list.isEmpty()){
            return;
        }
        // Each element is a separate filter with its own remove call.
        for(int i =0;i<list.size();i++){
            getCollection(collection).remove(list.get(i));
        }
    }

    /**
     * 获取记录数
     */
    public long getCount(String collection,DBObject map){
        return getCollection(collection).getCount(map);
    }

    /**
     * 获取记录数
     */
    public long getCount(String collection){
        // Counts every document through an unfiltered cursor.
        return getCollection(collection).find().count();
    }

    /**
     * 更新数据
     */
    public void update(String collection,DBObject setFields,DBObject whereFields) {
        DBObject setObj = (DBObject)setFields;
        DBObject whereObj = (DBObject)whereFields;
        // upsert is true and multi is false. When nothing matches, one document is inserted from
        // the filter and the update; otherwise only the first match changes.
        getCollection(collection).update(whereObj, setObj, true, false);
    }

    /**
     * 通过id查询
     */
    public DBObject findById(String collection,String _id){
        DBObject obj = new BasicDBObject();
        // new ObjectId throws IllegalArgumentException before any query unless _id is a valid
        // 24-character hex string.
        obj.put("_id", new ObjectId(_id));
        return getCollection(collection).findOne(obj);
    }

    // 查询所有
    public List<DBObject> findAll(String collection){
        // Materialises the whole collection as a list.
        return getCollection(collection).find().toArray();
    }

    public DBObject findOne(String collection,DBObject map) {
        DBCollection  coll = getCollection(collection);
        return coll.findOne(map);
    }

    public DBObject findOneSort(String collection,DBObject map, DBObject projection, DBObject sort) {
        DBCollection  coll = getCollection(collection);
        // Returns the first match after sorting, with only the projected fields, or null when
        // nothing matches.
        return coll.findOne(map, projection, sort);
    }

    public List<DBObject> find(String collection,DBObject map) throws Exception {
        DBCollection  coll = getCollection(collection);
        DBCursor c = coll.find(map);

        if(c != null){
            return c.toArray();
        }

        return null;
    }

    public List<DBObject> find(String collection,DBObject map,int limit) throws Exception {
        DBCollection  coll = getCollection(collection);
        // A limit of 0 means no limit in MongoDB, so a limit of 0 returns the same as the
        // two-argument find.
        DBCursor c = coll.find(map).limit(limit);

        if(c != null){
            return c.toArray();
        }

        return null;
    }

    /**
     * 查询taskSn
     */
    public DBObject getTaskSn(String taskId,String mdn,String spId){
        // All three fields must match exactly; one matching document or null is returned.
        DBObject report_json = new BasicDBObject();
        report_json.put("taskid", taskId);
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);

        DBObject obj =	findOne("sms_socket_task_sn", report_json);

        return obj;
    }

    /**
     * 查询HttpTaskEno
     */
    public DBObject getHttpTaskEno(String mdn,String spId,String accessNo){
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        // Matches eno values that start with accessNo, ignoring case. Quoting makes regex
        // characters literal, so for accessNo 10.6 only values beginning with the text 10.6 match,
        // not 1096. A null accessNo becomes the prefix "null".
        Pattern pattern = Pattern.compile("^"+Pattern.quote(String.valueOf(accessNo))+".*$", Pattern.CASE_INSENSITIVE);// 即正则|忽略大小写
        report_json.put("eno",pattern);

        DBObject projection = new BasicDBObject();
        // Only eno comes back, plus _id, which MongoDB includes by default.
        projection.put("eno", 1);

        DBObject sort = new BasicDBObject();
        sort.put("time", -1);//降序

        // Sorting time descending makes the result the newest matching record.
        DBObject obj =	findOneSort("sms_http_task_eno", report_json, projection, sort);

        return obj;
    }

    /**
     * 查询HttpTaskEno
     */
    public DBObject getHttpTaskEno(String mdn,String spId){
        // Same lookup as the three-argument form without the eno prefix filter.
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);

        DBObject projection = new BasicDBObject();
        projection.put("eno", 1);

        DBObject sort = new BasicDBObject();
        sort.put("time", -1);//降序

        DBObject obj =	findOneSort("sms_http_task_eno", report_json,projection,sort);

        return obj;
    }

    /**
     * 更新 sms_socket_task_sn 表
     */
    public void updateTaskSn(String taskId,int num){
        DBObject whereFields = new BasicDBObject();
        whereFields.put("taskid",taskId);
        DBObject setFields = new BasicDBObject();
        DBObject object = new BasicDBObject();
        object.put("num",(num));
        // $set changes only num; through update's upsert, a taskid with no document gets a new one
        // holding taskid and num.
        setFields.put("$set",object);
        update("sms_socket_task_sn", setFields, whereFields);
    }

    /**
     * 将回执数据保存到 sms_socket_arrive
     */
    public void sendReport(JSONObject json){

        // extendNo is stored as callmdn; every field is read as a string and is null when absent.
        String callmdn = json.getString("extendNo");
        String mdn = json.getString("mdn");
        String sn = json.getString("sn");
        String spId = json.getString("spId");
        String type = json.getString("type");
        String result = json.getString("result");
        String taskId = json.getString("taskId");
        String crc = json.getString("crc");
        String arrive_time = json.getString("arrive_time");
        // sn may hold several comma-separated sequence numbers, and one document is written per
        // number, e.g. "11,12" gives two documents sharing every other field. Without sn nothing
        // is stored.
        if(sn!=null){
            String[] sns = sn.split(",");

            for(int i = 0;i<sns.length;i++){
                DBObject report_json = new BasicDBObject();
                String sub_sn = sns[i];

                // result "0" means delivered. Any other result takes its stat from desc: a
                // non-empty desc of up to 7 characters is kept as is, and a longer one containing
                // submitFail: becomes F: plus the rest. Everything else, including a null or empty
                // desc, becomes REJECTD.
                if("0".equals(result)){
                    report_json.put("stat", "DELIVRD");
                }else{
                    String  desc = json.getString("desc");
                    if(desc!=null && !"".equals(desc) && (desc == null || desc.length() <= 7)){
                        report_json.put("stat", desc);
                    }else if(desc!=null && desc.contains("submitFail:")){
                        // Keeps the text after the first "submitFail:"; for
                        // example, "submitFail:timeout" gives "F:timeout".
                        report_json.put("stat", "F:" + desc.substring(desc.indexOf("submitFail:") + "submitFail:".length()));
                    }else{
                        report_json.put("stat", "REJECTD");
                    }

                }
                report_json.put("sn", sub_sn);
                report_json.put("result",result);
                report_json.put("callmdn", callmdn);
                report_json.put("mdn", mdn);
                report_json.put("spId", spId);
                report_json.put("taskId", taskId);
                report_json.put("type", type);
                // The current time is the default; it is replaced below when the report carries a
                // non-empty arrive_time.
                report_json.put("arrive_time", sdf.format(new Date()));

                if(arrive_time!=null && !"".equals(arrive_time)){
                    report_json.put("arrive_time", arrive_time);
                }
                // crc is written only when non-empty, so stored documents may lack the field.
                if(crc!=null && !"".equals(crc)){
                    report_json.put("crc", crc);
                }
                // A failed insert is logged with its document and the loop moves on to the next
                // sn, so one bad record does not stop the rest.
                try {
                    insert("sms_socket_arrive", report_json);
                } catch (MongoException e) {
                    logger.error(report_json.toString());
                    logger.error(e.getMessage(), e);
                }

            }
        }
    }
}

/*
 * Copies routing-number rows from RoutingNumberDAO into the MongoDB collection "routingPhone", one
 * document per row with mdn, otype and new_otype fields. sync reads the whole list first, returns
 * early when it is empty, then inserts row by row through the shared MongoDBManager instance and
 * logs the elapsed milliseconds. Documents are only added here; nothing removes earlier ones.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.RoutingNumberDAO;
import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRoutingNumberSync implements SyncInterface {

    private final Logger logger = LoggerFactory.getLogger(SmsRoutingNumberSync.class);

    @Override
    public void sync() {

        logger.info("start sync to mongo sms_routing_number");
        String tableName = "routingPhone";
        long startTime = System.currentTimeMillis();
        RoutingNumberDAO routingPhoneDao = new RoutingNumberDAO();
        List<Map<String, String>> routingNumberList = routingPhoneDao.getRoutingNumberList();
        // size() is called without a null check, so the DAO has to return a list, even an empty
        // one.
        logger.info("routingNumberList size:{}", routingNumberList.size());
        if (routingNumberList.size() == 0) {
            return;
        }

        for (Map<String, String> routingNumber : routingNumberList) {
            DBObject obj = new BasicDBObject();
            // A key missing from the row map puts a null value into that field.
            obj.put("mdn", routingNumber.get("mdn"));
            obj.put("otype", routingNumber.get("otype"));
            obj.put("new_otype", routingNumber.get("new_otype"));
            // Each row is inserted on its own; a failed insert is logged and the loop
            // goes on.
            try{
                MongoDBManager.getInstance().insert(tableName, obj);
            }catch (Exception ex){
                logger.error("insert routing number to mongo failed, mdn:{}", routingNumber.get("mdn"), ex);
            }
        }

        long endTime = System.currentTimeMillis();
        // Despite the name, this is elapsed time in milliseconds, not a rate.
        long speed = endTime - startTime;
        logger.info("Sms Routing Number Sync complete,speed time:{}ms", speed);
    }


}

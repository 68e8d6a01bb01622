/*
 * Builds, per SP, the set of white-list words it may use and exports it through BaseSyncImpl as
 * JSON objects with spId and words. queryDate loads every active word grouped by its type, then
 * the type ids linked to each SP, and merges the words of all linked types into one map per SP.
 * Each helper opens and closes its own connection, so the two reads are separate queries.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSpWhiteWordCacheSync extends BaseSyncImpl {
    private final Logger logger = LoggerFactory.getLogger(SmsSpWhiteWordCacheSync.class);
    /**
     * The base path ends with a separator, so the three file names are appended directly.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_white_word" + File.separator;
    private final String spWhiteWord = BasePath + "sp_white_word";
    private final String spWhiteWordTmp = BasePath + "sp_white_word.tmp";
    private final String spWhiteWordDone = BasePath + "sp_white_word.done";

    @Override
    protected BaseSyncImpl.SyncParams init() {
        return new SyncParams(spWhiteWord,
                spWhiteWordTmp,
                spWhiteWordDone,
                "sp_white_word");
    }

    @Override
    protected List<JSONObject> queryDate() {
        // Both helpers return an empty map without a connection and null when their query fails;
        // null skips the file. An empty link map gives an empty result, while an empty type map
        // gives every SP an empty words map.
        Map<String, Map<String, String>> wordTypes = selectWordTypeDetails();
        Map<String, String> spMap = selectSpLink();
        if (wordTypes == null || spMap == null) {
            return null;
        }
        List<JSONObject> result = new LinkedList<>();
        for (Map.Entry<String, String> spEntry : spMap.entrySet()) {
            String spId = spEntry.getKey();
            // typeIds comes from group_concat, so "3,7" splits into "3" and "7".
            String[] typeArray = spEntry.getValue().split(",");
            logger.info("spId: {}, typeIds: {}", spId, typeArray);
            Map<String, String> thisSpWordMap = new HashMap<>();
            for (String typeId : typeArray) {
                Map<String, String> tmpMap = wordTypes.get(typeId);
                // A linked type with no active words is absent from wordTypes and is skipped.
                if (tmpMap != null) {
                    // Keys carry their type id, so words of different types never overwrite each
                    // other: type 3, word 10 becomes "3_10".
                    thisSpWordMap.putAll(tmpMap);
                }
            }
            // An SP linked only to type 3 gives {"spId":"5","words":{"3_10":"..."}}.
            result.add(new JSONObject().fluentPut("spId", spId).fluentPut("words", thisSpWordMap));
        }
        return result;
    }

    private Map<String, String> selectSpLink() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("queryDate selectSpLink error: connection is null");
                return Collections.emptyMap();
            }
            String sql = "SELECT sp_id, group_concat(white_id) typeIds FROM sms_white_link_sp group by sp_id";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            Map<String, String> spLinkMap = new HashMap<>();
            while (rs.next()) {
                String spId = rs.getString("sp_id");
                String typeIds = rs.getString("typeIds");
                // Rows with a blank sp_id or type list are dropped, so such an SP gets no object
                // at all.
                if (!StrUtil.isBlank(spId) && !StrUtil.isBlank(typeIds)) {
                    spLinkMap.put(spId, typeIds);
                }
            }
            return spLinkMap;
        } catch (Exception e) {
            logger.error("queryDate selectSpLink error: " + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        return null;
    }

    private Map<String, Map<String, String>> selectWordTypeDetails() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("queryDate SmsSpWhiteWordCacheSync error: connection is null");
                return Collections.emptyMap();
            }
            String sql = "SELECT a.id AS typeId, b.id as wordId, b.content AS word FROM sms_white_word_type a " +
                    "LEFT JOIN sms_white_word_detail b ON a.id = b.type " +
                    "WHERE a.`status` = 0 AND b.`status` = 0";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            Map<String, Map<String, String>> result = new HashMap<>();
            while (rs.next()) {
                String typeId = rs.getString("typeId");
                String wordId = rs.getString("wordId");
                String word = rs.getString("word");
                // A type's inner map is created on its first row; putting it back on later rows
                // replaces the map with itself.
                Map<String, String> wordMap = result.getOrDefault(typeId, new HashMap<>());
                // A repeated type and word id pair overwrites the earlier word.
                wordMap.put(typeId + "_" + wordId, word);
                result.put(typeId, wordMap);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询sp_white_word异常:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        // Reached only after an exception, which makes queryDate return null.
        return null;
    }
}

/*
 * Loads the active rows of channel_return_black_auto_cache into JSON objects for BaseSyncImpl.
 * Through init it supplies the final, tmp and done file paths under
 * <sync_file_path>/channelReturnBlackCache/ and the label channelReturnBlackCache. Each kept row
 * becomes an object with channelId, errorCode, cacheBlack and matchType.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReturnBlackAutoCacheSync extends BaseSyncImpl{
    private final Logger logger = LoggerFactory.getLogger(ChannelReturnBlackAutoCacheSync.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "channelReturnBlackCache" + File.separator;

    private final String channelReturnBlackCacheFile = BasePath + "channelReturnBlackCache";

    private final String channelReturnBlackCacheTmp = BasePath + "channelReturnBlackCache.tmp";
    private final String channelReturnBlackCacheDone = BasePath + "channelReturnBlackCache.done";

    @Override
    protected SyncParams init() {
        // Argument order is final file, tmp file, done file, then the label as the fourth
        // SyncParams value.
        return new SyncParams(channelReturnBlackCacheFile, channelReturnBlackCacheTmp, channelReturnBlackCacheDone, "channelReturnBlackCache");
    }

    /**
     * Returns an empty list when no connection is available, so callers cannot tell it from an
     * empty table, and null when the query fails.
     */
    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("queryDate ChannelReturnBlackAutoCacheSync error: connection is null");
                return Collections.emptyList();
            }
            // Only status = 0 rows are selected; rows with any other status never reach the list.
            String sql = "select channel_id, error_code, cache_black, match_type from channel_return_black_auto_cache where status = 0";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            List<JSONObject> list = new LinkedList<>();
            while (rs.next()){
                String channelId = rs.getString("channel_id");
                // Rows with a blank channel_id, error_code or cache_black are skipped. match_type
                // has no such check, so it can be stored as null.
                if(StringUtils.isBlank(channelId)){
                    continue;
                }

                String errorCode = rs.getString("error_code");
                if(StringUtils.isBlank(errorCode)){
                    continue;
                }

                String cacheBlack = rs.getString("cache_black");

                if(StringUtils.isBlank(cacheBlack)){
                    continue;
                }

                String matchType = rs.getString("match_type");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channelId", channelId);
                jsonObject.put("errorCode", errorCode);
                jsonObject.put("cacheBlack", cacheBlack);
                jsonObject.put("matchType", matchType);
                list.add(jsonObject);
            }
            // The finally block runs before this list is returned, so the connection and statement
            // are handed to closeDbConnection on the success path too.
            return list;

        }catch (Exception e){
            logger.error("查询channel_return_black_auto_cache表异常:" + e.getMessage(), e);
        }finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        // Reached only when an exception was caught above.
        return null;
    }
}

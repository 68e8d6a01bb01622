/*
 * Exports the enabled channel reply mappings as JSON objects with channelId, hideNo and spId. init
 * gives BaseSyncImpl the final, .tmp and .done paths under sync_file_path/channelReplySpMap, plus
 * the name channelReplySpMap. queryDate supplies the rows. BaseSyncImpl decides how the list is
 * written to those paths and in what order they are used.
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

/**
 * 同步SpId隐号映射数据: exports the enabled rows of sms_channel_reply_sp_map (status = 1), one JSON
 * object per channel and hidden number, for BaseSyncImpl to write under channelReplySpMap.
 */
public class SmsChannelReplySpMapSync extends BaseSyncImpl {
    private final Logger logger = LoggerFactory.getLogger(SmsChannelReplySpMapSync.class);

    /**
     * This is resolved once per instance, from sync_file_path as read at construction. The
     * trailing separator lets the three file names below be appended directly.
     */
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "channelReplySpMap" + File.separator;

    private final String channelReplySpMapFile = BasePath + "channelReplySpMap";

    private final String channelReplySpMapTmp = BasePath + "channelReplySpMap.tmp";
    private final String channelReplySpMapDone = BasePath + "channelReplySpMap.done";

    @Override
    protected SyncParams init() {
        // The last argument, channelReplySpMap, is the same name used for the directory and the
        // final file.
        return new SyncParams(channelReplySpMapFile, channelReplySpMapTmp, channelReplySpMapDone, "channelReplySpMap");
    }

    @Override
    protected List<JSONObject> queryDate() {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            // Without a connection the export gets an empty list rather than null.
            if (connection == null) {
                logger.error("queryDate SmsChannelReplySpMapSync error: connection is null");
                return Collections.emptyList();
            }
            // The statement has no ORDER BY, so the rows, and the list built from them, come in
            // whatever order the database returns.
            String sql = "select channel_id, hide_no, sp_id from sms_channel_reply_sp_map where status = 1";
            ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            List<JSONObject> list = new LinkedList<>();
            while (rs.next()){
                // A row missing any of the three values cannot map a reply, so it is skipped.
                String channelId = rs.getString("channel_id");
                String hideNo = rs.getString("hide_no");
                String spId = rs.getString("sp_id");
                if(StringUtils.isBlank(channelId) || StringUtils.isBlank(hideNo) || StringUtils.isBlank(spId)){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channelId", channelId);
                jsonObject.put("hideNo", hideNo);
                jsonObject.put("spId", spId);
                list.add(jsonObject);
            }
            return list;

        }catch (Exception e){
            logger.error("查询sms_channel_reply_sp_map表异常:" + e.getMessage(), e);
        }finally {
            // Runs on every path, including the early return for a null connection and the normal
            // return from inside the try.
            DbUtil.closeDbConnection(connection, ps);
        }
        return null;
    }
}

/*
 * Exports a mapping from local template ids to approved remote template ids as localId:remoteId
 * lines, using the file paths and the name "AimTemplateLocalMapRemote" handed to BaseSyncImpl.
 * queryDate joins the remote and local template tables, and writeLine formats the resulting rows.
 * How the base class sequences init, queryDate and writeLine is decided there.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimLocalTemplateMapRemoteSync extends BaseSyncImpl{

    private final Logger logger = LoggerFactory.getLogger(AimLocalTemplateMapRemoteSync.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "aim_template_local_map_remote" + File.separator;

    private final String aimAccountFile = BasePath + "aim_template_local_map_remote";

    private final String aimAccountTmp = BasePath + "aim_template_local_map_remote.tmp";

    private final String aimAccountDone = BasePath + "aim_template_local_map_remote.done";


    @Override
    protected BaseSyncImpl.SyncParams init() {
        return new BaseSyncImpl.SyncParams(aimAccountFile, aimAccountTmp, aimAccountDone,"AimTemplateLocalMapRemote");
    }

    @Override
    protected List<JSONObject> queryDate() {

        Connection connection = null;
        PreparedStatement ps = null;

        //读取已经审核通过（kp_template_remote/state=0,audit=1）的远程模板id，关联本地模板id(aim_template_local/status != 3 且 != 4)
        String sql = "select tl.id as localId, rm.remote_id as remoteId from " +
                "(select *from kp_template_remote where state = 0 and audit = 1) rm left join " +
                "(select *from aim_template_local where status != 3 and status != 4) tl on rm.local_id = tl.id and rm.factory = tl.use_factory" ;
        try {
            connection = DbUtil.getConnection();
            // A null connection ends with an empty list rather than null.
            if (connection == null) {
                logger.error("queryDate AimLocalTemplateMapRemoteSync error: connection is null");
                return Collections.emptyList();
            }
            ps = connection.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new LinkedList<>();

            // One output row per approved remote template; a local template matched by several
            // remote rows yields several lines with the same localId.
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                String localId = resultSet.getString("localId");
                String remoteId = resultSet.getString("remoteId");
                // The left join starts from the remote side, so a remote row with no matching
                // local template (different factory, local status 3 or 4, or no local row) gets a
                // null localId, and the remote id is used as its own key: remote R7 with no match
                // is written as R7:R7.
                if (StringUtil.isNullOrEmpty(localId)) {
                    jsonObject.put("localId", remoteId);
                } else {
                    jsonObject.put("localId", localId);
                }
                jsonObject.put("remoteId", remoteId);
                list.add(jsonObject);
            }
            return list;
        } catch (Exception e) {
            // After logging, control passes through finally to return null, unlike the empty list
            // returned for a missing connection.
            logger.error("queryDate error:" + e.getMessage() + ",sql:" + sql,e);
        }finally {
            DbUtil.closeDbConnection(connection,ps);
        }
        return null;
    }

    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        for(JSONObject item: list) {
            String localId = item.getString("localId");
            String remoteId = item.getString("remoteId");

            // A null remoteId is written as the text "null" by string concatenation.
            writer.write(localId + ":" + remoteId);
            writer.newLine();
        }
    }
}

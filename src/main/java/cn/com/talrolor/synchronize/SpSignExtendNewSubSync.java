/*
 * Exports signature-extension rows for each active sign group as JSON lines into
 * sp_sign_extend_sub.tmp, then copies it to the final file with a .done marker. A Redis lock keyed
 * by this host's internal id stops overlapping runs on the same host. sync first loads the group
 * ids, then runs one signature query per group through baseQuery, and writes every row. The lock
 * is released in finally on every path after it is acquired, including the early return when there
 * are no groups.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignExtendNewSubSync implements SyncInterface {
   
    private final Logger logger = LoggerFactory.getLogger(SpSignExtendNewSubSync.class);
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_sign_extend" + File.separator;
    private final String spSignExtendFile = BasePath + "sp_sign_extend_sub";
    private final String spSignExtendTmp = BasePath + "sp_sign_extend_sub.tmp";
    private final String spSignExtendDone = BasePath + "sp_sign_extend_sub.done";

    @Override
    public void sync() {
        String gInternalID = GetInternalIP.getGInternalID();
        // The key includes the host's internal id, so each host locks only itself and other hosts
        // run independently.
        String key = "SpSignExtendNewSub_" + gInternalID;
        // Skips at once if a lock is already present, without trying to take it.
        if (JedisUtil.existlock(key)) {
            logger.info("SpSignExtendNewSubSync 正在运行 ");
            return;
        }

        // The lock is taken with a duration argument of 360000 (1000 * 60 * 6); the returned id is
        // kept to release it later.
        String lockid = JedisUtil.lock(key, 1000 * 60 * 6);
        // A null id means the lock could not be taken, for example if another run got it after the
        // check above.
        if (lockid == null) {
            logger.info("SpSignExtendNewSubSync  加锁失败 ");
            return;
        }
        
        File file_tmp = new File(spSignExtendTmp);
        BufferedWriter writer = null;
        if (!file_tmp.getParentFile().exists()) {
            file_tmp.getParentFile().mkdirs();
        }
        try {
            List<Integer> signIds = getSpSignExtendListOther();
            // With no groups, the method returns before opening the tmp file, so the existing
            // output stays as it is; finally still unlocks.
            if(signIds == null || signIds.isEmpty()) {
            	return;
            }
            // Opening the tmp file truncates it, so each run rewrites the whole set.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(spSignExtendTmp),StandardCharsets.UTF_8));
            for(Integer gid: signIds) {
            	List<JSONObject> list = getSpSignExtendListOther(gid);
            	// Groups with no active signatures, or whose query failed, add no lines.
            	if (list == null || list.isEmpty()) {
            	    continue;
            	}
            	for (JSONObject aimAccount : list) {
            	    writer.write(JSONObject.toJSONString(aimAccount));
            	    writer.newLine();
            	}
            	 // Flushed once per group, not per line.
            	 writer.flush();
            }
            File file = new File(spSignExtendFile);
            File fileDone = new File(spSignExtendDone);
            if(file_tmp.exists())
            	CopyFileUtil.copyFile(file_tmp, file, fileDone);
        } catch (Exception e) {
            logger.error("SpSignExtendNewSubSync error:" + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    logger.error("SpSignExtendNewSubSync", e);
                }
            }
            // Unlocking passes lockid so the release is tied to this run's lock.
            JedisUtil.unlock(key, lockid);
        }

    }


    private List<JSONObject> getSpSignExtendListOther(Integer gid) {
        // Selects active signatures of one group in creation order; IFNULL turns a missing
        // fixed_extend into 0.
        String sql = "SELECT gid,signture,sp_sign_extend,IFNULL(fixed_extend,0) as fixed_extend,domain,phones,sms_template FROM sms_sp_signture WHERE status = 1 and gid =" + gid + " ORDER BY create_time asc";
        return baseQuery(sql);
    }
    
    private List<Integer> getSpSignExtendListOther() throws Exception {
    	// Only groups with status 0 and a positive id are exported.
    	String sql = "SELECT id FROM sms_sp_sign_group WHERE `status` = 0 AND ID > 0";
    	Connection conn = null;
        PreparedStatement ps = null;
        List<Integer> list = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("getSpSignExtendList error: conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                // getInt returns 0 for a NULL id, but the id > 0 filter keeps such rows out.
                Integer id = resultSet.getInt("id");
                list.add(id);
              
            }

            return list;

        } catch (Exception e) {
            logger.error("getSpSignExtendList error:" + e.getMessage(), e);
            // The exception is rethrown after logging, so sync's catch logs it and skips the copy.
            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
        }

    }
    /**
     * Maps each row to a JSON object; the signture column is stored under the key "sign", and
     * blank text columns become "" so every line has the same keys.
     */
    private List<JSONObject> baseQuery(String sql) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("getSpSignExtendList error: conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            // A fetch-size hint of 5000 rows per round trip, given to the JDBC driver.
            ps.setFetchSize(5000);
            ResultSet resultSet = ps.executeQuery();

            List<JSONObject> list = new LinkedList<>();
            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                String spId = resultSet.getString("gid");
                // gid is read as a string, so it is written as a JSON string even though the
                // column is compared as a number in the query.
                jsonObject.put("gid", spId);
                String sign = resultSet.getString("signture");
                jsonObject.put("sign", sign);
                String spSignExtend = resultSet.getString("sp_sign_extend");
                jsonObject.put("sp_sign_extend", StringUtils.isBlank(spSignExtend) ? "" : spSignExtend);
                Integer fixedExtend = resultSet.getInt("fixed_extend");
                jsonObject.put("fixed_extend", fixedExtend);
                String domain = resultSet.getString("domain");
                jsonObject.put("domain", StringUtils.isBlank(domain) ? "" : domain);
                String phones = resultSet.getString("phones");
                jsonObject.put("phones", StringUtils.isBlank(phones) ? "" : phones);
                String sms_template = resultSet.getString("sms_template");
                jsonObject.put("sms_template", StringUtils.isBlank(sms_template) ? "" : sms_template);
                list.add(jsonObject);
            }

            return list;

        } catch (Exception e) {
            // Errors are logged and swallowed, so one failing group yields an empty list and the
            // file is still produced without that group.
            logger.error("getSpSignExtendList error:" + e.getMessage(), e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("getSpSignExtendList error:" + e.getMessage(), e);
                }
            }
        }
        // Reached only after an exception.
        return Collections.emptyList();
    }

}

/*
 * Pulls the template list from a configured server and mirrors it locally through
 * HttpChannelTemplateDAO. A template missing locally is inserted, and one whose version string
 * differs is updated; each insert or update attempt is followed by a history call flagged 1 or 0.
 * The request carries the Base64 customer name and a token hashed with the current day. Settings
 * are read per instance at construction, while the logger, HTTP client and date formatter are
 * static and shared. main configures the database before running sync.
 */
package cn.com.talrolor.automatic.update;

import cn.com.talrolor.dao.HttpChannelTemplateDAO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 从模板服务器拉取HTTP通道模板，新模板插入，版本变化的模板更新，并记录更新历史。
 */
public class HttpChannelTemplateAutomaticUpdate {
    private static Logger log = Logger.getLogger(HttpChannelTemplateAutomaticUpdate.class);
    private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "http_channel_template" + File.separator;
    /**
     * Read once at construction; it is sent Base64-encoded in the request and also copied into
     * every template before it is stored.
     */
    private String customer = SystemMessage.getString("customer");
    private static HttpUtil httpclient = HttpUtil.getInstance();
    private String template_server_url = SystemMessage.getString("template_server_url");
    /**
     * FastDateFormat is thread-safe, so one static instance serves all callers; it yields the day
     * string folded into the token.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
    private String updateToken = SystemMessage.getString("updateToken");
    
    public void sync() {
        String day = fdf.format(new Date());
        try {
            log.info("automatic update http template from template server start");
            long begin = System.currentTimeMillis();
            int insert = 0, update = 0;
            // 请求模板列表
            Map<String, String> map = new HashMap<String, String>();
            // getBytes throws a checked exception on an unknown charset, which the outer catch
            // absorbs.
            map.put("customer", new String(Base64.encodeBase64(customer.getBytes("UTF-8"))));
            // The token is the MD5 of the configured updateToken followed by the day string, so
            // the value sent changes each calendar day while updateToken itself is not sent.
            map.put("token", MD5Util.getMD5(updateToken + day));
            String res = httpclient.getHttpData(template_server_url, map);
            log.info("更新模版请求 res:" + res);
            // A null response, or a result other than "0", skips all processing and still logs
            // zero counts.
            if (res != null) {
                JSONObject json = JSONObject.parseObject(res);
                if ("0".equals(json.getString("result"))) {
                    JSONArray templates = json.getJSONArray("templates");
                    log.info("更新模版请求 templates size:" + templates.size());
                    for (int i = 0; i < templates.size(); i++) {
                        JSONObject template = templates.getJSONObject(i);
                        String templateCode = template.getString("templateCode");
                        if (templateCode == null || "".equals(templateCode)) {
                            continue;
                        }
                        // 查询模板是否存在
                        Map<String, String> channelTemplateByCode = HttpChannelTemplateDAO.getChannelTemplateByCode(templateCode);
                        // The same JSON object goes to the insert or update and then to the
                        // history call, so both see the customer and, by the history call, the
                        // result flag.
                        template.put("customer", customer);
                        // A null or empty map from the lookup is treated as a new template.
                        if (channelTemplateByCode == null || channelTemplateByCode.size() == 0) {
                            // 插入一条
                            log.info("insert template insertChannelTemplate:" + template);
                            boolean flag = HttpChannelTemplateDAO.insertChannelTemplate(template);
                            // result starts at 1 and drops to 0 on failure; the history call and
                            // the insert counter run either way, so insert counts attempts, not
                            // successes.
                            template.put("result", 1);
                            if (!flag) {
                                template.put("result", 0);
                                log.info("insert template fail insertChannelTemplate" + template);
                            }
                            HttpChannelTemplateDAO.insertChannelTemplateUpdateHistory(template);
                            insert++;
                        } else {
                            // 更新模板
                            //如果版本号没有变化则跳过
                            String version = template.getString("version");
                            // An existing template without a version is never updated.
                            if (version == null || "".equals(version)) {
                                continue;
                            }
                            // Versions compare as plain strings: stored "3" against incoming "3"
                            // is skipped, while "4", or even "03", counts as changed and triggers
                            // an update.
                            if (version.equals(channelTemplateByCode.get("version"))) {
                                continue;
                            } else {
                                log.info("update template updateChannelTemplate:" + template);
                                boolean flag = HttpChannelTemplateDAO.updateChannelTemplate(template);
                                template.put("result", 1);
                                if (!flag) {
                                    template.put("result", 0);
                                    log.info("update template fail updateChannelTemplate" + template);
                                }
                                HttpChannelTemplateDAO.insertChannelTemplateUpdateHistory(template);
                                // Like insert, this counts update attempts whether or not the DAO
                                // reported success.
                                update++;
                            }
                        }
                    }
                }
            }
            long end = System.currentTimeMillis();
            log.info("automatic update http template from template server end, time:" + (end - begin) + "ms,insert:" + insert + ",update:" + update);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Configures the database utility before sync so the DAO calls run after it, then prints the
     * configured customer.
     */
    public static void main(String[] args) {
        DbUtil.configure();
        HttpChannelTemplateAutomaticUpdate httpChannelTemplateAutomaticUpdate = new HttpChannelTemplateAutomaticUpdate();
        httpChannelTemplateAutomaticUpdate.sync();
        System.out.println(SystemMessage.getString("customer"));
    }
    
}

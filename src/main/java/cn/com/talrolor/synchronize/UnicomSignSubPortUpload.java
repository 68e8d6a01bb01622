package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.SignExtend;
import cn.com.talrolor.bo.UploadFileExportExcel;
import cn.com.talrolor.bo.UploadSignInfoUnicom;
import cn.com.talrolor.dao.SignChannelDAO;
import cn.com.talrolor.dao.SignExtendDAO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import cn.hutool.core.bean.BeanUtil;
import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:
 * 联通签名子端口导入上报
 * For each Unicom channel of unicom_sign_channel, the sign sub-port rows of the signExtend window
 * (SignExtendDAO.getSignExtendDay) become one import workbook (UploadSignInfoUnicom carried into
 * UploadFileExportExcel), recorded in upload_file_info with otype 4 and status 1. Every queued
 * workbook of otype 4 is then uploaded as SubExtendedChannelReportingSync uploads; the result is
 * status 4 (all rows accepted), 3 with an error sheet, or the server message / 6.
 */
public class UnicomSignSubPortUpload implements SyncInterface {

    private static final Logger LOG = LoggerFactory.getLogger(UnicomSignSubPortUpload.class);
    private final static int OTYPE = 4;
    private final static String FILE_PATH = SystemMessage.getString("unicom_sign_import_dir", "/data/flume/importexcel_unicom");
    private final static String BACKUP_DIR = FILE_PATH + "/backup/";
    private final static String ERROR_DIR = FILE_PATH + "/errors/";
    private final static String IMPORT_ADDS = SystemMessage.getString("unicom_import_adds", SystemMessage.getString("import_adds"));

    @Override
    public void sync() {
        String key = "UnicomSignSubPortUpload";
        // Another run holds the lock, so this run skips rather than sending the same files twice.
        if (JedisUtil.exists(key)) {
            LOG.info("UnicomSignSubPortUpload 正在运行 ");
            return;
        }
        try {
            JedisUtil.set(key, "1", 5L, TimeUnit.MINUTES);
            build();
            send();
            LOG.info("上报结束");
        } catch (Exception e) {
            LOG.error("联通签名子端口上报异常！" + e, e);
        } finally {
            JedisUtil.del(key);
        }
    }

    /**
     * One workbook per channel with rows in the window of SignExtendSync (yesterday to today at the
     * extendTime pattern), recorded with status 1.
     */
    private void build() throws Exception {
        String channels = SystemMessage.getString("unicom_sign_channel");
        if (StringUtils.isBlank(channels)) {
            LOG.warn("unicom_sign_channel 未配置");
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(SignExtendSync.time);
        Date date = new Date();
        String end = formatter.format(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, -1);
        String start = formatter.format(cal.getTime());
        File dir = new File(FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Map<String, String> templates = new HashMap<>();
        for (String channelId : channels.split(",")) {
            channelId = channelId.trim();
            if (channelId.isEmpty()) {
                continue;
            }
            List<SignExtend> list = SignExtendDAO.getSignExtendDay(channelId, start, end);
            if (list.isEmpty()) {
                LOG.info(channelId + ",没有待上报的签名子端口");
                continue;
            }
            // 主端口: the channel's Unicom prefix
            String smsPort = SignChannelDAO.getChannelPrefix(channelId, 1);
            List<UploadFileExportExcel> rows = new ArrayList<>();
            for (SignExtend signExtend : list) {
                String sign = signExtend.getSign();
                if (!templates.containsKey(sign)) {
                    templates.put(sign, getSmsTemplate(sign));
                }
                UploadFileExportExcel row = BeanUtil.copyProperties(toSignInfo(signExtend, smsPort, templates.get(sign)), UploadFileExportExcel.class);
                // Export columns with no counterpart in UploadSignInfoUnicom.
                row.setAccess_company(SystemMessage.getString("unicom_sign_access_company"));
                row.setEdit_type(SystemMessage.getString("unicom_sign_edit_type", "新增"));
                row.setApp_name(signExtend.getApp_name());
                rows.add(row);
            }
            String fileName = FILE_PATH + File.separator + "unicomSignSubPort_" + channelId + "_" + System.currentTimeMillis() + ".xlsx";
            // The uploaded workbook leaves out the 错误信息 column; only the error sheet has it.
            EasyExcel.write(fileName, UploadFileExportExcel.class)
                    .excludeColumnFieldNames(Collections.singletonList("errorType"))
                    .sheet("sheet1").doWrite(rows);
            insertUploadFile(fileName);
            LOG.info(channelId + ",联通签名子端口导入行数：" + rows.size() + "," + fileName);
        }
    }

    private UploadSignInfoUnicom toSignInfo(SignExtend signExtend, String smsPort, String smsTemplate) {
        UploadSignInfoUnicom info = new UploadSignInfoUnicom();
        info.setSmsPort(smsPort);
        info.setSubSmsPort(signExtend.getCallmdn());
        info.setProvinceName(SystemMessage.getString("unicom_sign_province"));
        info.setCityName(SystemMessage.getString("unicom_sign_city"));
        info.setCompanyName(signExtend.getPort_sp_name());
        info.setCompanyNum(signExtend.getPort_sp_code());
        info.setRegistName(signExtend.getLegal_person());
        info.setLegalCertType(signExtend.getCard_type());
        info.setLegalCertId(signExtend.getCard());
        info.setAgencyName(SystemMessage.getString("unicom_sign_agency_name"));
        info.setAgencyCertType(SystemMessage.getString("unicom_sign_agency_cert_type", "居民身份证"));
        info.setAgencyCertId(SystemMessage.getString("unicom_sign_agency_cert_id"));
        info.setSubSmsPortUsage(SystemMessage.getString("unicom_sign_port_usage"));
        info.setPortType(SystemMessage.getString("unicom_sign_port_type"));
        info.setUsageCategory(SystemMessage.getString("unicom_sign_usage_category"));
        info.setSignatureSource(SystemMessage.getString("unicom_sign_signature_source"));
        info.setSmsSignature(signExtend.getSign());
        info.setLocationServerRoom(SystemMessage.getString("unicom_sign_server_room"));
        info.setSmsTemplates(smsTemplate);
        return info;
    }

    /**
     * The content template of an active signature, or null when it has none.
     */
    private String getSmsTemplate(String sign) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select sms_template from sms_sp_signture where signture = ? and status = 1 and sms_template != '' order by create_time desc limit 1");
            stmt.setString(1, sign);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            LOG.error("查询签名模板异常！" + e, e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return null;
    }

    private void insertUploadFile(String fileName) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("insert into upload_file_info(file_path,status,otype) values(?,?,?)");
            stmt.setString(1, fileName);
            stmt.setString(2, "1");
            stmt.setInt(3, OTYPE);
            stmt.executeUpdate();
        } catch (Exception e) {
            LOG.error("记录上报文件异常！" + fileName + "," + e, e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
    }

    /**
     * Uploads every workbook of otype 4 in status 1 or 2 whose file exists. Without a complete
     * cookie file nothing is sent and the rows stay queued.
     */
    private void send() {
        List<String> cookieList = readCookie(FILE_PATH + File.separator + "cookie.txt");
        if (cookieList.size() < 2) {
            LOG.error(FILE_PATH + File.separator + "cookie.txt，cookie read : cookie 个数不完整");
            return;
        }
        List<String[]> fileList = new ArrayList<>();
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement("select id,file_path from upload_file_info where (status = '1' or status = '2') and otype = ?");
            stmt.setInt(1, OTYPE);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                fileList.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        } catch (Exception e) {
            LOG.error("读取上报数据异常！" + e, e);
        } finally {
            DbUtil.closeDbConnection(connection, stmt);
        }
        LOG.info("查询到待上报数据" + fileList.size() + "条");
        SubExtendedChannelReportingSync twin = new SubExtendedChannelReportingSync();
        for (String[] kv : fileList) {
            File file = new File(kv[1]);
            if (file.exists()) {
                upload(twin, file, kv[0], cookieList);
            }
        }
    }

    /**
     * Line one is sent as User-Agent and line two as Authorization; reading stops at the first
     * blank line.
     */
    private List<String> readCookie(String cookieFile) {
        List<String> cookieList = new ArrayList<>();
        File cookie = new File(cookieFile);
        if (!cookie.exists()) {
            return cookieList;
        }
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new InputStreamReader(new FileInputStream(cookie), StandardCharsets.UTF_8));
            String line;
            while (StringUtils.isNotBlank(line = reader.readLine())) {
                cookieList.add(line);
            }
        } catch (Exception e) {
            LOG.error(cookieFile + "，cookie read Exception:" + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        return cookieList;
    }

    private void upload(SubExtendedChannelReportingSync twin, File file, String id, List<String> cookieList) {
        PostMethod post = null;
        try {
            LOG.info("开始上报文件,name:" + file.getPath());
            HttpClient httpclient = new HttpClient();
            post = new PostMethod(IMPORT_ADDS);
            post.addRequestHeader("User-Agent", cookieList.get(0));
            post.addRequestHeader("Authorization", cookieList.get(1));
            Part[] part = {new FilePart("files", file.getName(), file)};
            post.setRequestEntity(new MultipartRequestEntity(part, post.getParams()));
            httpclient.executeMethod(post);
            String info = new String(post.getResponseBody(), StandardCharsets.UTF_8);
            LOG.info("请求返回结果：" + info);
            JSONObject json = JSONObject.parseObject(info);
            Integer code = json.getInteger("code");
            if (code == null || 200 != code) {
                // 上报失败: the server's message is the status, or "6" when there is none
                String message = json.getString("message");
                twin.updateStatusById(id, StringUtils.isBlank(message) ? "6" : message, null);
                return;
            }
            String dataStr = json.getString("data");
            String errorList = StringUtils.isBlank(dataStr) ? null : JSONObject.parseObject(dataStr).getString("errorList");
            JSONObject errorJson = StringUtils.isBlank(errorList) ? new JSONObject() : JSONObject.parseObject(errorList);
            String backupPath = BACKUP_DIR + LocalDate.now().toString().replace("-", "") + File.separator
                    + System.currentTimeMillis() + (errorJson.isEmpty() ? "_succ_" : "_") + file.getName();
            if (errorJson.isEmpty()) {
                FileUtils.moveFile(file, new File(backupPath));
                twin.updateStatusById(id, "4", null);
                LOG.info(file.getPath() + ",上传成功,备份完成：" + backupPath);
            } else {
                String errorSheet = writeErrorSheet(file, errorJson);
                FileUtils.moveFile(file, new File(backupPath));
                twin.updateStatusById(id, "3", errorSheet);
                LOG.info(file.getPath() + ",部分数据有误,错误文件：" + errorSheet);
            }
        } catch (Exception e) {
            LOG.error(file.getAbsolutePath() + ",Exception:" + e.getMessage(), e);
            twin.updateStatusById(id, "6", null);
        } finally {
            if (post != null) {
                post.releaseConnection();
            }
        }
    }

    /**
     * errorList maps each error text to the rows it concerns ({"row": n}, Excel row numbers, the
     * header being row 1). Those rows, with their texts in 错误信息, make the error sheet. A text
     * without rows concerns every row.
     */
    private String writeErrorSheet(File file, JSONObject errorJson) {
        List<UploadFileExportExcel> rows = EasyExcel.read(file).head(UploadFileExportExcel.class).sheet().doReadSync();
        Map<Integer, String> errors = new TreeMap<>();
        for (String message : errorJson.keySet()) {
            Object value = errorJson.get(message);
            List<Integer> indexes = new ArrayList<>();
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty()) {
                JSONArray rowList = (JSONArray) value;
                for (int i = 0; i < rowList.size(); i++) {
                    int index = Integer.parseInt(rowList.getJSONObject(i).getString("row")) - 2;
                    if (index >= 0 && index < rows.size()) {
                        indexes.add(index);
                    }
                }
            } else {
                for (int i = 0; i < rows.size(); i++) {
                    indexes.add(i);
                }
            }
            for (Integer index : indexes) {
                errors.merge(index, message, (a, b) -> a + ";" + b);
            }
        }
        List<UploadFileExportExcel> errorRows = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : errors.entrySet()) {
            UploadFileExportExcel row = rows.get(entry.getKey());
            row.setErrorType(entry.getValue());
            errorRows.add(row);
        }
        File errorDir = new File(ERROR_DIR);
        if (!errorDir.exists()) {
            errorDir.mkdirs();
        }
        String errorFile = ERROR_DIR + file.getName().replace(".xlsx", "") + "_error.xlsx";
        EasyExcel.write(errorFile, UploadFileExportExcel.class).sheet("sheet1").doWrite(errorRows);
        return errorFile;
    }
}

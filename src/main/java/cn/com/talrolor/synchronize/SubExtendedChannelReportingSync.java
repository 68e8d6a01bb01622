/*
 * Polls the upload_file_info table for rows with otype 1 and status '1' or '2'. For each row whose
 * file_path exists, it uploads every .xlsx file in that file's directory as a multipart POST to an
 * import endpoint, using headers read from a cookie.txt in the same directory. Each file's JSON
 * reply decides its fate: it is backed up and deleted, copied to an errors folder, rewritten
 * without rejected rows by handleFile, or marked by an empty file named after the error message.
 * After all files are handled, send turns its counters into a status and writes it through
 * updateStatusById. A Redis key keeps runs from overlapping.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.CompressFile;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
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
 * 子端口二维表上报
 */
public class SubExtendedChannelReportingSync implements SyncInterface {

    private static final Logger LOG = LoggerFactory.getLogger(SubExtendedChannelReportingSync.class);
    /**
     * Root import directory, read from SystemMessage with a default. send also strips it from a
     * directory path to get the per-customer folder name used under BACKUP_DIR.
     */
    private  final static String FILE_PATH = SystemMessage.getString("sub_import_dir","/data/flume/importexcel_mobile");
    private  final static String TEM_PATH = SystemMessage.getString("tem_path","/opt/yxt/projects/sms-admin/template");
    private  final static String BACKUP_DIR=FILE_PATH+"/backup/";
    /**
     * Endpoint that receives every multipart upload; each request carries the customer file and,
     * when present, the data file from the table row.
     */
    private  final static String IMPORT_ADDS=SystemMessage.getString("import_adds","https://gateway.example:13001/cmport/smspApi/cloud-business/collection/import");

    /**
     * // 定义一个 FilenameFilter 实现类, 该类中 accept() 方法仅接受以 ext 结尾的文件
     *
     */
    class FilenameFilterImpl implements FilenameFilter
    {
        private String ext;
        public FilenameFilterImpl(String ext)
        {
            this.ext = ext ;
        }
        @Override
        public boolean accept(File path, String name)
        {
            // The file name is lowercased before the test, so with ext ".xlsx" both "a.xlsx" and
            // "A.XLSX" match. ext itself is compared as given, so it must already be lowercase.
            return name.toLowerCase().endsWith(ext);
        }
    }
    /**
     * 同步端口数据
     */
    @Override
    public void sync() {
        // Redis key used as a run lock. If it exists, another run is in progress and this call
        // returns before touching the database.
        String key="SubExtendedChannelReportingSync";
        if(JedisUtil.exists(key)){
            LOG.info("SubExtendedChannelReportingSync 正在运行 ");
            return;
        }
        if(StringUtils.isBlank(FILE_PATH)){
            LOG.warn("SubExtendedChannelReportingSync 路径为空 "+FILE_PATH);
            return;
        }

        File dir = new File(FILE_PATH);
        if(!dir.exists()){
            dir.mkdirs();
        }
        Connection connection = null;
        PreparedStatement stmt = null;
        try{
            // The lock gets a five-minute expiry, so a run that dies before its finally block
            // stops blocking later runs once the key times out.
            JedisUtil.set(key,"1",5L,TimeUnit.MINUTES);
            // All rows are read into memory before any upload starts. send then opens its own
            // connections through updateStatusById while this statement is still open.
            List<Map<String,String>> fileList = new ArrayList<>();
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement("select id,file_path,data_file_path from upload_file_info where (status = '1' or status = '2') and otype = 1");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                Map<String,String> map = new HashMap<>();
                map.put("id",rs.getString(1));
                map.put("filePath",rs.getString(2));
                map.put("dataFilePath",rs.getString(3));
                fileList.add(map);
            }
            LOG.info("查询到待上报数据"+fileList.size()+"条");
            for (Map<String,String> kv : fileList){
                String id = kv.get("id");
                String filePath = kv.get("filePath");
                String dataFilePath = kv.get("dataFilePath");
                File file = new File(filePath);
                //查询结果仔细如果文件存在则执行上报
                if(!file.exists()){
                    continue;
                }
                // The directory of file_path, with a trailing separator, is where cookie.txt, the
                // .xlsx files and the errors folder live. For example, file_path
                // /data/flume/importexcel_mobile/abc/x.xlsx gives
                // /data/flume/importexcel_mobile/abc/.
                String parentPath = file.getParent()+File.separator;
                String cookieFilePath = parentPath + "cookie.txt";
                String errorFile = parentPath;
                send(parentPath,cookieFilePath,errorFile,dataFilePath,id);
            }
            LOG.info("上报结束");
        }catch (Exception e){
            LOG.error("读取上报数据异常！" + e,e.getMessage());
        }finally {
            LOG.info("执行finally");
            // Runs on success and on exception, so the database resources are closed and the lock
            // key is removed either way.
            DbUtil.closeDbConnection(connection,stmt);
            JedisUtil.del(key);
        }
    }

    /**
     * 通道端口上报
     * errorFile 错误文件存放路径
     * @param sendDirPath  客户上报文件路径
     * @param cookieFile cookie 文件路径
     */
    void send(String sendDirPath,String cookieFile,String errorFile,String dataFile,String id) {
        String info = null;
        List<String> cookieList = new ArrayList<>();
        File sendDir = new File(sendDirPath);
        //1.读取cookie
        File cookie = new File(cookieFile);
        // With no cookie.txt, the directory is skipped and its status row is left unchanged.
        if(!cookie.exists()){
            return;
        }
        LineNumberReader reader =null;
        try{
            // Reading stops at the first blank line or at end of file, so only lines before any
            // blank line are kept. Line one becomes the User-Agent header and line two the
            // Authorization header.
            reader = new LineNumberReader(new InputStreamReader(new FileInputStream(cookie)));
            String line = null;
            while (StringUtils.isNotBlank(line = reader.readLine())) {
                LOG.info(cookieFile+",cookie:" + line);
                if(StringUtils.isNotBlank(line)){
                    cookieList.add(line);
                }
            }
        }catch (Exception e){
            LOG.error(cookieFile+"，cookie read Exception:"+e.getMessage(),e);
        }finally {
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

        }
        //2.获取客户上报文件
        if(CollectionUtils.isEmpty(cookieList) || cookieList.size()<2){
            LOG.error(cookieFile+"，cookie read : cookie 个数不完整");
            return;
        }

        // Takes every .xlsx file in the directory, not just the one named in file_path; each is
        // uploaded in turn.
        File[] listFiles = sendDir.listFiles(new FilenameFilterImpl(".xlsx"));
        LOG.info("待上报文件数量："+listFiles.length);
        //3.循环上报客户文件
        List<String> errors = new ArrayList<>();
        // flag becomes false once any file is rewritten by handleFile. That forces the final
        // status to the partial value even if every other file succeeded.
        boolean flag=true;
        // errorCount is reset to zero on every code-200 reply, so it counts failures since the
        // last 200. It equals the file count only when every file failed.
        int errorCount = 0;
        int successCount =0;
        // Holds the message of the most recent failed reply; it later becomes the status value
        // when all files fail.
        String message = "";
        int countNum = 1;
        // Each file gets its own HttpClient and PostMethod, released in the finally block, so one
        // file's failure does not affect the next.
        for (File sendImportFile : listFiles) {
          HttpClient httpclient = null;
          PostMethod post = null;
          try{
              LOG.info("开始上报文件"+countNum+",name:"+sendImportFile.getPath());
              countNum = countNum +1;
              httpclient = new HttpClient();
              post = new PostMethod(IMPORT_ADDS);

              // 设置请求头信息
              post.addRequestHeader("User-Agent",cookieList.get(0));
              post.addRequestHeader("Authorization",cookieList.get(1));
              post.addRequestHeader("Cookie","HWWAFSESID=<session-id>; HWWAFSESTIME=<session-time>");


              // 设置上传参数和文件
              Part[] part= new Part[StringUtil.isNullOrEmpty(dataFile)?1:2];
              part[0] = new FilePart("files", sendImportFile.getName(), sendImportFile);
              if(!StringUtil.isNullOrEmpty(dataFile)){
                  File zip = new File(dataFile);
                  part[1] = new FilePart("files", zip.getName(), zip);
              }

              // 创建请求实体
              MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
              post.setRequestEntity(mrp);

              // 执行请求
              httpclient.executeMethod(post);



              //获取返回信息
              info = new String(post.getResponseBody(), StandardCharsets.UTF_8);
              LOG.info("请求返回结果：" + info);
              //解析返回结果
              JSONObject json = JSONObject.parseObject(info);
              Integer code = json.getInteger("code");
              if (200 == code) {//200上报成功
                  LOG.info("开始处理响应结果");
                  String dataStr = json.getString("data");
                  if(StringUtils.isNotBlank(dataStr)){
                      LOG.info("开始处理结果数据");
                      JSONObject dataJson = JSONObject.parseObject(dataStr);
                      LOG.info("开始处理结果数据2");
                      String errorList = dataJson.getString("errorList");
                      LOG.info("开始处理结果数据3");
                      if(StringUtils.isNotBlank(errorList)){
                          //部分差, 对文件内容进行处理
                          LOG.info("开始处理问题数据");
                          JSONObject errorJson = JSONObject.parseObject(errorList);
                          LOG.info("开始处理问题数据2");
                          // Derives the customer folder name by removing FILE_PATH and every slash
                          // from the directory path. With FILE_PATH /data/flume/importexcel_mobile
                          // and errorFile /data/flume/importexcel_mobile/abc/, name is "abc".
                          String name = errorFile.replace(FILE_PATH,"").replace("/","");
                          LOG.info("开始处理问题数据3");
                          if(!errorJson.isEmpty()){
                              LOG.info("问题数据不为空");
                              //解析获取问题返回，获取问题行数 【子端口】短信子端口数据库中已存在
                              JSONArray subList = errorJson.getJSONArray("【子端口】短信子端口数据库中已存在");
                              // A set, so a row reported twice is removed only once.
                              Set<Integer> subExtendedList = new HashSet();
                              //统计问题行数
                              if(subList!=null){
                                  LOG.info("处理subList");
                                    for (int i=0;i<subList.size();i++){
                                        JSONObject obj = subList.getJSONObject(i);
                                        subExtendedList.add(Integer.parseInt(obj.getString("row")));
                                    }
                              }
                              if(CollectionUtils.isNotEmpty(subExtendedList)){
                                  handleFile(sendImportFile,subExtendedList,name);
                                  flag=false;
                              }else{
                              //表明其他问题,同时文件的名称也作为错误处理
                                  String mes = sendImportFile.getAbsolutePath() + ",Error importing :" + errorList;
                                  // Files rejected for any other reason are copied into an errors
                                  // subfolder of the customer directory and deleted from the
                                  // upload directory. The reply text is queued for error.txt.
                                  String bakError = errorFile + "errors" + File.separator +sendImportFile.getName();
                                  FileUtils.copyFile(sendImportFile,new File(bakError));
                                  sendImportFile.delete();
                                  errors.add(mes);
                                  LOG.error(mes);
                                  successCount++;

                              }
                          }else{
                              //全部成功
                              String backupPath = BACKUP_DIR + name + File.separator + LocalDate.now().toString().replace("-", "");

                                //创建前端的上传时间戳名字：
                                StringBuilder sb = new StringBuilder();
                                // The millisecond timestamp prefix keeps repeated uploads of the
                                // same file name from overwriting each other's backups.
                                String backupFileName = sb.append(backupPath).append(File.separator)
                                        .append(System.currentTimeMillis()).append("_succ_")
                                        .append(sendImportFile.getName()).toString();
                                FileUtils.copyFile(sendImportFile,new File(backupFileName));
                                boolean delete = sendImportFile.delete();
                                LOG.info(sendImportFile.getAbsolutePath()+",上传成功,备份完成，删除文件： "+delete);
                                successCount++;

                          }
                      }
                  }
                  errorCount=0;
              }else{
                  //上报失败
                  LOG.info(sendImportFile.getPath()+"上报失败！"+ info);
                  // On a non-200 code, the reply's message is used as the file name of an empty
                  // marker in the customer directory.
                  message = json.getString("message");
                  //保存为标记
                  File marker = new File(errorFile+message);
                  // Canonical paths resolve "..", so a message containing separators or parent
                  // references cannot place the marker outside errorFile; such a message is only
                  // logged.
                  if(isInsideDir(new File(errorFile), marker)){
                      marker.createNewFile();
                  }else{
                      LOG.warn(sendImportFile.getPath()+"标记文件路径不在目录内："+message);
                  }
                  errorCount++;
              }
              LOG.info("文件"+sendImportFile.getPath()+"上报结束");
          }catch (Exception e){
              // Any exception for this file, including I/O, HTTP and parse errors, counts as a
              // failure and the loop moves on.
              errorCount++;
              LOG.error(sendImportFile.getAbsolutePath()+",Exception:"+e.getMessage(),e);

          }finally {
              if(post!=null){
                  post.releaseConnection();
                  // Closing idle connections with a zero timeout drops this client's pooled
                  // connection, since each client is used for one request only.
                  httpclient.getHttpConnectionManager().closeIdleConnections(0);
              }
          }
        }
       //更新模板对应的上报状态
        LOG.info("errorCount:"+errorCount+",listFiles:"+listFiles.length);
        // When every file failed, the last reply message, or "6" if none was captured, becomes the
        // status. The method returns before writing error.txt. With no .xlsx files, errorCount is
        // zero, so this branch is skipped.
        if(errorCount==listFiles.length && errorCount!=0){
            if(!StringUtil.isNullOrEmpty(message)){
                updateStatusById(id,message,null);
            }else{
                updateStatusById(id,"6",null);
            }
            return;
        }
        String errorLogFile = errorFile + File.separator + "errors" +
                File.separator + "error.txt";
        if (CollectionUtils.isNotEmpty(errors)) {
            File submitWriter = new File(errorLogFile);
            BufferedWriter writer = null;
            try {

                // The file is opened in append mode, so error lines from earlier runs for the same
                // directory are kept.
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(submitWriter, true), "UTF-8"));
                for (String error : errors) {
                    writer.write(error + "\n");
                    writer.flush();
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }finally {
                if(writer!=null){
                    try {
                        writer.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }
        // Success requires no handleFile rewrite and a success count equal to the file count. The
        // "other errors" branch above also increments successCount.
        if(flag && successCount==listFiles.length){
            //表示没有提交失败文件，更新记录为成功
            File file = new File(errorLogFile);
            if(file.exists()){
                //表示存在错误文件；
                //错误信息压缩，标记上报失败
                try {
                    // Zips the whole errors folder, which holds error.txt and the rejected files,
                    // into error.zip in the customer directory. Status "3" and the zip path are
                    // stored together.
                    String errorZip = errorFile + "error.zip";
                    CompressFile.getInstance().zip(file.getParentFile(),errorZip);
                    updateStatusById(id,"3",errorZip);
                }catch (Exception e){
                    LOG.error("压缩文件"+errorFile + "error.zip异常！" + e,e.getMessage());
                }
            }else{
                //标记更新记录为全部成功
                updateStatusById(id,"4",null);
            }

        }else{
            //更新为部分成功
            updateStatusById(id,"2",null);
        }

    }

    /**
     * A separator is appended to the base so that a sibling such as /data/abc2/x is not accepted
     * for base /data/abc. Both paths are canonicalised first.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void handleFile(File  sendImportFile ,Set<Integer> subExtendedList,String name){
        // Rows are removed from highest to lowest so each removal leaves the indexes of the lower
        // rows unchanged. For {9, 12}, row 12 goes first, then row 9.
        List<Integer> integerList =  subExtendedList.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        //备份目录不存在则创建
        String backupPath = BACKUP_DIR + name + File.separator + LocalDate.now().toString().replace("-", "");

        File file = new File(backupPath);
        if(!file.exists()){
            file.mkdirs();
        }
        //创建前端的上传时间戳名字：
        StringBuilder sb = new StringBuilder();
        String backupFileName = sb.append(backupPath).append(File.separator)
                .append(System.currentTimeMillis()).append("_")
                .append(sendImportFile.getName()).toString();
        try {
            FileUtils.copyFile(sendImportFile,new File(backupFileName));
            //处理文件逻辑(删除行，日期更改)
            // 读取excel
            List<LinkedHashMap> data =  EasyExcel.read(backupFileName).sheet().headRowNumber(6).doReadSync();
            int firstRow = 7;
            // If the first data row's first cell is the sample-data label, that row is dropped and
            // real data starts at sheet row 8.
            if (CollectionUtils.isNotEmpty(data) && "样例数据".equals(data.get(0).get(0))) {
                data.remove(0);
                firstRow = 8;
            }
            for (Integer t :integerList){
                // Converts a reported sheet row to a list index. Row 10 with firstRow 7 gives
                // index 3; with the sample row removed, row 10 gives index 2.
                int index = t-firstRow;
                LOG.info(sendImportFile.getAbsolutePath()+",删除行： "+ JSONObject.toJSONString(data.get(index)));
                data.remove(index);
            }
            SimpleDateFormat simpleDateFormat;
            for ( LinkedHashMap t :data){
                //处理非中文日期,下标为21 以及22
                String date = String.valueOf(t.get(21));
                simpleDateFormat = null;
                if(date.contains("/")){
                    simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                }else if(date.contains("-") && date.contains(":")){
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }else if(date.contains("-")){
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                Date replace=null;
                replace =simpleDateFormat.parse(date);
                t.replace(21,replace);
                replace =simpleDateFormat.parse(String.valueOf(t.get(22)));
                t.replace(22,replace);
            }

          // The original is deleted only after the backup copy and row edits; the rewritten
          // content is then written to the same path.
          boolean delete=  sendImportFile.delete();
          LOG.info("备份完成，删除文件： "+delete);
          //处理完文件，重新写入文件
          String template = TEM_PATH+File.separator+"tem.xlsx";
          if(!(new File(template).exists())){
              template = FILE_PATH+File.separator+"tem.xlsx";
          }
          // If every row was rejected, nothing is written back. The file stays deleted, and only
          // the backup remains.
          if(CollectionUtils.isNotEmpty(data)){
              EasyExcel.write(sendImportFile).withTemplate(template) .sheet().doWrite(data);
          }else{
              LOG.info(sendImportFile.getAbsolutePath()+" 备份完成，无需要上次数据 删除文件： "+delete);
          }

        }catch (Exception e){
            // Errors are only logged. Depending on where the failure happened, the original may
            // already be deleted and not yet rewritten.
            LOG.error(sendImportFile +",copy  Exception:"+e.getMessage() ,e);
        }
    }

    /**
    * @title:  根据上报id修改该上报文件状态(成功、部分成功)
    * @param id 主键id
    * @param status 待修改的状态
     * @param errorFile 错误信息文件名称
     */
    void updateStatusById(String id, String status, String errorFile) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DbUtil.getConnection();
            // error_file is set only when a path is given, so a null keeps the stored value.
            // paramIndex places id at position 2 or 3 to match.
            String sql = "update upload_file_info set status = ?";
            if (errorFile != null) {
                sql = sql + " , error_file = ?";

            }
            sql = sql + " where id = ?";
            pstmt = conn.prepareStatement(sql);
            int paramIndex = 1;
            pstmt.setString(paramIndex++, status);
            if (errorFile != null) {
                pstmt.setString(paramIndex++, errorFile);
            }
            pstmt.setString(paramIndex, id);
            // 执行
            int rs = pstmt.executeUpdate();
            // 判断
            if (rs>0) {
                LOG.info("修改上报状态为："+status+",错误文件路径为："+errorFile+",修改目标id为："+id);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the status
            // was written.
            LOG.error("修改上报状态异常！"+e);
        } finally {
            // 释放连接
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public static void main(String[] args) {
        SubExtendedChannelReportingSync sync = new SubExtendedChannelReportingSync();
    }
}

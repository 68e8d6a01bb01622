/*
 * Groups outbound notification helpers: pushing a file to a WeCom group robot, sending SMS through
 * an HTTP gateway, sending HTML mail over SMTPS, and queuing alarm records onto the Redis list
 * alarm_log. The file push takes two calls, an upload that returns a media_id and then a message
 * referring to it, both built from the single wx_webhook config value. The weixinPush flag is read
 * once at class load and is checked by callers, not by these methods. sendSms, sendEmail,
 * sendWxSms and the alarm methods catch and log their failures rather than throwing.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.bo.WeComUploadResponse;
import cn.com.talrolor.dao.AuditTaskAlarmDAO;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmUtil {

    private static final Logger logger = LoggerFactory.getLogger(AlarmUtil.class);

    /**
     * Read once at class load with default "0"; callers compare it with "1" to turn on the WeCom
     * file push.
     */
    public static String weixinPush = SystemMessage.getString("weixinPush","0");

    public static String toUnicodeEscape(String input) {
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c < 256) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04X", (int) c));
            }
        }
        return sb.toString();
    }


    /**
     * Only type "file" is delivered; a blank type defaults to it and any other type is only
     * logged. Nothing is sent when wx_webhook or filePath is blank or the file does not exist.
     */
    public static void sendWXWorkMessageFile(String filePath,String type){
        String webhook = AuditTaskAlarmDAO.getSystemConfig("wx_webhook");
        if(StringUtils.isBlank(type)){
            type = "file";
        }
        // The upload URL is the send URL with every "send" replaced by "upload_media" and "&type="
        // appended, e.g. webhook/send?key=K becomes webhook/upload_media?key=K&type=file, so the
        // webhook must already carry a query string.
        if(StringUtils.isNotBlank(webhook) && StringUtils.isNotBlank(filePath)) {
            //文件上传地址
            String webhookFile = webhook.replace("send","upload_media")+"&type="+type;
            //根据type 发送对应数据
            if("file".equals(type)){

                File file = new File(filePath);
                if (!file.exists()) {
                    return;
                }

                //企业微信文件上传
                String response = HttpClientUtil.postWeComFile(webhookFile,filePath);
                logger.info("开始发送企业微信告警信息,webhookFile:" + webhookFile  + ",filePath:" + filePath +  ",response:" + response);

                //判断返回内容是否为空；若为空则返回失败
                if (StringUtils.isBlank(response)) {
                    logger.error("上传文件失败！" + response);
                    return;
                }

                //解析WeCom接口返回结果
                WeComUploadResponse uploadResponse = parseWeComUploadResponse(response);
                // A null from parsing counts as failure, like an unsuccessful response; only
                // success leads to the second call, which posts to the original webhook rather
                // than the upload URL.
                if (uploadResponse != null && uploadResponse.isSuccess()) {
                    logger.info("上传成功，media_id: " + uploadResponse.getMedia_id());
                    //发送告警信息
                    sendWxSms(type,uploadResponse,webhook);
                } else {
                    logger.info("上传失败: " + (uploadResponse != null ? uploadResponse.toString() : "未知错误"));
                }
            }else if("voice".equals(type)){
                logger.error("暂不支持发送语音告警信息！");
            }else {
                logger.error("暂不支持发送"+type+"告警信息！");
            }
        }
    }


    /**
     * Posts {"msgtype":"file","file":{"media_id":...}}; for any other type the body stays an empty
     * object. A response without errcode makes the unboxed comparison throw, and the catch logs
     * that like any other error.
     */
    private static void sendWxSms(String type, WeComUploadResponse uploadResponse, String webhook){
        JSONObject jsonObject = new JSONObject();
        if(type.equals("file")){
            jsonObject.put("msgtype","file");
            JSONObject file = new JSONObject();
            file.put("media_id",uploadResponse.getMedia_id());
            jsonObject.put("file",file);
        }
        try {
            String response = HttpUtil.postHttpJsonData(webhook, jsonObject.toString(), "utf-8");
            if(StringUtils.isNotBlank(response)) {
                JSONObject resObj = JSONObject.parseObject(response);
                Integer code = resObj.getInteger("errcode");
                if (code != 0) {
                    logger.info("发送企业微信告警接口返回失败,request:"+jsonObject.toString()+",type:"+type+",response:" + response);
                }else{
                    logger.info("发送企业微信告警信息成功,request:"+jsonObject.toString()+",type:"+type);
                }
            }else{
                logger.error("发送企业微信告警接口返回为空,request:"+jsonObject.toString()+",type:"+type);
            }
        }catch (Exception e){
            logger.error("发送企业微信告警信息异常,request:"+jsonObject.toString()+",error:"+e.getMessage(),e);
        }
    }

    /**
     * Returns null after logging when the JSON cannot be mapped; callers treat null as a failed
     * upload.
     */
    public static WeComUploadResponse parseWeComUploadResponse(String jsonResponse) {
        try {
            return JSONObject.parseObject(jsonResponse,WeComUploadResponse.class);
        } catch (Exception e) {
            logger.error("解析企业微信上传响应结果失败: " + jsonResponse, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends one message through the gateway at send_sms_url with credentials from configuration,
     * passing mdns unchanged as UserNumber; exceptions are printed, not rethrown.
     */
    public static void sendSms(String msg,String mdns){
        String info = null;
        try{
            String url = SystemMessage.getString("send_sms_url");
            Map<String,String> params = new HashMap<>();
            params.put("SpCode",SystemMessage.getString("SpCode"));
            params.put("LoginName",SystemMessage.getString("LoginName"));
            params.put("Password",SystemMessage.getString("Password"));
            params.put("MessageContent",msg);
            params.put("UserNumber",mdns);
            // A fixed prefix followed by the current epoch milliseconds.
            params.put("SerialNumber","1000000"+System.currentTimeMillis());
            params.put("f","1");
            info = HttpUtil.getInstance().getHttpData(url, params);
            //日志中不输出密码
            Map<String,String> logParams = new HashMap<>(params);
            logParams.put("Password","******");
            // info is the gateway's reply, appended straight after the masked parameters.
            logger.info(logParams + info);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
    }

    /**
     * Connects over SSL on port 465 with SMTP auth, using send_mail as both sender address and
     * login name, then sends one HTML message to receive_mail with session debug output on. Any
     * failure is logged with the message text and not rethrown.
     */
    public static void sendEmail(String msg,String host,String send_mail,String passwd,String receive_mail,String subject){
        try{
            Properties prop = new Properties();
            prop.setProperty("mail.host", host);
            prop.setProperty("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory" );
            prop.setProperty("mail.smtp.socketFactory.fallback", "false");
            prop.setProperty("mail.smtp.port", "465");
            prop.setProperty("mail.smtp.socketFactory.port", "465");
            prop.setProperty("mail.transport.protocol", "smtp");
            prop.setProperty("mail.smtp.auth", "true");
            Session session = Session.getInstance(prop);
            session.setDebug(true);
            Transport ts = session.getTransport();

            ts.connect(send_mail, passwd);

            try {
                Message message = createSimpleMail(session,msg,send_mail,receive_mail,subject);
                ts.sendMessage(message, message.getAllRecipients());
            } finally {
                // Closing in finally releases the connection even when building or sending the
                // message fails.
                ts.close();
            }
        }
        catch(Exception e){
            logger.error("send mail error:msg="+msg+"_"+e.getMessage(),e);
        }
    }

    /**
     * Sets exactly one TO recipient; any exception propagates to the catch in sendEmail.
     */
    private static MimeMessage createSimpleMail(Session session,String msg,String send_mail,String receive_mail,String subject)
            throws Exception {
        // 创建邮件对象
        MimeMessage message = new MimeMessage(session);
        // 指明邮件的发件人
        message.setFrom(new InternetAddress(send_mail));
        // 指明邮件的收件人
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(receive_mail));
        // 邮件的标题
        message.setSubject(subject);
        // 邮件的文本内容
        message.setContent(msg, "text/html;charset=UTF-8");
        // 返回创建好的邮件对象
        return message;
    }

    /**
     * The alarm methods send nothing themselves: each builds a JSON record with msgType "1" and
     * pushes it onto the list alarm_log through JedisUtil.lpush. They differ in alarmObjectType
     * ("3" here, "2" for email, "1" for SMS) and in the recipient fields added. Success is logged
     * at error level.
     */
    public static void sendWeCatAlarm(String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","3");
            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log",msg);
            logger.error("send WeCat alarm, type:"+alarmType+",content:"+content);
        }catch(Exception e){
            logger.error("send WeCat alarm error!"+e.getMessage(),e);
        }
    }

    /**
     * Adds alarmEmail to the record; otherwise it matches sendWeCatAlarm.
     */
    public static void sendEmailAlarm(String email,String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","2");
            obj.put("alarmEmail",email);
            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log",msg);
            logger.error("send email alarm, type:"+alarmType+",content:"+content+",email:"+email);
        }catch(Exception e){
            logger.error("send email alarm error!"+e.getMessage(),e);
        }

    }

    /**
     * Puts the phone number in both alarmMdn and ALARM_OBJECT.
     */
    public static void sendSmsAlarm(String phone,String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","1");
            obj.put("alarmMdn",phone);
            obj.put("ALARM_OBJECT",phone);
            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log",msg);
            logger.error("send sms alarm, type:"+alarmType+",content:"+content+",phone:"+phone);
        }catch(Exception e){
            logger.error("send sms alarm error!"+e.getMessage(),e);
        }
    }
}

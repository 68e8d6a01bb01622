/*
 * Sends low-balance alerts for the enterprises returned by RemainAlarmDAO.AlertMail. For each row
 * it fills the alrmcontent template with the company name and the remaining count. It sends an SMS
 * through the configured HTTP endpoint when a mobile number is present, and builds a BaseMail when
 * a mail address and spId are present. The mail settings are read into static fields when the
 * class loads.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.RemainAlarmDAO;
import cn.com.talrolor.util.BaseMail;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemainAlarm implements SyncInterface{
    private static Logger log = Logger.getLogger(RemainAlarm.class);
    /**
     * Static fields are read once when the class loads, so later configuration changes need a
     * restart.
     */
    private static String content1 = SystemMessage.getString("alrmcontent");
    private static String smtpServer = SystemMessage.getString("smtpServer");
    private static String  name1     = SystemMessage.getString("name1");
    private static String  password1 = SystemMessage.getString("passwd1");
    private static String  meMail1 = SystemMessage.getString("meMail1");
    private static String  title = SystemMessage.getString("title");

    @Override
    public void sync() {
        // One try wraps the whole loop, so an exception in any row, such as a non-String value in
        // a cast below, stops the remaining rows.
        try{
        List list=RemainAlarmDAO.AlertMail();
        Map map = null;
        for(int i=0;i<list.size();i++){
            map=(Map)list.get(i);
            String spId=(String)map.get("spId");
            String spName=(String)map.get("spName");
            String leftNumber=(String)map.get("leftNumber");
            String toMail=(String)map.get("email");
            String mobile =(String)map.get("mdn");
            // {1} is the company name and {2} the remaining count. A row missing either one is
            // skipped, so the later rows still get their alerts.
            if(spName==null||leftNumber==null){
                log.warn("spName or leftNumber missing, row skipped, spId:"+spId);
                continue;
            }
            // replace swaps every occurrence, e.g. the template "{1} has {2} left" with ABC and
            // 500 gives "ABC has 500 left".
            String content = content1.replace("{1}", spName).replace("{2}", leftNumber);
            log.info("企业名称:"+spName+" 企业ID:"+spId+" 剩余条数:"+leftNumber);
            // The SMS is sent only for a non-null, non-empty mdn; a failure inside sendSms is
            // caught there, and the mail step still runs.
            if(mobile!=null&&!"".equals(mobile)) {//判断是否配置手机号码
                sendSms(content,mobile);
             }
            if(toMail!=null&&spId!=null&&leftNumber!=null){
                // A BaseMail is built with the SMTP settings, the recipient and the filled content
                // only when an address and spId exist.
                new BaseMail(smtpServer,name1,password1,meMail1,toMail,title,content,null);
            }
        }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private static void sendSms(String msg,String mdns){
        String info = null;
        try{
            String url = SystemMessage.getString("send_sms_url");
            Map<String, String> params = new HashMap<>();
            params.put("SpCode", SystemMessage.getString("SpCode"));
            params.put("LoginName", SystemMessage.getString("LoginName"));
            params.put("Password", SystemMessage.getString("Password"));
            params.put("MessageContent", msg);
            params.put("UserNumber", mdns);
            // The serial number is "1000000" followed by the current epoch milliseconds, so two
            // sends in the same millisecond share a value.
            params.put("SerialNumber", "1000000"+System.currentTimeMillis());
            params.put("f", "1");
            info= HttpUtil.getInstance().getHttpData(url,params);
            // 日志中不输出密码
            Map<String, String> logParams = new HashMap<>(params);
            logParams.remove("Password");
            log.info(logParams+info);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Sends mail over SMTP with SSL on port 465 and password authentication, as plain text, as an HTML
 * body, or as an optional HTML body plus file attachments. sendMail does the work: it configures a
 * session, picks one of three message builders by sendType, then connects, sends and retries on
 * failure. Each builder starts from getMimeMessage, which sets the sender, recipients, subject and
 * date. sendEmailBySQl and sendEmailByProperties are entry points that differ only in where the
 * sender account comes from: the first alert-mail row from RemainAlarmDAO, or the static
 * SystemMessage settings. Both delete the attachment files once a send succeeds.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.dao.RemainAlarmDAO;

import com.alibaba.excel.util.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailUtils {
    private static Logger log = LoggerFactory.getLogger(MailUtils.class);
    /**
     * Failure counter shared by all sendMail calls on this instance; it starts at 1, is raised on
     * each failed attempt and is never reset, so one instance retries at most four times over its
     * whole life rather than per message.
     */
    private int count = 1;
    /**
     * Kept in a field so the finally block in sendMail can close it after success or failure; each
     * recursive retry overwrites it with its own transport.
     */
    private Transport transport = null;

    /**
     * Compared against sendType in sendMail; any other value, including null, sends plain text.
     */
    public static final String TEXT = "text";// mail type

    public static final String HTML = "html";// mail type

    public static final String FILE = "file";// mail type

    /*---------------get mail config info from SystemMessage---------------*/
    private static String smtpServer = SystemMessage.getString("smtpServer");
    /**
     * Sender account for sendEmailByProperties, read once from SystemMessage when the class loads;
     * name1 serves as both SMTP login and From address.
     */
    private static String name1 = SystemMessage.getString("name1");
    private static String password1 = SystemMessage.getString("passwd1");

    /**
     * 发送邮件，失败时重试
     *
     * @param smtpServer  邮件服务器SMTP
     * @param name        邮件发送者用户名
     * @param password    发送者密码
     * @param meMail      发送者邮箱
     * @param toMail      接收者邮箱
     * @param ccMail      抄送人
     * @param mailTitle   邮件主题
     * @param mailText    邮件内容
     * @param sendType    发送类型（text、html、file）默认text
     * @param fileName    附件文件名（可以包含路径）
     * @return 是否发送成功
     */
    public boolean sendMail(String smtpServer, String name, String password, String meMail, String toMail,
            String ccMail, String mailTitle, String mailText, String sendType, String... fileName) {
        log.info("============================= > send Mail");
        // Start time for the elapsed-milliseconds log written after a successful send.
        long begin = System.currentTimeMillis();
        // 创建Properties 类用于记录邮箱的一些属性
        Properties props = System.getProperties();
        // 表示SMTP发送邮件
        props.setProperty("mail.smtp.host", smtpServer);
        // These settings go into the JVM-wide object returned by System.getProperties(), so they
        // stay set for any later Session built from the system properties.
        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        // 不回退到非ssl连接
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        // 设置端口
        props.setProperty("mail.smtp.port", "465");
        // 设置ssl端口
        props.setProperty("mail.smtp.socketFactory.port", "465");
        props.setProperty("mail.transport.protocol", "smtp");
        // 需要验证用户名密码
        props.setProperty("mail.smtp.auth", "true");

        // 根据配置创建会话对象, 用于和邮件服务器交互
        Session session = Session.getInstance(props);

        Message message = null;
        try {
            // FILE builds a mixed multipart of optional HTML text and attachments, HTML builds a
            // one-part HTML multipart, and every other value sets a plain-text body.
            if (FILE.equals(sendType)) {
                message = createAttachMessage(session, meMail, toMail, ccMail, mailTitle, mailText, fileName);
            } else if (HTML.equals(sendType)) {
                message = createHtmlMessage(session, meMail, toMail, ccMail, mailTitle, mailText, fileName);
            } else {
                message = createSimpleMessage(session, meMail, toMail, ccMail, mailTitle, mailText, fileName);
            }

            // “保存邮件设置”
            message.saveChanges();
            transport = session.getTransport("smtp");

            // 连接服务器的邮箱
            transport.connect(smtpServer, name, password);

            // Sends to every TO and CC address parsed in getMimeMessage.
            transport.sendMessage(message, message.getAllRecipients());
            log.info("-------------------------------- > 发送文件 : " + fileName);
            log.info("-------------------------------- > 发送成功 : " + toMail);
            log.info("本次耗费的时间:" + (System.currentTimeMillis() - begin) + "/毫秒");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("=========================== > error :" + e);
            log.error("-------------------------------- > 发送失败 : " + toMail + "----" + count + "次!");
            // Retries by calling itself with the same arguments while count is below 5. On a fresh
            // instance that gives up to five attempts (failures at count 1 to 4 retry, the one at
            // 5 returns false). Each retry rebuilds the message and runs inside this catch.
            if (5 > count) {
                count += 1;
                return sendMail(smtpServer, name, password, meMail, toMail, ccMail, mailTitle, mailText, sendType, fileName);
            }
            return false;
        }finally {
            // Closing in finally releases the connection on both paths; a close error is only
            // printed and does not change the returned result.
            try {
                if (transport != null) {
                    transport.close();
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建简单文本的邮件消息类
     * 
     * @param session
     * @param meMail
     * @param toMail
     * @param ccMail
     * @param mailTitle
     * @param mailText
     * @param fileName
     * @return
     * @throws MessagingException
     */
    private static Message createSimpleMessage(Session session, String meMail, String toMail, String ccMail,
            String mailTitle, String mailText, String... fileName) throws MessagingException {
        // 发送者 / 接收者 / 主题/时间
        MimeMessage message = getMimeMessage(session, meMail, toMail, ccMail, mailTitle);
        // Sets the whole body as text/plain with no multipart.
        message.setText(mailText);
        return message;
    }

    /**
     * 发送html形式的邮件
     * 
     * @param session
     * @param meMail
     * @param toMail
     * @param ccMail
     * @param mailTitle
     * @param mailText
     * @param fileName
     * @return
     * @throws MessagingException
     */
    private static Message createHtmlMessage(Session session, String meMail, String toMail, String ccMail,
            String mailTitle, String mailText, String... fileName) throws MessagingException {
        // 发送者 / 接收者 / 主题/时间
        MimeMessage message = getMimeMessage(session, meMail, toMail, ccMail, mailTitle);

        // The HTML is wrapped in a multipart even though it is the only part.
        MimeMultipart multipart = new MimeMultipart();
        // 内容
        MimeBodyPart bodyPart = new MimeBodyPart();
        StringBuffer sb = new StringBuffer();
        sb.append(mailText);
        // html显示：如果不加utf-8，可能中文乱码
        bodyPart.setContent(sb.toString(), "text/html;charset=UTF-8");
        multipart.addBodyPart(bodyPart);

        message.setContent(multipart);
        return message;
    }

    /**
     * 发送带附件的邮件
     * 
     * @param session
     * @param meMail
     * @param toMail
     * @param ccMail
     * @param mailTitle
     * @param mailText
     * @param fileName
     * @return
     * @throws MessagingException
     */
    private static Message createAttachMessage(Session session, String meMail, String toMail, String ccMail,
            String mailTitle, String mailText, String... fileName) throws MessagingException {
        // 发送者 / 接收者/ 主题 / 时间
        MimeMessage message = getMimeMessage(session, meMail, toMail, ccMail, mailTitle);

        MimeMultipart multipart = new MimeMultipart();

        // A text part is added only when mailText has non-whitespace content, so a blank body
        // yields a message of attachments alone; the text is sent as HTML.
        if (StringUtils.isNotBlank(mailText)) {
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(mailText, "text/html;charset=UTF-8");
            multipart.addBodyPart(bodyPart);
        }

        // 添加附件
        for (String file : fileName) {
            // 添加附件模板
            MimeBodyPart attachPart = new MimeBodyPart();
            // 根据附件路径创建附件
            DataHandler df = new DataHandler(new FileDataSource(file));
            // FileDataSource reads the file only when the message is written out, so a bad path
            // raises its exception during sending and goes through sendMail's retry path.
            attachPart.setDataHandler(df);
            // 设置附件文件名
            try {
                // Only the last path segment becomes the attachment name, Base64-encoded as UTF-8
                // so non-ASCII names survive, e.g. /tmp/报表.xlsx is attached as 报表.xlsx; if
                // encoding throws, the raw name is used.
                attachPart.setFileName(MimeUtility.encodeText(new File(file).getName(), "UTF-8", "B"));
            } catch (Exception e) {
                attachPart.setFileName(new File(file).getName());
            }
            multipart.addBodyPart(attachPart);
        }
        // mixed marks the parts as an independent body and attachments.
        multipart.setSubType("mixed");// 设置混合样式

        message.setContent(multipart);
        return message;
    }

    /**
     * 获取邮件消息类模板
     * 
     * @param session
     * @param meMail
     * @param toMail
     * @param ccMail
     * @param mailTitle
     * @return
     * @throws MessagingException
     */
    private static MimeMessage getMimeMessage(Session session, String meMail, String toMail, String ccMail,
            String mailTitle) throws MessagingException {
        MimeMessage message = new MimeMessage(session);

        // The InternetAddress constructor throws AddressException for a malformed sender, which
        // sendMail treats as a failed attempt.
        InternetAddress from = new InternetAddress(meMail);
        message.setFrom(from);
        
        // 接收人不能为空
        InternetAddress[] to = InternetAddress.parse(toMail);
        // toMail may list several comma-separated addresses, each becoming a TO recipient.
        message.setRecipients(Message.RecipientType.TO, to);
        
        // Null, empty or all-space ccMail simply means no CC.
        if (StringUtils.isNotBlank(ccMail)) {
            InternetAddress[] cc = InternetAddress.parse(ccMail);
            message.setRecipients(Message.RecipientType.CC, cc);
        }
        message.setSubject(mailTitle);
        // The date is taken when the message is built, so each retry carries a new date.
        message.setSentDate(new Date());
        return message;
    }
    
    /**
     * Takes the sender account from the first row of RemainAlarmDAO.getAlertMail(1): sendEmail is
     * both SMTP login and From address, serverHost the SMTP host, mailPassword the password. With
     * no rows nothing is sent and a warning is logged.
     */
    public void sendEmailBySQl(final String toMail, final String ccMail, final String mailTitle, final String mailText,
            final String sendType, final String... fileName) {
        List<Map<String, String>> alertMails = RemainAlarmDAO.getAlertMail(1);
        if (CollectionUtils.isNotEmpty(alertMails)) {
            Map<String, String> alertMailMap = alertMails.get(0);
            String sendEmail = alertMailMap.get("sendEmail");
            String name = alertMailMap.get("sendEmail").split("@")[0];
            String serverHost = alertMailMap.get("serverHost");
            String mailPassword = alertMailMap.get("mailPassword");
            boolean flag = sendMail(serverHost, sendEmail, mailPassword, sendEmail, toMail, ccMail, mailTitle, mailText,
                    sendType, fileName);
            // Attachments are deleted only after a successful send, so they stay on disk when
            // every attempt fails; with no file names the loop does nothing.
            if (flag) {
                for (String s : fileName) {
                    FileUtils.delete(new File(s));
                }
            }
            // The result is concatenated into the pattern while sender and recipient fill the two
            // placeholders.
            log.info("邮件发送人：{}，邮件收件人：{},发送结果:" + flag, sendEmail, toMail);
        } else {
            log.warn("未获取到发件人邮件地址！");
        }
    }
    
    /**
     * Same flow as sendEmailBySQl, but the host and account are the static fields read once at
     * class load.
     */
    public void sendEmailByProperties(final String toMail, final String ccMail, final String mailTitle, final String mailText,
            final String sendType, final String... fileName) {
        boolean flag = sendMail(smtpServer, name1, password1, name1, toMail, ccMail, mailTitle, mailText,
                sendType, fileName);
        if (flag) {
            for (String s : fileName) {
                FileUtils.delete(new File(s));
            }
        }
        log.info("邮件发送人：{}，邮件收件人：{},发送结果:" + flag, name1, toMail);
    }
    
}

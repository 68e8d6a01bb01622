package cn.com.talrolor.util;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * One mail, sent by the constructor over SMTP with implicit SSL on port 465 (as MailUtils does).
 */
public class BaseMail {
    private static Logger log = Logger.getLogger(BaseMail.class);

    /**
     * @param smtpServer SMTP host
     * @param user       login name
     * @param password   login password
     * @param fromMail   sender address
     * @param toMail     receivers, comma-separated
     * @param subject    subject
     * @param content    HTML body (UTF-8)
     * @param fileName   path of a file to attach, or null for none
     */
    public BaseMail(String smtpServer, String user, String password, String fromMail, String toMail,
            String subject, String content, String fileName) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", smtpServer);
        props.setProperty("mail.smtp.port", "465");
        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.socketFactory.port", "465");
        props.setProperty("mail.smtp.auth", "true");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromMail));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMail));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(content == null ? "" : content, "text/html;charset=UTF-8");
        multipart.addBodyPart(body);
        if (StringUtils.isNotBlank(fileName)) {
            MimeBodyPart attach = new MimeBodyPart();
            FileDataSource source = new FileDataSource(fileName);
            attach.setDataHandler(new DataHandler(source));
            attach.setFileName(MimeUtility.encodeText(source.getName(), "UTF-8", "B"));
            multipart.addBodyPart(attach);
        }
        message.setContent(multipart);
        message.saveChanges();

        Transport transport = session.getTransport("smtp");
        try {
            transport.connect(smtpServer, user, password);
            transport.sendMessage(message, message.getAllRecipients());
            log.info("mail sent to " + toMail);
        } finally {
            transport.close();
        }
    }
}

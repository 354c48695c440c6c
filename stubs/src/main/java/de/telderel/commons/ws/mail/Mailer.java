// Stand-in for the maker's library de.telderel.commons (not available): sends mails through javax.mail.
package de.telderel.commons.ws.mail;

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

public class Mailer {

    private final String host;
    private final Integer port;
    private final String protocol;

    /** port null: the protocol's default port; protocol null: smtp. */
    public Mailer(String host, Integer port, String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol == null ? "smtp" : protocol;
    }

    public void sendMail(String from, String to, String subject, String body, String user, String pass) {
        sendMailWithAttachment(from, to, subject, body, user, pass, null);
    }

    /** Sends a UTF-8 text mail (with the file at attachmentPath attached if not null); logs in when user is set. */
    public void sendMailWithAttachment(String from, String to, String subject, String body, String user, String pass,
            String attachmentPath) {
        Properties props = new Properties();
        props.put("mail." + protocol + ".auth", String.valueOf(user != null));
        Session session = Session.getInstance(props);
        try {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            msg.setSubject(subject, "UTF-8");
            if (attachmentPath == null) {
                msg.setText(body, "UTF-8");
            } else {
                MimeBodyPart text = new MimeBodyPart();
                text.setText(body, "UTF-8");
                MimeBodyPart file = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(attachmentPath);
                file.setDataHandler(new DataHandler(fds));
                file.setFileName(fds.getName());
                msg.setContent(new MimeMultipart(text, file));
            }
            msg.saveChanges();
            try (Transport t = session.getTransport(protocol)) {
                t.connect(host, port == null ? -1 : port, user, pass);
                t.sendMessage(msg, msg.getAllRecipients());
            }
        } catch (MessagingException e) {
            throw new RuntimeException("Could not send mail to " + to + ": " + e.getMessage(), e);
        }
    }
}

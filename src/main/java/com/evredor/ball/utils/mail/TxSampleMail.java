/*
 * Sends one plain-text mail. sendMail builds SMTP properties from the request and opens a fresh
 * session whose authenticator logs in as the sender. It then fills a UTF-8 message and hands it to
 * Transport.send, which connects, sends and closes in one call.
 */
package com.evredor.ball.utils.mail;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends a plain-text mail through an SMTP server with password login.
 */
public class TxSampleMail {

    /**
     * The server is req.host at req.port (25 when blank). Port 465 is implicit SSL; on other ports
     * STARTTLS is used when the server offers it. The sender is shown as senderName.
     */
    public static void sendMail(TxSendMailReq req) throws UnsupportedEncodingException, MessagingException {
        String port = StringUtils.isBlank(req.getPort()) ? "25" : req.getPort().trim();
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", req.getHost());
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        // Connect, read and write each give up after 10000 ms, so a dead server fails the send
        // instead of blocking the caller.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        props.put("mail.smtp.writetimeout", "10000");
        if ("465".equals(port)) {
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            // STARTTLS is only enabled, not required, so a server that offers no STARTTLS gets the
            // mail over a plain connection.
            props.put("mail.smtp.starttls.enable", "true");
        }
        // Session.getInstance builds a new session on every call, so the hosts and accounts of
        // different requests do not mix.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(req.getSender(), req.getSendPwd());
            }
        });
        MimeMessage message = new MimeMessage(session);
        // The login account is also the From address, and the display name is encoded as UTF-8.
        message.setFrom(new InternetAddress(req.getSender(), req.getSenderName(), "UTF-8"));
        // InternetAddress.parse takes a comma-separated list, so toMail may name several
        // recipients; a malformed address throws AddressException.
        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(req.getToMail()));
        message.setSubject(req.getSubject(), "UTF-8");
        message.setText(req.getContent(), "UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
    }
}

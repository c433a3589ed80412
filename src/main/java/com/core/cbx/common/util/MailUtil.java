package com.core.cbx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds and sends one e-mail over SMTP. Set the message parts with the setters, then call
 * {@link #sendEmail()}.
 * <p>
 * Address setters take comma-separated lists. The content is sent as HTML in UTF-8.
 */
public class MailUtil {

    private static final String UTF_8 = "UTF-8";

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final String mailHost;
    private final String mailUser;
    private final String mailPassword;

    private String mailPort;
    private String mailAuth;
    private String mailSendpartial;
    private boolean mailDebug;

    private String fromAddress;
    private String fromName;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;
    private String subject;
    private String content;

    /**
     * Attachments stay in the list after sendEmail, so sending again from the same instance
     * attaches them again.
     */
    private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

    /**
     * @param mailHost the SMTP host
     * @param mailUser the SMTP user, used when authentication is on
     * @param mailPassword the SMTP password, used when authentication is on
     */
    public MailUtil(final String mailHost, final String mailUser, final String mailPassword) {
        this.mailHost = mailHost;
        this.mailUser = mailUser;
        this.mailPassword = mailPassword;
    }

    /** SMTP port; blank keeps the JavaMail default (25). */
    public void setMailPort(final String mailPort) {
        this.mailPort = mailPort;
    }

    /** "true" to log in to the SMTP server with the user and password. */
    public void setMailAuth(final String mailAuth) {
        this.mailAuth = mailAuth;
    }

    /** "true" to still send to the valid addresses when some addresses are rejected. */
    public void setMailSendpartial(final String mailSendpartial) {
        this.mailSendpartial = mailSendpartial;
    }

    /** true to have JavaMail print the SMTP dialogue. */
    public void setMailDebug(final boolean mailDebug) {
        this.mailDebug = mailDebug;
    }

    public void setFromAddress(final String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /** Display name of the sender; blank sends the address alone. */
    public void setFromName(final String fromName) {
        this.fromName = fromName;
    }

    public void setToAddress(final String toAddress) {
        this.toAddress = toAddress;
    }

    public void setCcAddress(final String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public void setBccAddress(final String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    /**
     * Reads the stream fully and adds it as an attachment; the caller still closes the stream.
     *
     * @param inputStream the attachment content
     * @param contentType the MIME type; null gives application/octet-stream
     * @param fileName the file name shown to the receiver
     * @throws IOException if the stream cannot be read
     * @throws MessagingException if the attachment part cannot be built
     */
    public void addAttachment(final InputStream inputStream, final String contentType, final String fileName)
            throws IOException, MessagingException {
        // The whole stream is read into memory here, so the caller may close it right away. An
        // empty content type also falls back to application/octet-stream.
        final ByteArrayDataSource dataSource = new ByteArrayDataSource(IOUtils.toByteArray(inputStream),
                StringUtils.defaultIfEmpty(contentType, DEFAULT_CONTENT_TYPE));
        final MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(dataSource));
        // ASCII names pass unchanged. Other names are encoded as a UTF-8 encoded-word so the
        // receiver sees the original file name.
        part.setFileName(MimeUtility.encodeText(fileName, UTF_8, null));
        attachments.add(part);
    }

    /**
     * Sends the e-mail.
     *
     * @throws MessagingException if an address is invalid or the SMTP server refuses the mail
     * @throws UnsupportedEncodingException if the sender name cannot be encoded
     */
    public void sendEmail() throws MessagingException, UnsupportedEncodingException {
        final Properties props = new Properties();
        props.put("mail.smtp.host", mailHost);
        if (StringUtils.isNotBlank(mailPort)) {
            props.put("mail.smtp.port", mailPort.trim());
        }
        // parseBoolean accepts only "true" in any case, after trimming. For example, " TRUE "
        // turns authentication on, while "yes", blank or null leave it off.
        final boolean auth = Boolean.parseBoolean(StringUtils.trim(mailAuth));
        // Always set, so authentication is off unless it was asked for.
        props.put("mail.smtp.auth", String.valueOf(auth));
        // With sendpartial on, JavaMail still sends to the accepted addresses and reports the
        // rejected ones in its exception.
        props.put("mail.smtp.sendpartial", String.valueOf(Boolean.parseBoolean(StringUtils.trim(mailSendpartial))));

        Authenticator authenticator = null;
        // The authenticator is consulted only when mail.smtp.auth is true; with auth off the
        // session gets none.
        if (auth) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailUser, mailPassword);
                }
            };
        }
        // getInstance, not getDefaultInstance, builds a new Session on every send, so the host and
        // authentication of one MailUtil never carry over to another.
        final Session session = Session.getInstance(props, authenticator);
        session.setDebug(mailDebug);

        final MimeMessage message = new MimeMessage(session);
        // The three-argument form encodes the display name in UTF-8. It is the source of the
        // declared UnsupportedEncodingException.
        if (StringUtils.isNotBlank(fromName)) {
            message.setFrom(new InternetAddress(fromAddress, fromName, UTF_8));
        } else {
            message.setFrom(new InternetAddress(fromAddress));
        }
        // Blank lists are skipped. A mail left with no recipient at all makes Transport.send fail.
        setRecipients(message, Message.RecipientType.TO, toAddress);
        setRecipients(message, Message.RecipientType.CC, ccAddress);
        setRecipients(message, Message.RecipientType.BCC, bccAddress);
        message.setSubject(subject, UTF_8);
        message.setSentDate(new Date());

        final MimeBodyPart body = new MimeBodyPart();
        // Null content becomes an empty HTML body. The body is always the first part, so mail
        // clients show it as the message text.
        body.setContent(StringUtils.defaultString(content), "text/html; charset=" + UTF_8);
        // Always multipart, even without attachments.
        final Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(body);
        for (final MimeBodyPart attachment : attachments) {
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        Transport.send(message);
    }

    private static void setRecipients(final MimeMessage message, final Message.RecipientType type,
            final String addresses) throws MessagingException {
        if (StringUtils.isNotBlank(addresses)) {
            // Parsing is strict, so a malformed address in the comma-separated list throws
            // AddressException and nothing is sent.
            message.setRecipients(type, InternetAddress.parse(addresses));
        }
    }
}

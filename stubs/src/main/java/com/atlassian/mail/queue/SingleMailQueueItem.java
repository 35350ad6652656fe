// Stand-in for com.atlassian.mail.queue.SingleMailQueueItem: sends one Email by writing it as an .eml file to the outbox folder (system property "mail.outbox", default <java.io.tmpdir>/mail-outbox).
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public String getSubject() {
        return email.getSubject();
    }

    @Override
    public void send() throws MailException {
        // No mail server is involved here, unlike the library's item, which sends through the
        // host's configured SMTP server; the outbox folder is made on first use.
        File outbox = new File(System.getProperty("mail.outbox", new File(System.getProperty("java.io.tmpdir"), "mail-outbox").getPath()));
        try {
            if (!outbox.isDirectory() && !outbox.mkdirs()) {
                throw new MailException("Cannot create mail outbox " + outbox, null);
            }
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            if (email.getReplyTo() != null && !email.getReplyTo().isEmpty()) {
                message.setReplyTo(InternetAddress.parse(email.getReplyTo()));
            }
            message.setSubject(email.getSubject(), "UTF-8");
            if (email.getMultipart() != null) {
                message.setContent(email.getMultipart());
            } else {
                String mimeType = email.getMimeType() == null ? "text/plain; charset=UTF-8" : email.getMimeType();
                message.setContent(email.getBody() == null ? "" : email.getBody(), mimeType);
            }
            message.saveChanges();
            File file = new File(outbox, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml");
            try (OutputStream out = new FileOutputStream(file)) {
                message.writeTo(out);
            }
        } catch (MailException e) {
            throw e;
        } catch (Exception e) {
            throw new MailException("Cannot write mail to " + outbox, e);
        }
    }
}

// Stand-in for com.atlassian.mail.Email: one mail to send, with a plain body or a MIME multipart.
package com.atlassian.mail;

import javax.mail.Multipart;

public class Email {
    private final String to;
    private String subject;
    private String body;
    private String mimeType;
    private String replyTo;
    private Multipart multipart;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public Email setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }
}

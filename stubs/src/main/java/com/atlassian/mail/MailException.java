// Stand-in for com.atlassian.mail.MailException: a mail could not be sent.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}

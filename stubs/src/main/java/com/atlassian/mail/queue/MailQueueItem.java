// Stand-in for com.atlassian.mail.queue.MailQueueItem: an entry of the mail queue that can send itself.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

public interface MailQueueItem {
    String getSubject();

    void send() throws MailException;
}

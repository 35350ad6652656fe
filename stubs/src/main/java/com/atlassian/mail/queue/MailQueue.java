// Stand-in for com.atlassian.mail.queue.MailQueue: the host's queue of mails waiting to be sent.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}

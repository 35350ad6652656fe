// Stand-in for com.atlassian.mail.queue.MailQueue: keeps queued items in memory until sendBuffer() sends them.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class StubMailQueue implements MailQueue {
    private static final Logger log = Logger.getLogger(StubMailQueue.class);

    private final ConcurrentLinkedQueue<MailQueueItem> queue = new ConcurrentLinkedQueue<>();
    private final List<MailQueueItem> errors = new ArrayList<>();

    public StubMailQueue() {
    }

    @Override
    public void addItem(MailQueueItem item) {
        queue.add(item);
    }

    /** The items waiting to be sent, oldest first. */
    public List<MailQueueItem> getQueue() {
        return new ArrayList<>(queue);
    }

    public int size() {
        return queue.size();
    }

    /** Sends every queued item; an item that fails moves to the error list. */
    public void sendBuffer() {
        MailQueueItem item;
        while ((item = queue.poll()) != null) {
            try {
                item.send();
            } catch (MailException | RuntimeException e) {
                log.error("Cannot send mail '" + item.getSubject() + "'", e);
                synchronized (errors) {
                    errors.add(item);
                }
            }
        }
    }

    public List<MailQueueItem> getErrorQueue() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }
}

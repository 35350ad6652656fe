/*
 * Answers the clone request in one of two shapes: a passphrase prompt with success false, or a
 * started clone identified by the thread id the client polls for progress.
 */
package com.galdatix.jira.git.rest.wizard;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloneResponse extends DefaultRestResponse {

    @XmlElement
    private boolean needPassphrase;

    /**
     * Null when only a connection check was requested, since no thread is started then.
     */
    @XmlElement
    private Long    threadId;

    public CloneResponse() {
    }

    /**
     * Used only for the early passphrase prompt, so it forces success false.
     */
    public CloneResponse(final boolean needPassphrase) {
	this.needPassphrase = needPassphrase;
	this.setSuccess(false);
    }

    public CloneResponse(final Long threadId) {
	this.threadId = threadId;
    }

    public boolean isNeedPassphrase() {
	return this.needPassphrase;
    }

    public void setNeedPassphrase(final boolean needPassphrase) {
	this.needPassphrase = needPassphrase;
    }

    public Long getThreadId() {
	return this.threadId;
    }

    public void setThreadId(final Long threadId) {
	this.threadId = threadId;
    }
}

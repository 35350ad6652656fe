/*
 * Response bean the wizard polls while a clone runs, built on DefaultRestResponse and serialized
 * through its fields. Progress comes as a map from message text to a Double value, plus an overall
 * percentage. The repository id, name, branch list and main-branch flag describe the result.
 * Object fields stay null until set, while the two primitive flags start as false.
 */
package com.galdatix.jira.git.rest.wizard;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Progress of a clone started by the wizard; once finished, the new repository's id, name and
 * branches.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneStatusResponse extends DefaultRestResponse {

    /**
     * A Long object, so the property is null when no thread id was set.
     */
    @XmlElement
    private Long threadId;

    @XmlElement
    private boolean finished;

    /**
     * Keyed by message text, so two progress steps with identical text share one entry.
     */
    @XmlElement
    private Map<String, Double> messages;

    @XmlElement
    private Double globalTaskPercent;

    /**
     * An Integer, so it stays null until the new repository's id is known.
     */
    @XmlElement
    private Integer id;

    @XmlElement
    private String repoName;

    /**
     * A primitive, so it reads false until set; its getter follows the field name
     * getHasNoMainBranch.
     */
    @XmlElement
    private boolean hasNoMainBranch;

    @XmlElement
    private List<String> branches;

    public CloneStatusResponse() {
    }

    public Long getThreadId() {
	return this.threadId;
    }

    public void setThreadId(final Long threadId) {
	this.threadId = threadId;
    }

    public boolean isFinished() {
	return this.finished;
    }

    public void setFinished(final boolean finished) {
	this.finished = finished;
    }

    public Map<String, Double> getMessages() {
	return this.messages;
    }

    public void setMessages(final Map<String, Double> messages) {
	this.messages = messages;
    }

    public Double getGlobalTaskPercent() {
	return this.globalTaskPercent;
    }

    public void setGlobalTaskPercent(final Double globalTaskPercent) {
	this.globalTaskPercent = globalTaskPercent;
    }

    public Integer getId() {
	return this.id;
    }

    public void setId(final Integer id) {
	this.id = id;
    }

    public String getRepoName() {
	return this.repoName;
    }

    public void setRepoName(final String repoName) {
	this.repoName = repoName;
    }

    public boolean getHasNoMainBranch() {
	return this.hasNoMainBranch;
    }

    public void setHasNoMainBranch(final boolean hasNoMainBranch) {
	this.hasNoMainBranch = hasNoMainBranch;
    }

    public List<String> getBranches() {
	return this.branches;
    }

    public void setBranches(final List<String> branches) {
	this.branches = branches;
    }
}

/*
 * Request body bean with three text properties that JAXB and Jackson set directly through its
 * fields. Unknown properties are ignored, and any property missing from the body stays null.
 * Nothing here checks that the branches or the title are present or non-empty; the code that reads
 * them does that.
 */
package com.galdatix.jira.git.rest.repository;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of a pull (merge) request creation: merge compareBranch into baseBranch, under a title.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreatePullRequestRequest {

    @XmlElement
    private String baseBranch;

    @XmlElement
    private String compareBranch;

    @XmlElement
    private String title;

    public CreatePullRequestRequest() {
    }

    public String getBaseBranch() {
        return baseBranch;
    }

    public void setBaseBranch(String baseBranch) {
        this.baseBranch = baseBranch;
    }

    public String getCompareBranch() {
        return compareBranch;
    }

    public void setCompareBranch(String compareBranch) {
        this.compareBranch = compareBranch;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

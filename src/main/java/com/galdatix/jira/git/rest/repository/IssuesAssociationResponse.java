/*
 * REST response carrying a set of issue keys alongside the fields inherited from
 * DefaultRestResponse.
 */
package com.galdatix.jira.git.rest.repository;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuesAssociationResponse extends DefaultRestResponse {

    /**
     * Starts as an empty set, so a response built with the no-arg constructor has an empty
     * collection rather than null. The other constructor and the setter store the caller's set by
     * reference.
     */
    @XmlElement
    private Set<String> issueKeys = new HashSet<String>();

    public IssuesAssociationResponse() {
    }

    public IssuesAssociationResponse(final Set<String> issueKeys) {
        this.issueKeys = issueKeys;
    }

    public Set<String> getIssueKeys() {
        return issueKeys;
    }

    public void setIssueKeys(final Set<String> issueKeys) {
        this.issueKeys = issueKeys;
    }

}

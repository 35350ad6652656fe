/*
 * REST response wrapping a collection of merge requests. It is bound to XML under the root element
 * Repositories and to JSON with unknown properties ignored on read.
 */
package com.galdatix.jira.git.rest.repository;

import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "Repositories")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MergeRequestsResponse extends DefaultRestResponse {

    /**
     * The wildcard lets a collection of any MergeRequest subtype be set directly. The stored
     * collection is the caller's own, not a copy.
     */
    @XmlElement
    private Collection<? extends MergeRequest> mergeRequests;

    public MergeRequestsResponse() {

    }

    public Collection<? extends MergeRequest> getMergeRequests() {
        return mergeRequests;
    }

    public void setMergeRequests(Collection<? extends MergeRequest> mergeRequests) {
        this.mergeRequests = mergeRequests;
    }

}

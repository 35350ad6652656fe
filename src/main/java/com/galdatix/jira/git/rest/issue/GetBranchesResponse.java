/*
 * Response bean holding a collection of branch names, serialized under its field name branches;
 * JAXB and Jackson build it through the no-arg constructor and the setter, unknown input
 * properties are ignored, and the collection stays null until set.
 */
package com.galdatix.jira.git.rest.issue;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Branch names holding commits of an issue, or of every repository.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetBranchesResponse extends DefaultRestResponse {

    @XmlElement
    private Collection<String> branches;

    public GetBranchesResponse() {
    }

    public Collection<String> getBranches() {
        return branches;
    }

    public void setBranches(Collection<String> branches) {
        this.branches = branches;
    }
}

/*
 * Response bean wrapping a collection of Repository views under the XML root name Repositories;
 * JAXB and Jackson use the field directly, the no-arg constructor and setter let it be built, and
 * the collection stays null until set.
 */
package com.galdatix.jira.git.rest.repository;

import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.rest.Repository;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The repositories a user may read, optionally only those of one project.
 */
@XmlRootElement(name = "Repositories")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetRepositoriesResponse extends DefaultRestResponse {

    @XmlElement
    private Collection<Repository> repositories;

    public GetRepositoriesResponse() {
    }

    public Collection<Repository> getRepositories() {
        return repositories;
    }

    public void setRepositories(Collection<Repository> repositories) {
        this.repositories = repositories;
    }
}

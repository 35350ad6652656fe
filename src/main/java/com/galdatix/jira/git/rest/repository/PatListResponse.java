/*
 * REST response listing integer repository ids with the fields of DefaultRestResponse; PatResource
 * fills it from the keys of the current user's UserPatsManager map.
 */
package com.galdatix.jira.git.rest.repository;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatListResponse extends DefaultRestResponse {
    private Collection<Integer> repoIds;

    public Collection<Integer> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(Collection<Integer> repoIds) {
        this.repoIds = repoIds;
    }
}

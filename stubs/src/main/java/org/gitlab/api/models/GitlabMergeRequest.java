// Stand-in for java-gitlab-api's GitlabMergeRequest: a merge request of a GitLab project.
package org.gitlab.api.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only these eight fields; the library's GitlabMergeRequest also maps author and assignee,
 * which are dropped here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabMergeRequest {

    public static final String URL = "/merge_requests";

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("iid")
    private Integer iid;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    @JsonProperty("state")
    private String state;

    @JsonProperty("source_branch")
    private String sourceBranch;

    @JsonProperty("target_branch")
    private String targetBranch;

    @JsonProperty("web_url")
    private String webUrl;

    public Integer getId() {
        return id;
    }

    public Integer getIid() {
        return iid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getState() {
        return state;
    }

    public String getSourceBranch() {
        return sourceBranch;
    }

    public String getTargetBranch() {
        return targetBranch;
    }

    public String getWebUrl() {
        return webUrl;
    }
}

// Stand-in for java-gitlab-api's GitlabProject: a GitLab project (repository) as the /projects API answers it.
package org.gitlab.api.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only these nine fields; the library's GitlabProject also maps others, such as path and
 * visibility, which are dropped here as unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabProject {

    public static final String URL = "/projects";

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("default_branch")
    private String defaultBranch;

    @JsonProperty("namespace")
    private GitlabNamespace namespace;

    @JsonProperty("ssh_url_to_repo")
    private String sshUrl;

    @JsonProperty("http_url_to_repo")
    private String httpUrl;

    @JsonProperty("web_url")
    private String webUrl;

    @JsonProperty("merge_requests_enabled")
    private boolean mergeRequestsEnabled;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public GitlabNamespace getNamespace() {
        return namespace;
    }

    public String getSshUrl() {
        return sshUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isMergeRequestsEnabled() {
        return mergeRequestsEnabled;
    }
}

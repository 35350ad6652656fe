/*
 * Provider-neutral view of a merge or pull request, built from GitLab, GitHub or Microsoft client
 * objects or from plain values, and exposed to JAXB and Jackson through the annotated getters.
 * Each source constructor maps its own field names onto id, title, branches and state, and stamps
 * the matching IntegrationType grouping key. The two Function constants let whole GitLab or GitHub
 * result lists be converted with Guava transforms. No constructor sets repository id or name, so
 * these must be filled in with their setters.
 */
package com.galdatix.jira.git.integration.model;

import com.alnodex.common.indexer.sources.clients.MicrosoftClient;
import com.google.common.base.Function;
import com.galdatix.jira.git.integration.IntegrationType;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.github.api.GithubClient;
import org.gitlab.api.models.GitlabMergeRequest;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlSeeAlso(GithubClient.GithubPullRequest.class)
public class MergeRequest {

	/**
	 * State written for GitHub pull requests that carry a merge time, in place of the provider's
	 * own state.
	 */
	private static final String STATUS_MERGED = "merged";

	private String id;
	private String title;
	private String description;
	private String baseBranch;
	private String compareBranch;
	private String state;
	private IntegrationType issueWebPanelGroupingKey;
	private Integer repoId;
	private String repoName;
	private String url;

	/**
	 * Wraps the GitLab constructor as a Guava Function.
	 */
	public static final Function<GitlabMergeRequest, MergeRequest> TRANSFORM_BY_CONSTRUCTOR =  new Function<GitlabMergeRequest, MergeRequest>() {
        @Nullable
        @Override
        public MergeRequest apply(@Nullable GitlabMergeRequest input) {
            return new MergeRequest(input);
        }
    };

	public static final Function<GithubClient.GithubPullRequest, MergeRequest> TRANSFORM_FROM_GITHUB =  new Function<GithubClient.GithubPullRequest, MergeRequest>() {
		@Nullable
		@Override
		public MergeRequest apply(@Nullable GithubClient.GithubPullRequest input) {
			return new MergeRequest(input);
		}
	};

    public MergeRequest(GitlabMergeRequest request) {
		// The id comes from getIid, converted with String.valueOf.
		this.id = String.valueOf(request.getIid());
		this.title = request.getTitle();
		this.description = request.getDescription();
		this.baseBranch = request.getTargetBranch();
		this.compareBranch = request.getSourceBranch();
		this.state = request.getState();
		this.url = request.getWebUrl();
		this.issueWebPanelGroupingKey = IntegrationType.GITLAB.transformToGroupingKey();
	}

	public MergeRequest(GithubClient.GithubPullRequest request) {
		this.id = request.number;
		this.title = request.title;
		this.description = request.body;
		// Branch names come from the ref entry of the base and head objects; the target is the
		// base and the source is the head.
		this.baseBranch = request.base.optString("ref");
		this.compareBranch = request.head.optString("ref");
		// A set merge time wins: a pull request whose state is closed but that has mergedAt is
		// reported as merged.
		this.state = (request.mergedAt == null ? request.state : STATUS_MERGED);
		this.url = request.url;
		this.issueWebPanelGroupingKey = IntegrationType.GITHUB.transformToGroupingKey();
	}

	/**
	 * Description and URL are left null for this source.
	 */
	public MergeRequest(MicrosoftClient.MicrosoftPullRequest request) {
		this.id = request.pullRequestId;
		this.title = request.title;
		this.baseBranch = request.targetRefName;
		this.compareBranch = request.sourceRefName;
		// Strips the full ref prefix, so refs/heads/feature/x becomes feature/x. Other ref forms
		// are kept as they are, and a null ref name throws NullPointerException.
		if (baseBranch.startsWith("refs/heads/")) {
			baseBranch = baseBranch.substring("refs/heads/".length());
		}
		if (compareBranch.startsWith("refs/heads/")) {
			compareBranch = compareBranch.substring("refs/heads/".length());
		}
		this.state = request.status;
		this.issueWebPanelGroupingKey = IntegrationType.TFS_SERVER.transformToGroupingKey();
	}

	/**
	 * URL, repoId and repoName stay null here and have to be set afterwards.
	 */
	public MergeRequest(String id, String title, String description, String baseBranch, String compareBranch, String state, IntegrationType issueWebPanelGroupingKey) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.baseBranch = baseBranch;
		this.compareBranch = compareBranch;
		this.state = state;
		this.issueWebPanelGroupingKey = issueWebPanelGroupingKey;
	}

	@XmlElement
	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	@XmlElement
	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	@XmlElement
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Base and compare branches cannot change once the object is built, as they have no setters.
	 */
	@XmlElement
	public String getBaseBranch() {
		return baseBranch;
	}

	@XmlElement
	public String getCompareBranch() {
		return compareBranch;
	}

	@XmlElement
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlElement
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@XmlElement
	public IntegrationType getIssueWebPanelGroupingKey() {
		return issueWebPanelGroupingKey;
	}

	public void setIssueWebPanelGroupingKey(IntegrationType issueWebPanelGroupingKey) {
		this.issueWebPanelGroupingKey = issueWebPanelGroupingKey;
	}

	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

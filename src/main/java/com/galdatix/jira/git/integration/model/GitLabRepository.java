/*
 * GitLab repository built through the integer-id constructor with no API URL, whose pull-request
 * flag mirrors the given merge-request setting.
 */
package com.galdatix.jira.git.integration.model;

public class GitLabRepository extends ExternalRepository {
	public GitLabRepository(Integer externalId, String name, String namespace, String description, String defaultBranch, String webUrl, String sshUrl, String httpUrl, boolean mergeRequestsEnabled) {
		super(externalId, name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, null);
		setPullRequestsEnabled(mergeRequestsEnabled);
	}
}

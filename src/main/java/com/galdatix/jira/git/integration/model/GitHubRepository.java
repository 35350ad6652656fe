/*
 * Marks a repository as coming from GitHub, passing all nine values unchanged to the string-id
 * ExternalRepository constructor.
 */
package com.galdatix.jira.git.integration.model;

public class GitHubRepository extends ExternalRepository {
	public GitHubRepository(String externalId, String name, String namespace, String description, String defaultBranch, String webUrl, String sshUrl, String httpUrl, String apiUrl) {
		super(externalId, name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, apiUrl);
	}
}

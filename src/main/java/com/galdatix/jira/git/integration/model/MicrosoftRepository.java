package com.galdatix.jira.git.integration.model;

public class MicrosoftRepository extends ExternalRepository {

	/**
	 * apiUrl serves both as the web URL and the API URL. origin becomes the primary uri, and there
	 * is no ssh URL.
	 */
	public MicrosoftRepository(String externalId, String name, String origin, String defaultBranch, String apiUrl) {
		// TODO: provide description and namespace when needed
		super(externalId, name, null, null, defaultBranch, apiUrl, null, origin, apiUrl);
	}


}

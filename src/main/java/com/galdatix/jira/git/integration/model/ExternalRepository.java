/*
 * Holds the description of a remote repository: ids, names, default branch, a primary URI,
 * alternative URIs, an API URL and a pull-request flag. The nine-argument constructor is the
 * common path for provider subclasses. It takes the HTTP URL as the primary URI and keeps the web,
 * SSH and HTTP URLs together as alternatives. compareTo orders repositories by external id.
 */
package com.galdatix.jira.git.integration.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExternalRepository implements Comparable {
	private String externalId;
	private String name;
	private String namespace;
	private String description;
	private String defaultBranch;
	/**
	 * Empty and immutable by default, so the no-argument and three-argument constructors give a
	 * list that cannot be added to.
	 */
	private List<String> alternativesUriList = Collections.emptyList();
	private String uri;

	private String apiUrl;

	/**
	 * Stays true unless a caller or subclass clears it; GitLabRepository sets it from its
	 * merge-request flag.
	 */
	private boolean pullRequestsEnabled = true;

	public ExternalRepository() {}

	public ExternalRepository(String externalId, String name, String uri) {
		this.externalId = externalId;
		this.name = name;
		this.uri = uri;
	}

	/**
	 * special constructor for gitlab that use integer id
	 */
	public ExternalRepository(Integer externalId, String name, String namespace, String description, String defaultBranch,
							  String webUrl, String sshUrl, String httpUrl, String apiUrl) {

		// A null Integer id throws NullPointerException when it is unboxed for Integer.toString.
		this(Integer.toString(externalId), name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, apiUrl);
	}

	public ExternalRepository(String externalId, String name, String namespace, String description, String defaultBranch,
							  String webUrl, String sshUrl, String httpUrl, String apiUrl) {
		this.externalId = externalId;
		this.name = name;
		this.namespace = namespace;
		this.description = description;
		this.defaultBranch = defaultBranch;
		this.uri = httpUrl;
		// Fixed-size list in web, SSH, HTTP order; entries may be null, as MicrosoftRepository
		// passes null for SSH.
		this.alternativesUriList = Arrays.asList(webUrl, sshUrl, httpUrl);
		this.apiUrl = apiUrl;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultBranch() {
		return defaultBranch;
	}

	public void setDefaultBranch(String defaultBranch) {
		this.defaultBranch = defaultBranch;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public List<String> getAlternativesUriList() {
		return alternativesUriList;
	}

	public void setAlternativesUriList(List<String> alternativesUriList) {
		this.alternativesUriList = alternativesUriList;
	}

	public boolean isPullRequestsEnabled() {
		return pullRequestsEnabled;
	}

	public void setPullRequestsEnabled(boolean pullRequestsEnabled) {
		this.pullRequestsEnabled = pullRequestsEnabled;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	@Override
	public int compareTo(Object other) {
		if (other instanceof ExternalRepository) {
			ExternalRepository converted = (ExternalRepository) other;
			// Both null, or the same instance, give 0; equal ids held in different String
			// instances reach the last branch, which also returns 0.
			if (this.externalId == converted.externalId) {
				return 0;
			} else if (this.externalId == null && converted.externalId != null) { 
				// Null ids sort after non-null ones.
				return 1; 
			} else if (this.externalId != null && converted.externalId == null) {
				return -1;
			} else {
				// Plain String ordering compares characters, not numbers, so "10" sorts before
				// "9".
				return this.externalId.compareTo(converted.externalId);
			}
		}
		// Any other argument, null included, gives -1, placing this repository first.
		return -1;
	}
}

/*
 * Resolves Jira base URLs and builds page links by appending fixed action paths to the base URL of
 * the current request context. The context is fetched again on every call and nothing is cached.
 * Only one method reads the configured base URL instead of the request context.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

public class UrlManagerImpl implements UrlManager {
	private final VelocityRequestContextFactory velocityRequestContextFactory;

	public UrlManagerImpl(VelocityRequestContextFactory velocityRequestContextFactory) {
		this.velocityRequestContextFactory = velocityRequestContextFactory;
	}

	@Override
	public String getJiraBaseUrl() {
		VelocityRequestContext requestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();
		return requestContext.getBaseUrl();
	}
	
	@Override
	public String getJiraFullUrl() {
		VelocityRequestContext requestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();
		// This is the canonical form of the request base URL, unlike getJiraBaseUrl, which returns
		// the request's own base URL.
		return requestContext.getCanonicalBaseUrl();
	}

	@Override
	public String getJiraBaseUrlNotFromUserContext() {
		// Reads the configured application property rather than the request context.
		return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	}
	
	@Override
	public String getAllRepositoriesLink() {
		return getJiraBaseUrl()+"/secure/bbb.gp.gitviewer.AllRepositories.jspa";
	}
	
	@Override
	public String getGitViewerCommitLink() {
		return getJiraBaseUrl()+"/secure/bbb.gp.gitviewer.Commit.jspa";
	}
	
	@Override
	public String getGitViewerBrowseLink() {
		return getJiraBaseUrl()+"/secure/bbb.gp.gitviewer.BrowseGit.jspa";
	}

	@Override
	public String getCompareDiffLink() {
		return getJiraBaseUrl()+"/secure/bbb.gp.gitviewer.CompareDiffGit.jspa";
	}

	@Override
	public String getGlobalSettingsLink() {
		return getJiraBaseUrl()+"/secure/GPGlobalSettings.jspa";
	}

}

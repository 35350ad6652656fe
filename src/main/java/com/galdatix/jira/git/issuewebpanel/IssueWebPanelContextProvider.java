package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * This is the context provider for the Development panel on the issue page. It fills the map with information obtained
 * by the DevelopmentPanelProvider
 */
public class IssueWebPanelContextProvider extends AbstractJiraContextProvider {
	
	private final DevelopmentPanelProvider developmentPanelProvider;
	
	public IssueWebPanelContextProvider(DevelopmentPanelProvider developmentPanelProvider) {
		this.developmentPanelProvider = developmentPanelProvider;
	}

    /**
     * Returns the map built by developmentPanelProvider from the page context parameters. The raw
     * Map type is why the unchecked warning is suppressed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        return developmentPanelProvider.getContextMap(user, jiraHelper.getContextParams());
    }
}

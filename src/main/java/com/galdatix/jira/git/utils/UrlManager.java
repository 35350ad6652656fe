/*
 * Declares the Jira base URLs and the fixed Git viewer and settings page links that other
 * components build their links from.
 */
package com.galdatix.jira.git.utils;

public interface UrlManager {

    public String getJiraBaseUrl();
    
    public String getJiraFullUrl();

    public String getJiraBaseUrlNotFromUserContext();
    
    public String getAllRepositoriesLink();
    
    public String getGitViewerCommitLink();
    
    public String getGitViewerBrowseLink();

    public String getCompareDiffLink();

    public String getGlobalSettingsLink();
}

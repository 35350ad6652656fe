/*
 * Lists the git viewer tabs and maps each tab id to an action URL and an alias, both built once in
 * the constructor. Lookup by id comes in a strict form that throws and a lenient form that falls
 * back to the browse tab.
 */
package com.galdatix.jira.git.gitviewer;

import org.apache.log4j.Logger;

public enum GitViewerTab {
    //id is used in the action url (bbb.gp.gitviewer.{id}.jspa)
    BROWSE_GIT("BrowseGit"),
    COMMITS("Commits"),
    COMPARE_DIFF("CompareDiffGit"),
    COMPARE_COMMITS("CompareCommitsGit"),
    COMPARE_SUMMARY("CompareSummaryGit"),
    COMPARE_ISSUES("CompareIssuesGit");

    private static final String ACTIONS_URL_PATTERN = "/secure/bbb.gp.gitviewer.%s.jspa";
    private static final String ALIAS_PATTERN = "bbb.gp.gitviewer.%s";
    private static final GitViewerTab DEFAULT_TAB = BROWSE_GIT;
    private static Logger log = Logger.getLogger(GitViewerTab.class);

    private final String tabId;
    private final String url;
    private final String alias;

    /**
     * For COMMITS, url becomes "/secure/bbb.gp.gitviewer.Commits.jspa" and alias becomes
     * "bbb.gp.gitviewer.Commits".
     */
    GitViewerTab(String tabId) {
        this.tabId = tabId;
        this.url = String.format(ACTIONS_URL_PATTERN, tabId);
        this.alias = String.format(ALIAS_PATTERN, tabId);
    }

    public String getId() {
        return tabId;
    }

    @Override
    public String toString() {
        return String.format("{id: %s, url: %s}", tabId, url);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Matches the id exactly and case-sensitively against each constant; null, empty or unknown
     * ids raise IllegalArgumentException.
     */
    public static GitViewerTab getById(String tabId) {
        if (tabId == null || "".equals(tabId)) {
            throw new IllegalArgumentException("TabId cannot be null or empty!");
        }

        for (GitViewerTab tab : GitViewerTab.values()) {
            if (tab.tabId.equals(tabId)) {
                return tab;
            }
        }

        throw new IllegalArgumentException("Cannot create enum from " + tabId + " tabId!");
    }

    /**
     * Never throws. Null, empty or unknown ids give BROWSE_GIT, and an unknown id is only logged
     * at debug level, so "commits" in lower case also yields BROWSE_GIT.
     */
    public static GitViewerTab getByIdOrDefault(String tabId) {
        if (tabId == null || "".equals(tabId)) {
            return DEFAULT_TAB;
        }

        try {
            return getById(tabId);
        } catch (IllegalArgumentException e) {
            log.debug("Try to get GitViewerTab instance by incorrect GitViewerTab id: " + tabId, e);
        }

        return DEFAULT_TAB;
    }

    /**
     * Return tab alias:
     * 'bbb.gp.gitviewer.' prefix and tabId suffix.
     */
    public String getAlias() {
        return alias;
    }
}

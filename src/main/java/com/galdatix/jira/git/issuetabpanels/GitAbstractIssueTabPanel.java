/*
 * Base for the plugin's issue tab panels, holding the change history and issue managers plus a
 * JiraUtils for subclasses. Its main service gathers every key an issue has carried, combining
 * former keys from the change history with the keys known to the issue manager. It also resolves
 * i18n text through the panel descriptor.
 */
package com.galdatix.jira.git.issuetabpanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.galdatix.jira.git.compatibility.IssueManagerWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class GitAbstractIssueTabPanel extends AbstractIssueTabPanel2 {
	public static final String ISSUE_KEY_FIELD = "Key";

	private final ChangeHistoryManager historyManager;
	private final IssueManager issueManager;

    protected final JiraUtils jiraUtils;

	public GitAbstractIssueTabPanel(ChangeHistoryManager historyManager, IssueManager issueManager, JiraUtils jiraUtils) {
		this.historyManager = historyManager;
		this.issueManager = issueManager;
        this.jiraUtils = jiraUtils;
	}

	protected Collection<String> getIssueKeys(Issue issue) {
		// Each change to the Key field records the key before the change as its from-string, so an
		// issue that was moved contributes its former keys here.
		Collection<ChangeItemBean> history = historyManager.getChangeItemsForField(issue, ISSUE_KEY_FIELD);
    	Set<String> issueKeys = new HashSet<String>();
        for (ChangeItemBean itemBean: history) {
            issueKeys.add(itemBean.getFromString());
        }
        // The HashSet drops duplicates among the history keys, the current key and whatever keys
        // the wrapper returns for this issue.
        Set<String> jiraIssueKeys = IssueManagerWrapper.getAllIssueKeys(issueManager, issue);

        issueKeys.add(issue.getKey());
        issueKeys.addAll(jiraIssueKeys);

       	return issueKeys;
	}

    protected String getText(String key) {
        return descriptor().getI18nBean().getText(key);
    }
}

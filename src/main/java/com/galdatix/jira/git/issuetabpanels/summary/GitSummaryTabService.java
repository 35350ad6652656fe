/*
 * Builds the compare-tab action for an issue from the user, its indexed revision entries and the
 * tab descriptor. GitSummaryTabPanel calls it only when the entries are non-empty.
 */
package com.galdatix.jira.git.issuetabpanels.summary;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.revisions.RevisionInfo;

import java.util.List;

public interface GitSummaryTabService {
    GitSummaryAction createSummaryAction(Issue issue,
                                         ApplicationUser user,
                                         List<RevisionInfo> logEntries,
                                         IssueTabPanelModuleDescriptor descriptor);
}

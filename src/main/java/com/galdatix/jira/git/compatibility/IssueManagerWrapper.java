/*
 * Returns the keys the issue manager reports for an issue's id, falling back to the issue's
 * current key alone when that lookup throws NullPointerException.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.Collections;
import java.util.Set;

public class IssueManagerWrapper {

    public static Set<String> getAllIssueKeys(IssueManager issueManager, Issue issue) {
        try {
            return issueManager.getAllIssueKeys(issue.getId());
        } catch (NullPointerException e) {
            return Collections.singleton(issue.getKey());
        }
    }

}

// Stand-in for Jira's SystemSearchConstants: names of the issue key and issue id fields in JQL and in the issue index.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

/**
 * Issue key: JQL "issuekey" (also "key"), field id "issuekey". Issue id: JQL "id", field id
 * "issue_id". A host that searches issues with the Lucene queries of JQL clauses indexes the key
 * under "issuekey" and the id under "issue_id".
 */
public final class SystemSearchConstants {

    private static final SimpleFieldSearchConstants ISSUE_KEY =
            new SimpleFieldSearchConstants("issuekey", new ClauseNames("issuekey", "key"), "issuekey");
    private static final SimpleFieldSearchConstants ISSUE_ID =
            new SimpleFieldSearchConstants("issue_id", new ClauseNames("id"), "issue_id");

    private SystemSearchConstants() {
    }

    public static SimpleFieldSearchConstants forIssueKey() {
        return ISSUE_KEY;
    }

    public static SimpleFieldSearchConstants forIssueId() {
        return ISSUE_ID;
    }
}

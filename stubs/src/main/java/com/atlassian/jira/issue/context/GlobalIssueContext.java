// Stand-in for Jira's GlobalIssueContext: the context of every project.
package com.atlassian.jira.issue.context;

public class GlobalIssueContext implements JiraContextNode {

    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }
}

// Stand-in for Jira's IssueLinkType: a kind of link between issues.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();
}

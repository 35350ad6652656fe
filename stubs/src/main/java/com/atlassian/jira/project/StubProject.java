// Stand-in for a Jira project: id, key, name and lead, in memory; every issue type is offered.
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.issuetype.StubIssueType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class StubProject implements Project {
    private final Long id;
    private final String key;
    private final String name;
    private final ApplicationUser lead;

    public StubProject(Long id, String key, String name, ApplicationUser lead) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.lead = lead;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ApplicationUser getProjectLead() {
        return lead;
    }

    public Collection<IssueType> getIssueTypes() {
        // Every issue type is offered here, unlike Jira, where a project offers only the issue
        // types of its issue type scheme.
        return StubIssueType.ALL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && id.equals(((Project) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}

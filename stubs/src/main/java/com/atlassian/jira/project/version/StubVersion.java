// Stand-in for a Jira version: name, project, released flag and the issues fixed in it or affected by it.
package com.atlassian.jira.project.version;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.LinkedHashSet;
import java.util.Set;

public class StubVersion implements Version {
    private final Long id;
    private final String name;
    private final Project project;
    private final boolean released;
    final Set<Issue> fixIssues = new LinkedHashSet<>();
    final Set<Issue> affectsIssues = new LinkedHashSet<>();

    public StubVersion(Long id, String name, Project project, boolean released) {
        this.id = id;
        this.name = name;
        this.project = project;
        this.released = released;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isReleased() {
        return released;
    }

    public Project getProjectObject() {
        return project;
    }
}

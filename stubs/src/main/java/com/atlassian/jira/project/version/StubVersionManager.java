// Stand-in for Jira's versions: versions per project and the issues that carry them, in memory.
package com.atlassian.jira.project.version;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubVersionManager implements VersionManager {
    private final StubProjectManager projectManager;
    private final IssueManager issueManager;
    private final Map<Long, StubVersion> versions = new LinkedHashMap<>();
    private long nextId = 10000;

    public StubVersionManager(ProjectManager projectManager, IssueManager issueManager) {
        this.projectManager = (StubProjectManager) projectManager;
        this.issueManager = issueManager;
    }

    public synchronized StubVersion addVersion(String projectKey, String name, boolean released) {
        Project project = projectManager.getProjectObjByKey(projectKey);
        StubVersion version = new StubVersion(nextId++, name, project, released);
        versions.put(version.getId(), version);
        return version;
    }

    /** Marks the issue as fixed in the version. */
    public synchronized void addFixVersion(String issueKey, Long versionId) {
        versions.get(versionId).fixIssues.add(issueManager.getIssueObject(issueKey));
    }

    /** Marks the issue as affected by the version. */
    public synchronized void addAffectsVersion(String issueKey, Long versionId) {
        versions.get(versionId).affectsIssues.add(issueManager.getIssueObject(issueKey));
    }

    public synchronized Version getVersion(Long id) {
        return id == null ? null : versions.get(id);
    }

    public Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived) {
        // includeArchived is ignored here, and this stub's versions have no archived state, unlike
        // Jira, which leaves archived versions out when the flag is false.
        return byProject(projectId, true);
    }

    public Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived) {
        return byProject(projectId, false);
    }

    private synchronized Collection<Version> byProject(Long projectId, boolean released) {
        Collection<Version> result = new ArrayList<>();
        for (StubVersion v : versions.values()) {
            if (v.getProjectObject() != null && v.getProjectObject().getId().equals(projectId) && v.isReleased() == released) {
                result.add(v);
            }
        }
        return result;
    }

    public synchronized Collection<Issue> getIssuesWithFixVersion(Version version) {
        StubVersion v = versions.get(version.getId());
        return v == null ? new ArrayList<Issue>() : new ArrayList<Issue>(v.fixIssues);
    }

    public synchronized Collection<Issue> getIssuesWithAffectsVersion(Version version) {
        StubVersion v = versions.get(version.getId());
        return v == null ? new ArrayList<Issue>() : new ArrayList<Issue>(v.affectsIssues);
    }
}

// Stand-in for Jira's VersionManager: a project's versions and their issues.
package com.atlassian.jira.project.version;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface VersionManager {
    Version getVersion(Long id);

    Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived);

    Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived);

    Collection<Issue> getIssuesWithFixVersion(Version version);

    Collection<Issue> getIssuesWithAffectsVersion(Version version);
}

// Stand-in for Jira's Version: a project's release version.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

public interface Version {
    Long getId();

    String getName();

    boolean isReleased();

    Project getProjectObject();
}

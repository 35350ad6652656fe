// Stand-in for Jira's ProjectManager: finds projects.
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    List<Project> getProjectObjects();

    Collection<String> getAllProjectKeys(Long projectId);
}

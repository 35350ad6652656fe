// Stand-in for Jira's project store: the host's projects, in memory.
package com.atlassian.jira.project;

import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubProjectManager implements ProjectManager {
    private final UserManager userManager;
    private final Map<Long, StubProject> projects = new LinkedHashMap<>();
    private long nextId = 10000;

    public StubProjectManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public synchronized StubProject addProject(String key, String name, String leadUsername) {
        StubProject project = new StubProject(nextId++, key.toUpperCase(), name,
                leadUsername == null ? null : userManager.getUserByName(leadUsername));
        projects.put(project.getId(), project);
        return project;
    }

    /** Host and tests: deletes a project, as an administrator would in Jira. */
    public synchronized void removeProject(Long id) {
        projects.remove(id);
    }

    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    public synchronized Project getProjectObjByKey(String key) {
        for (StubProject project : projects.values()) {
            if (project.getKey().equalsIgnoreCase(key)) {
                return project;
            }
        }
        return null;
    }

    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<Project>(projects.values());
    }

    public synchronized Collection<String> getAllProjectKeys(Long projectId) {
        // Only the current key is given here, unlike Jira, which also returns the keys a project
        // had before it was renamed.
        Project project = getProjectObj(projectId);
        return project == null ? Collections.<String>emptyList() : Collections.singletonList(project.getKey());
    }
}

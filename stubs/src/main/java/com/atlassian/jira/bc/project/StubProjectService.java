// Stand-in for Jira's ProjectService: the in-memory projects the user has Browse Projects (10) in.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.List;

public class StubProjectService implements ProjectService {
    private static final int BROWSE = 10;

    private final StubProjectManager projectManager;
    private final PermissionManager permissionManager;

    public StubProjectService(ProjectManager projectManager, PermissionManager permissionManager) {
        // Only a StubProjectManager is accepted here, and any other ProjectManager throws
        // ClassCastException, while Jira's ProjectService works with any ProjectManager.
        this.projectManager = (StubProjectManager) projectManager;
        this.permissionManager = permissionManager;
    }

    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        List<Project> result = new ArrayList<>();
        for (Project project : projectManager.getProjectObjects()) {
            if (permissionManager.hasPermission(BROWSE, project, user)) {
                result.add(project);
            }
        }
        return ServiceOutcomeImpl.ok(result);
    }

    public GetProjectResult getProjectById(ApplicationUser user, Long id) {
        return visible(user, projectManager.getProjectObj(id));
    }

    public GetProjectResult getProjectByKey(ApplicationUser user, String key) {
        return visible(user, key == null ? null : projectManager.getProjectObjByKey(key));
    }

    private GetProjectResult visible(ApplicationUser user, Project project) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (project == null || !permissionManager.hasPermission(BROWSE, project, user)) {
            errors.addErrorMessage("No project could be found or you do not have permission to view it.");
            return new GetProjectResult(errors, null);
        }
        return new GetProjectResult(errors, project);
    }
}

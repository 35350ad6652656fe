// Stand-in for Jira's ProjectService: the projects a user may see.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;

public interface ProjectService {
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);

    GetProjectResult getProjectById(ApplicationUser user, Long id);

    GetProjectResult getProjectByKey(ApplicationUser user, String key);

    /** A project (null when not found or not visible) and the errors. */
    class GetProjectResult extends ServiceResultImpl {
        private final Project project;

        public GetProjectResult(ErrorCollection errors, Project project) {
            super(errors);
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }
}

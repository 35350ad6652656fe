// Stand-in for Jira's BrowseContext: what the host hands a project tab panel.
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class StubBrowseContext implements BrowseContext {
    private final Project project;
    private final ApplicationUser user;

    public StubBrowseContext(Project project, ApplicationUser user) {
        this.project = project;
        this.user = user;
    }

    public Project getProject() {
        return project;
    }

    public ApplicationUser getUser() {
        return user;
    }
}

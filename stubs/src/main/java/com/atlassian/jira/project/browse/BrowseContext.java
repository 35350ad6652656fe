// Stand-in for Jira's BrowseContext: the project and user a project page is shown for.
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface BrowseContext {
    Project getProject();

    ApplicationUser getUser();
}

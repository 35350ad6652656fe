/*
 * Registers a folder as a repository through TestJira, then maps it to project TEST with the
 * viewer and the diff view turned on, using the wizard settings REST call as admin, and returns
 * the repository id.
 */
package com.galdatix.jira.git.gitviewer;

import java.io.File;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A repository added through REST, mapped to project TEST with the Git viewer and the diff view on, as an admin sets it up. */
public final class ViewerRepositories {

    private ViewerRepositories() {
    }

    public static int add(String name, File folder) throws Exception {
        // The nanoTime suffix gives each call its own repository name, so one folder name can be
        // added again in the same run.
        int id = TestJira.addRepository(name + "-" + System.nanoTime(), folder);
        long projectId = ((StubProjectManager) TestJira.component(ProjectManager.class)).getProjectObjByKey("TEST").getId();
        Response mapped = TestJira.call("PUT", "/rest/gitplugin/1.0/repository/" + id + "/wizard_settings", "admin", "application/json",
                "{\"projectsIds\":[" + projectId + "],\"gitViewerEnabled\":true,\"sourcesDiffViewEnabled\":true}");
        // Any status other than 200 stops the caller at once, with the response text in the
        // exception.
        if (mapped.status != 200) {
            throw new IllegalStateException(mapped.toString());
        }
        return id;
    }
}

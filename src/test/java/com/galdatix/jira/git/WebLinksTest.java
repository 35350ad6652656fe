/*
 * Sets a repository's changeset and file-added link formats, then checks the two places that fill
 * them with the HEAD commit: the commit-info files REST answer and the project's git page. ${rev}
 * becomes the full hash and ${path} the file's path.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Links from a commit's files to the repository's own web viewer, by its link formats. */
public class WebLinksTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void issueCommitsLinkToTheViewer() throws Exception {
        String name = "links-" + UUID.randomUUID();
        File folder = TestJira.gitRepository("TEST-2 web links");
        int id = TestJira.addRepository(name, folder);
        // One PUT sets the project mapping and both formats, and it repeats the display name along
        // with the id.
        Response updated = TestJira.call("PUT", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"id\":" + id + ",\"displayName\":\"" + name + "\",\"projectMappingIds\":[10000],\"changesetFormat\":\"http://viewer/commit/${rev}\","
                        + "\"fileAddedFormat\":\"http://viewer/file/${rev}/${path}\"}");
        assertEquals(updated.toString(), 200, updated.status);
        String head;
        try (Git git = Git.open(folder)) {
            // name() gives the full hash, which is what the formats' ${rev} must expand to.
            head = git.getRepository().resolve("HEAD").name();
        }
        Response files = TestJira.call("GET", "/rest/gitplugin/1.0/commit-info/files?repoId=" + id + "&revision=" + head
                + "&skip=0&count=10", "developer", null, null);
        assertEquals(files.toString(), 200, files.status);
        // The added file's link must carry the full hash for ${rev} and the file name for ${path}.
        assertTrue(files.body, files.body.contains("http://viewer/file/" + head + "/file0.txt"));
        String project = TestJira.get("/projects/TEST?selectedItem=com.galdatix.jira.git:git-project-view", "developer").body;
        // The project page links the commit through the changeset format.
        assertTrue(project, project.contains("<a href=\"http://viewer/commit/" + head + "\">"));
    }
}

/*
 * Checks the plugin's Git HTTP server by cloning, pushing and fetching info/refs with different
 * credentials. The repository is hosted and mapped to project TEST. url is static and only the
 * first @Before run creates the repository, so all tests in one class load share it. Later @Before
 * runs only renew the licence. Every request goes to the host's port on 127.0.0.1.
 */
package com.galdatix.jira.git.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Clone and push over HTTP through BasicAuthenticationFilter, GitClientValidationFilter, ForwardFilter and JiraGitServlet. */
public class GitServerTest {

    private static String url;

    @Before
    public void hostedRepository() throws Exception {
        TestJira.licensed(true);
        if (url == null) {
            // Stays 0 when no TEST project exists, and that 0 is then sent as the mapping id.
            long testProject = 0;
            for (Project project : TestJira.component(ProjectManager.class).getProjectObjects()) {
                if ("TEST".equals(project.getKey())) {
                    testProject = project.getId();
                }
            }
            String key = "served-" + System.nanoTime();
            Response created = TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                    "{\"hosted\":true,\"repositoryKey\":\"" + key + "\",\"displayName\":\"" + key + "\",\"revisionIndexing\":true,"
                            + "\"createInitialCommit\":true,\"projectMappingIds\":[" + testProject + "]}");
            assertEquals(created.toString(), 200, created.status);
            url = "http://127.0.0.1:" + TestJira.host().port() + "/git/" + key + ".git";
        }
    }

    /**
     * Clones into a fresh temporary folder with JGit basic credentials and closes the Git handle,
     * so callers reopen the folder themselves.
     */
    private static File cloneAs(String user, String password) throws Exception {
        File folder = Files.createTempDirectory("clone").toFile();
        Git.cloneRepository().setURI(url).setDirectory(folder)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password)).call().close();
        return folder;
    }

    @Test
    public void developerClonesAndPushesAndThePushIsIndexed() throws Exception {
        File folder = cloneAs("developer", "developer");
        try (Git git = Git.open(folder)) {
            Files.writeString(new File(folder, "pushed.txt").toPath(), "pushed\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("TEST-2 pushed over http").setAuthor("Developer", "developer@example.com").call();
            // The push needs credentials again, because they are not kept with the clone.
            git.push().setCredentialsProvider(new UsernamePasswordCredentialsProvider("developer", "developer")).call();
        }
        // Polls up to 100 times, 100 ms apart, and returns as soon as TEST-2's commit list shows
        // the pushed message; otherwise the test fails below.
        for (int i = 0; i < 100; i++) {
            Response commits = TestJira.call("GET", "/rest/gitplugin/1.0/issues/TEST-2/commits", "admin", null, null);
            if (commits.body.contains("pushed over http")) {
                return;
            }
            Thread.sleep(100);
        }
        fail("the pushed commit was not indexed");
    }

    @Test
    public void refusedWithoutCredentialsWithAWrongPasswordAndWithoutProjectPermission() throws Exception {
        // The path part of url plus the upload-pack advertisement, e.g.
        // "/git/served-123.git/info/refs?service=git-upload-pack".
        String infoRefs = url.substring(url.indexOf("/git/")) + "/info/refs?service=git-upload-pack";
        Response anonymous = TestJira.call("GET", infoRefs, null, null, null);
        // With no user, the answer is 401 with exactly this body.
        assertEquals(401, anonymous.status);
        assertEquals("User failed to authenticate", anonymous.body);
        try {
            cloneAs("developer", "wrong");
            fail("cloned with a wrong password");
        } catch (TransportException expected) {
            // JGit reports the refused login as a TransportException whose message contains "not
            // authorized".
            assertTrue(expected.getMessage(), expected.getMessage().contains("not authorized"));
        }
        // guest logs in but cannot browse the project the repository is mapped to
        assertEquals(401, TestJira.call("GET", infoRefs, "guest", null, null).status);
        // The developer gets the advertisement, which lists master, the branch of the initial
        // commit.
        assertTrue(TestJira.call("GET", infoRefs, "developer", null, null).body.contains("refs/heads/master"));
        // a repository with a key is served only when it is hosted
        String key = "not-hosted-" + System.nanoTime();
        // The answer to this create call is not checked.
        TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json", "{\"origin\":\""
                + TestJira.gitRepository("TEST-1 elsewhere").getAbsolutePath() + "\",\"repositoryKey\":\"" + key + "\",\"displayName\":\"" + key + "\"}");
        // The refusal comes back in the body as an "ERR Service not enabled" line, which is all
        // that is checked.
        String notServed = TestJira.call("GET", "/git/" + key + ".git/info/refs?service=git-upload-pack", "developer", null, null).body;
        assertTrue(notServed, notServed.contains("ERR Service not enabled"));
    }
}

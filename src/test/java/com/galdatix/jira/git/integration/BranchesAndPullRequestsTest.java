/*
 * Uses the registered repository named hub, whose server copy is a bare repository opened with
 * JGit. The test checks that creating and deleting a branch through the plugin's REST calls as the
 * developer changes the refs on the server, and that a pull request made through REST is listed
 * again. The plugin's branch list is polled until it shows the new branch.
 */
package com.galdatix.jira.git.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A branch and a pull request made from Jira show up on the (stand-in) GitHub server, and the branch is deleted again. */
public class BranchesAndPullRequestsTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void branchAndPullRequestAreMadeOnTheServer() throws Exception {
        int repoId = Vcs.repositoryId(Vcs.github(), "hub");
        String rest = "/rest/gitplugin/1.0/repository/" + repoId;
        try (Git git = Git.open(Vcs.bare("octo", "hub"))) {
            Repository server = git.getRepository();
            Response created = TestJira.call("POST", rest + "/branches?branchName=TEST-2-jira&baseSha=master", "developer", "application/json", "{}");
            assertEquals(created.toString(), 200, created.status);
            // The branch is read straight from the server's refs, not through the plugin.
            assertNotNull(server.exactRef("refs/heads/TEST-2-jira"));

            TestJira.call("POST", rest + "/pullRequest", "developer", "application/json",
                    "{\"baseBranch\":\"master\",\"compareBranch\":\"TEST-2-jira\",\"title\":\"From Jira\"}");
            String listed = TestJira.call("GET", rest + "/pullRequest", "developer", "application/json", null).body;
            // The listing returns the request with its title and both branches in that order.
            assertTrue(listed, listed.contains("\"title\":\"From Jira\",\"baseBranch\":\"master\",\"compareBranch\":\"TEST-2-jira\""));

            String branches = "";
            // Up to 100 tries at 100 ms each, so at most ten seconds of sleep. The first try
            // always sleeps, since branches starts empty.
            for (int i = 0; i < 100 && !branches.contains("\"branch\":\"TEST-2-jira\""); i++) {
                Thread.sleep(100); // the new branch is fetched in the background
                branches = TestJira.call("GET", "/rest/gitplugin/1.0/repository/branches?repoId=" + repoId, "developer", null, null).body;
            }
            assertTrue(branches, branches.contains("\"branch\":\"TEST-2-jira\""));
            assertEquals(200, TestJira.call("DELETE", rest + "/branches?branchName=TEST-2-jira", "developer", "application/json", null).status);
            // Deleting through REST removes the ref from the server itself.
            assertNull(server.exactRef("refs/heads/TEST-2-jira"));
        }
    }
}

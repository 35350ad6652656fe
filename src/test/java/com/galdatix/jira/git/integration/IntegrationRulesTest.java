/*
 * Checks three behaviors of the Git integrations against the VCS server from VcsServer. The GitHub
 * client must collect repositories spread over several pages. A scan with a wrong password must
 * end with HTTP 401 and a fixed message. Pull requests must attach to the issue whose key appears
 * in their title or head branch. The first test runs its own server over a fresh temporary folder,
 * while the others share the server and the GitHub integration that Vcs builds once for the whole
 * run.
 */
package com.galdatix.jira.git.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.api.Git;
import org.github.api.GithubClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;
import vcsstub.VcsServer;

/** What the integrations rest on: paging by the Link header, refusal of wrong credentials, pull requests linked by issue key. */
public class IntegrationRulesTest {

    /**
     * JUnit applies this rule around every test method; its setup and teardown are whatever
     * TestJira.licence returns.
     */
    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void githubClientFollowsLinkHeaderToNextPage() throws Exception {
        File repos = Files.createTempDirectory("vcs-paging").toFile();
        // 101 is one more than a full GitHub page of 100 entries, so a client that read only the
        // first page would report fewer than the 101 asserted below.
        for (int i = 0; i < 101; i++) {
            Git.init().setBare(true).setDirectory(new File(repos, "many/repo" + i + ".git")).call().close();
        }
        Server server = VcsServer.start(0, repos, "git", "git");
        try {
            assertEquals(101, new GithubClient(false, 30, "git", "git", null).getRepositories(server.getURI().toString()).size());
        } finally {
            // Stopped in finally so that a failed assertion does not leave this private server
            // running.
            server.stop();
        }
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        // The whole scan-and-poll sequence runs once per server type, and both types must refuse
        // the same wrong credentials.
        for (String type : new String[] {"GITHUB_SERVER", "GITLAB_SERVER"}) {
            Response scan = TestJira.call("POST", Vcs.TRACKED + "/scan", "admin", "application/json",
                    "{\"origin\":\"" + Vcs.url() + "\",\"type\":\"" + type + "\",\"username\":\"git\",\"password\":\"wrong\",\"pat\":\"wrong\"}");
            // The scan runs in the background, so the POST only returns a task id that must be
            // polled.
            String taskId = new ObjectMapper().readTree(scan.body).get("taskId").getTextValue();
            Response status = null;
            // Polls at most 100 times, 100 ms apart, which is about ten seconds. It stops early on
            // a non-200 answer (the expected refusal) or once the task reports finished, and
            // status keeps the last response either way.
            for (int i = 0; i < 100; i++) {
                status = TestJira.call("GET", Vcs.TRACKED + "/scan/" + taskId, "admin", null, null);
                if (status.status != 200 || new ObjectMapper().readTree(status.body).path("finished").getBooleanValue()) {
                    break;
                }
                Thread.sleep(100);
            }
            // The type and the full response go into the failure message, so a failure shows which
            // server type answered what.
            assertEquals(type + " " + status, 401, status.status);
            assertTrue(status.body, status.body.contains("\"title\":\"The user name or password is wrong.\""));
        }
    }

    @Test
    public void pullRequestIsLinkedByIssueKeyInTitleOrBranch() throws Exception {
        // Vcs.github builds the shared integration: "Work on TEST-2" on branch TEST-2-work, "Small
        // fix" on TEST-1-fix, and "Cleanup" on cleanup.
        Vcs.github();
        String test1 = TestJira.call("GET", "/rest/gitplugin/1.0/issuegitdetails/issue/TEST-1/pullRequest", "admin", null, null).body;
        String test2 = TestJira.call("GET", "/rest/gitplugin/1.0/issuegitdetails/issue/TEST-2/pullRequest", "admin", null, null).body;
        // "Small fix" has no key in its title, so it can reach TEST-1 only through its branch
        // TEST-1-fix. "Work on TEST-2" is found through its title.
        assertTrue(test1, test1.contains("\"title\":\"Small fix\""));
        assertTrue(test2, test2.contains("\"title\":\"Work on TEST-2\""));
        // The Cleanup pull request has a key in neither its title nor its branch, so it must
        // appear under neither issue.
        assertFalse(test1 + test2, (test1 + test2).contains("Cleanup"));
    }
}

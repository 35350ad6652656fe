/*
 * Runs full synchronizations through Jira's REST API against the VCS server that Vcs manages. The
 * first test uses the shared GitHub integration and adds a second repository to it later. The
 * second test creates GitLab and Azure DevOps (TFS_SERVER) integrations of its own. Each test
 * makes bare repositories, adds or reindexes an integration, confirms the expected repositories
 * are listed with Vcs.repositoryId, and then reads commits or pull requests through the issue
 * endpoints.
 */
package com.galdatix.jira.git.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;

/** GitHub, GitLab and Azure DevOps accounts kept in sync against the stand-in server, pull requests indexed. */
public class IntegrationTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void githubRepositoriesCommitsAndPullRequestsAreIndexed() throws Exception {
        int id = Vcs.github();
        // Throws when hub is not listed, so a missing repository fails here with the full listing
        // in the message, not later in a commit check.
        Vcs.repositoryId(id, "hub");
        // This repository is created after the integration exists, so only the reindex below can
        // pick it up.
        Vcs.bareRepository("octo", "later", "TEST-2 later commit");
        TestJira.reindex(id);
        // After the reindex, "later" must be listed next to "hub".
        Vcs.repositoryId(id, "later");
        String pullRequests = TestJira.call("GET", "/rest/gitplugin/1.0/issuegitdetails/issue/TEST-2/pullRequest", "admin", null, null).body;
        assertTrue(pullRequests, pullRequests.contains("\"title\":\"Work on TEST-2\""));
        String commits = TestJira.call("GET", "/rest/gitplugin/1.0/issues/TEST-1/commits", "admin", null, null).body;
        assertTrue(commits, commits.contains("\"message\":\"TEST-1 hub commit\""));
        commits = TestJira.call("GET", "/rest/gitplugin/1.0/issues/TEST-2/commits", "admin", null, null).body;
        assertTrue(commits, commits.contains("\"message\":\"TEST-2 later commit\""));
    }

    @Test
    public void gitlabAndAzureRepositoriesAreCloned() throws Exception {
        Vcs.bareRepository("lab", "labrepo", "TEST-1 lab commit");
        Vcs.bareRepository("coll", "azrepo", "TEST-1 azure commit");
        // GitLab gets only a token ("pat"), while Azure DevOps below gets a username and password;
        // both point at the same server URL.
        int lab = Vcs.addIntegration("{\"origin\":\"" + Vcs.url() + "\",\"type\":\"GITLAB_SERVER\",\"pat\":\"git\"}");
        Vcs.repositoryId(lab, "labrepo");
        Vcs.repositoryId(Vcs.addIntegration("{\"origin\":\"" + Vcs.url() + "\",\"type\":\"TFS_SERVER\",\"username\":\"git\",\"password\":\"git\"}"), "azrepo");
        String commits = TestJira.call("GET", "/rest/gitplugin/1.0/issues/TEST-1/commits", "admin", null, null).body;
        assertTrue(commits, commits.contains("\"message\":\"TEST-1 lab commit\"") && commits.contains("\"message\":\"TEST-1 azure commit\""));
        // still synchronized after the update that mapped it: a new repository comes, a removed one goes
        Vcs.bareRepository("lab", "labnew", "TEST-3 lab commit");
        // Deleting the bare folder takes labrepo off the server's listing, so the reindex must
        // drop it, just as it must add labnew.
        FileUtils.deleteDirectory(Vcs.bare("lab", "labrepo"));
        TestJira.reindex(lab);
        Vcs.repositoryId(lab, "labnew");
        // The quotes make only the exact name "labrepo" count, not a longer name that merely
        // starts with it.
        assertFalse(Vcs.repositories(lab).toString(), Vcs.repositories(lab).toString().contains("\"labrepo\""));
    }
}

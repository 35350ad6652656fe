/*
 * Shared helper for the integration tests. It lazily starts one VCS server over a temporary folder
 * of bare repositories, calls that server over HTTP as git/git, and creates integrations in Jira
 * over REST, polling until they are synchronized. Every method goes through url() first, so server
 * and repos are always set before any path under repos is built. The static state lasts for the
 * whole JVM, so the GitHub integration and every repository made here are shared by all test
 * classes that use this helper.
 */
package com.galdatix.jira.git.integration;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.api.Git;

import jirahost.TestJira;
import jirahost.TestJira.Response;
import vcsstub.VcsServer;

/** The stand-in GitHub/GitLab/Azure DevOps server for the integration tests, and integrations added through REST. */
final class Vcs {

    /**
     * Base path of the tracked-folder REST resource, used for scans, for adding integrations and
     * for their data and repositories.
     */
    static final String TRACKED = "/rest/gitplugin/1.0/trackedfolders";
    /**
     * Set once by url() and never stopped here, so it serves every test in the run.
     */
    private static Server server;
    private static File repos;
    /**
     * Id of the shared GitHub integration; 0 means it has not been created yet.
     */
    private static int github;

    private Vcs() {
    }

    /**
     * synchronized so that two callers cannot both see a null server and start two of them.
     */
    static synchronized String url() throws Exception {
        if (server == null) {
            repos = Files.createTempDirectory("vcs-repos").toFile();
            server = VcsServer.start(0, repos, "git", "git");
        }
        // Drops a single trailing slash, so callers can append paths that begin with "/" without
        // doubling it.
        return server.getURI().toString().replaceFirst("/$", "");
    }

    /** A bare repository owner/name.git on the server, a copy of a new repository with these commit messages. */
    static File bareRepository(String owner, String name, String... messages) throws Exception {
        // Called only for its side effect of setting repos and starting the server.
        url();
        File bare = new File(repos, owner + "/" + name + ".git");
        Git.cloneRepository().setBare(true).setURI(TestJira.gitRepository(messages).toURI().toString()).setDirectory(bare).call().close();
        return bare;
    }

    /** The bare repository owner/name.git on the server. */
    static File bare(String owner, String name) throws Exception {
        // Only builds the path; the folder need not exist.
        url();
        return new File(repos, owner + "/" + name + ".git");
    }

    /** A call to the server as its account git/git. */
    static String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod(method);
        // Basic authentication: the UTF-8 bytes of "git:git", Base64-encoded.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("git:git".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            // setDoOutput must be set before getOutputStream so the request can carry a body.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For statuses of 400 and above getInputStream throws, so the error stream is read
        // instead. The body comes back either way, but the status is not returned.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Adds an integration through REST as admin and waits until its first synchronization is done; its id. */
    static int addIntegrationUnmapped(String request) throws Exception {
        Response added = TestJira.call("POST", TRACKED, "admin", "application/json", request);
        if (added.status != 200) {
            throw new IllegalStateException(added.toString());
        }
        int id = new ObjectMapper().readTree(added.body).get("trackedFolderId").getIntValue();
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds. lastIndexed is an
        // empty text until the first synchronization has finished.
        for (int i = 0; i < 300; i++) {
            JsonNode data = new ObjectMapper().readTree(TestJira.call("GET", TRACKED + "/data?trackedFolderId=" + id, "admin", null, null).body);
            if (!data.path("lastIndexed").getTextValue().isEmpty()) {
                return id;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("integration " + id + " was not synchronized");
    }

    /**
     * One GitHub integration for the tests (added once), mapped to project TEST: repository octo/hub with a
     * commit for TEST-1 and pull requests with an issue key in the title, in the branch only, and in neither.
     */
    static synchronized int github() throws Exception {
        // Only the first call builds the repository, branches and pull requests; later calls
        // return the stored id. synchronized keeps two callers from building them twice.
        if (github == 0) {
            File bare = bareRepository("octo", "hub", "TEST-1 hub commit");
            String sha;
            try (Git git = Git.open(bare)) {
                // All three branches below start at this master commit, so each pull request's
                // head has no commits beyond its base.
                sha = git.getRepository().resolve("master").name();
            }
            for (String branch : new String[] {"TEST-2-work", "TEST-1-fix", "cleanup"}) {
                // The branches are created through the server's GitHub-style refs API, not written
                // into the bare folder.
                call("POST", "/api/v3/repos/octo/hub/git/refs", "{\"ref\":\"refs/heads/" + branch + "\",\"sha\":\"" + sha + "\"}");
            }
            call("POST", "/api/v3/repos/octo/hub/pulls", "{\"title\":\"Work on TEST-2\",\"head\":\"TEST-2-work\",\"base\":\"master\"}");
            call("POST", "/api/v3/repos/octo/hub/pulls", "{\"title\":\"Small fix\",\"head\":\"TEST-1-fix\",\"base\":\"master\"}");
            call("POST", "/api/v3/repos/octo/hub/pulls", "{\"title\":\"Cleanup\",\"head\":\"cleanup\",\"base\":\"master\"}");
            // Added only after all three pull requests exist, so its first synchronization already
            // sees them.
            github = addIntegration("{\"origin\":\"" + url() + "\",\"type\":\"GITHUB_SERVER\",\"username\":\"git\",\"password\":\"git\"}");
        }
        return github;
    }

    /** Adds an integration through REST as admin, maps it to project TEST and waits until it is synchronized; its id. */
    static int addIntegration(String request) throws Exception {
        int id = addIntegrationUnmapped(request);
        // Mapped only after addIntegrationUnmapped has returned, that is, after the first
        // synchronization is done.
        Response mapped = TestJira.call("PUT", "/rest/gitplugin/1.0/repository", "admin", "application/json", "{\"id\":" + id + ",\"projectMappingIds\":[10000]}");
        if (mapped.status != 200) {
            throw new IllegalStateException(mapped.toString());
        }
        return id;
    }

    /** The id of the integration's repository of this name. */
    static int repositoryId(int integrationId, String name) throws Exception {
        // Looks only at the up to 100 repositories that repositories() fetches and compares
        // displayName exactly.
        for (JsonNode repo : repositories(integrationId)) {
            if (repo.get("displayName").getTextValue().equals(name)) {
                return repo.get("id").getIntValue();
            }
        }
        // The message lists the repositories actually present, fetched again.
        throw new IllegalStateException("no repository " + name + " in " + repositories(integrationId));
    }

    /** The integration's repositories (REST /trackedfolders/repos). */
    static JsonNode repositories(int integrationId) throws Exception {
        // limit=100 caps the page. Returns the "repositories" array node, or null when the body
        // lacks that field.
        return new ObjectMapper().readTree(TestJira.call("GET", TRACKED + "/repos?id=" + integrationId + "&limit=100", "admin", null, null).body).get("repositories");
    }
}

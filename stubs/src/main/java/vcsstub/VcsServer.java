// Stand-in for the GitHub, GitLab and Azure DevOps servers: the REST endpoints the add-on's clients call, over bare repositories in a folder.
package vcsstub;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP server on the loopback address for the three hosting services the add-on integrates with.
 * Repositories are the bare Git repositories {@code <vcs.repos>/<owner>/<name>.git}; an owner is a
 * GitHub user or organisation, a GitLab namespace and an Azure DevOps project collection. Clones are
 * served by JGit under {@code /git/<owner>/<name>.git}. Pull (merge) requests live in memory; branches
 * are refs of the bare repositories.
 * <p>
 * Endpoints: GitHub {@code /api/v3/user/repos}, {@code /api/v3/repos/{o}/{n}/git/refs} (POST),
 * {@code /api/v3/repos/{o}/{n}/git/refs/heads/{b}} (DELETE), {@code /api/v3/repos/{o}/{n}/pulls} (GET,
 * POST); GitLab {@code /oauth/token} (POST), {@code /api/v4/user}, {@code /api/v4/projects},
 * {@code /api/v4/projects/{id}/repository/branches[/{b}]} (POST, DELETE),
 * {@code /api/v4/projects/{id}/merge_requests} (GET, POST); Azure DevOps
 * {@code /_apis/projectcollections}, {@code /{c}/_apis/git/repositories},
 * {@code /{c}/_apis/git/repositories/{id}/refs} (POST), {@code /{c}/_apis/git/repositories/{id}/pullRequests}
 * (GET, POST).
 * <p>
 * Credentials: one account, system properties {@code vcs.user} and {@code vcs.password}. GitHub and
 * Azure DevOps take HTTP Basic (Azure DevOps, as for a personal access token, with any user name);
 * GitLab takes the password as a personal access token in {@code PRIVATE-TOKEN}, or a bearer token
 * from the OAuth password grant at {@code /oauth/token}.
 */
public class VcsServer extends HttpServlet {

    private static final String SUCCEEDED = "succeeded";

    private final File reposDir;
    private final String user;
    private final String password;
    /** Numeric ids (GitHub, GitLab) of "owner/name", handed out in the order repositories are first seen. */
    private final Map<String, Integer> ids = new LinkedHashMap<>();
    private final Map<String, List<Pull>> pulls = new HashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private int lastPullId;

    public VcsServer(File reposDir, String user, String password) {
        this.reposDir = reposDir;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        final int port = Integer.getInteger("vcs.port", 8990);
        final File repos = new File(System.getProperty("vcs.repos", "target/vcs-repos"));
        final Server server = start(port, repos, System.getProperty("vcs.user", "git"), System.getProperty("vcs.password", "git"));
        System.out.println("VCS stand-in server on " + server.getURI() + " serving " + repos.getAbsolutePath());
        server.join();
    }

    /** Starts the server on the loopback address (port 0: any free port). */
    public static Server start(int port, File reposDir, String user, String password) throws Exception {
        reposDir.mkdirs();
        final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServletContextHandler context = new ServletContextHandler();
        final ServletHolder git = new ServletHolder(new GitServlet());
        git.setInitParameter("base-path", reposDir.getAbsolutePath());
        git.setInitParameter("export-all", "true");
        context.addServlet(git, "/git/*");
        context.addServlet(new ServletHolder(new VcsServer(reposDir, user, password)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final List<String> p = segments(req.getRequestURI());
        final String m = req.getMethod();
        if (p.size() == 2 && p.get(0).equals("oauth") && p.get(1).equals("token") && m.equals("POST")) {
            gitlabToken(req, resp);
        } else if (p.size() >= 2 && p.get(0).equals("api") && p.get(1).equals("v3")) {
            if (!authorized(req, false)) {
                json(resp, 401, new JSONObject().put("message", "Bad credentials"));
            } else {
                github(req, resp, m, p.subList(2, p.size()));
            }
        } else if (p.size() >= 2 && p.get(0).equals("api") && p.get(1).equals("v4")) {
            if (!authorized(req, false)) {
                json(resp, 401, new JSONObject().put("message", "401 Unauthorized"));
            } else {
                gitlab(req, resp, m, p.subList(2, p.size()));
            }
        } else if (p.size() >= 2 && (p.get(0).equals("_apis") || p.get(1).equals("_apis"))) {
            if (!authorized(req, true)) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"vcs\"");
                json(resp, 401, new JSONObject().put("message", "TF400813: The user is not authorized to access this resource."));
            } else {
                azure(req, resp, m, p);
            }
        } else {
            notFound(resp);
        }
    }

    // ---------------------------------------------------------------- GitHub

    private void github(HttpServletRequest req, HttpServletResponse resp, String m, List<String> p) throws IOException {
        final String base = base(req);
        // Every repository in the folder is listed, and query parameters such as affiliation, type
        // or visibility are ignored, unlike GitHub, which applies them.
        if (m.equals("GET") && p.equals(Arrays.asList("user", "repos"))) {
            final JSONArray repos = new JSONArray();
            for (Repo r : repos()) {
                repos.put(githubRepo(base, r));
            }
            githubPage(req, resp, repos);
            return;
        }
        final Repo r = p.size() >= 4 && p.get(0).equals("repos") ? repo(p.get(1), p.get(2)) : null;
        if (r == null) {
            notFound(resp);
            return;
        }
        final List<String> rest = p.subList(3, p.size());
        if (m.equals("POST") && rest.equals(Arrays.asList("git", "refs"))) {
            final JSONObject body = body(req);
            final String ref = body.optString("ref");
            final ObjectId sha = objectId(body.optString("sha"));
            if (!ref.startsWith(Constants.R_REFS) || sha == null) {
                json(resp, 422, new JSONObject().put("message", "Reference update failed"));
                return;
            }
            final String status = updateRef(r, ref, ObjectId.zeroId(), sha);
            if (!status.equals(SUCCEEDED)) {
                json(resp, 422, new JSONObject().put("message", status.equals("staleOldObjectId") ? "Reference already exists" : "Object does not exist"));
                return;
            }
            final String apiUrl = base + "/api/v3/repos/" + r.key() + "/git/" + ref;
            json(resp, 201, new JSONObject().put("ref", ref).put("url", apiUrl)
                    .put("object", new JSONObject().put("type", "commit").put("sha", sha.name())));
        } else if (m.equals("DELETE") && rest.size() > 3 && rest.subList(0, 3).equals(Arrays.asList("git", "refs", "heads"))) {
            final String ref = Constants.R_HEADS + String.join("/", rest.subList(3, rest.size()));
            if (refId(r, ref) == null || !updateRef(r, ref, null, ObjectId.zeroId()).equals(SUCCEEDED)) {
                json(resp, 422, new JSONObject().put("message", "Reference does not exist"));
                return;
            }
            resp.setStatus(204);
        } else if (rest.equals(Collections.singletonList("pulls")) && m.equals("GET")) {
            final List<Pull> list = pulls(r);
            list.sort((a, b) -> b.updated.compareTo(a.updated));
            final JSONArray array = new JSONArray();
            for (Pull pull : list) {
                array.put(githubPull(base, r, pull));
            }
            githubPage(req, resp, array);
        } else if (rest.equals(Collections.singletonList("pulls")) && m.equals("POST")) {
            final JSONObject body = body(req);
            final String head = body.optString("head");
            final String baseBranch = body.optString("base");
            final String title = body.optString("title", null);
            if (title == null || refId(r, Constants.R_HEADS + head) == null || refId(r, Constants.R_HEADS + baseBranch) == null) {
                json(resp, 422, new JSONObject().put("message", "Validation Failed")
                        .put("errors", new JSONArray().put(new JSONObject().put("resource", "PullRequest").put("code", "invalid"))));
                return;
            }
            final Pull pull = addPull(r, title, body.optString("body", null), head, baseBranch);
            json(resp, 201, githubPull(base, r, pull));
        } else {
            notFound(resp);
        }
    }

    private JSONObject githubRepo(String base, Repo r) throws IOException {
        return new JSONObject().put("id", id(r)).put("name", r.name).put("full_name", r.key())
                .put("owner", new JSONObject().put("login", r.owner))
                .put("url", base + "/api/v3/repos/" + r.key()).put("html_url", base + "/" + r.key())
                .put("clone_url", cloneUrl(base, r)).put("ssh_url", sshUrl(base, r))
                .put("default_branch", defaultBranch(r)).put("description", JSONObject.NULL);
    }

    private JSONObject githubPull(String base, Repo r, Pull pull) throws IOException {
        // Every pull request is reported open and never merged, since this server has no way to
        // close or merge one, unlike GitHub.
        return new JSONObject().put("id", pull.id).put("number", pull.number).put("state", "open")
                .put("title", pull.title).put("body", pull.body == null ? JSONObject.NULL : pull.body)
                .put("created_at", pull.created.toString()).put("updated_at", pull.updated.toString())
                .put("merged_at", JSONObject.NULL)
                .put("url", base + "/api/v3/repos/" + r.key() + "/pulls/" + pull.number)
                .put("html_url", base + "/" + r.key() + "/pull/" + pull.number)
                .put("head", new JSONObject().put("ref", pull.source).put("sha", sha(refId(r, Constants.R_HEADS + pull.source))))
                .put("base", new JSONObject().put("ref", pull.target).put("sha", sha(refId(r, Constants.R_HEADS + pull.target))));
    }

    /** One page (page, per_page) of the array, with a Link header to the next page. */
    private static void githubPage(HttpServletRequest req, HttpServletResponse resp, JSONArray all) throws IOException {
        // No upper limit is put on per_page here, unlike GitHub, which serves at most 100 items a
        // page.
        final int perPage = intParam(req, "per_page", 30);
        final int page = Math.max(1, intParam(req, "page", 1));
        final JSONArray answer = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.length(), page * perPage); i++) {
            answer.put(all.get(i));
        }
        if (page * perPage < all.length()) {
            final String query = req.getQueryString() == null ? "" : req.getQueryString().replaceAll("(^|&)page=[^&]*", "");
            final String next = req.getRequestURL() + "?" + (query.isEmpty() ? "" : query.replaceFirst("^&", "") + "&") + "page=" + (page + 1);
            // Only the next link is sent, while GitHub's Link header also names the first, prev
            // and last pages where they apply.
            resp.setHeader("Link", "<" + next + ">; rel=\"next\"");
        }
        json(resp, 200, answer);
    }

    // ---------------------------------------------------------------- GitLab

    private void gitlabToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"password".equals(req.getParameter("grant_type")) || !user.equals(req.getParameter("username"))
                || !password.equals(req.getParameter("password"))) {
            json(resp, 400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The provided authorization grant is invalid, expired, revoked, does not match the redirection URI used in the authorization request, or was issued to another client."));
            return;
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.add(token);
        // The token stays valid for the server's whole life, although the answer names expires_in
        // 7200, while a GitLab token lapses after that time.
        json(resp, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", 7200).put("created_at", Instant.now().getEpochSecond()));
    }

    private void gitlab(HttpServletRequest req, HttpServletResponse resp, String m, List<String> p) throws IOException {
        final String base = base(req);
        if (m.equals("GET") && p.equals(Collections.singletonList("user"))) {
            // The user is always id 1 with the configured name, whatever credentials were sent,
            // while GitLab answers with the account that the token belongs to.
            json(resp, 200, new JSONObject().put("id", 1).put("username", user).put("name", user).put("state", "active"));
            return;
        }
        // Every repository is listed and filters such as membership or search are ignored, unlike
        // GitLab, which applies them.
        if (m.equals("GET") && p.equals(Collections.singletonList("projects"))) {
            final JSONArray projects = new JSONArray();
            for (Repo r : repos()) {
                projects.put(gitlabProject(base, r));
            }
            gitlabPage(req, resp, projects);
            return;
        }
        final Repo r = p.size() >= 3 && p.get(0).equals("projects") ? gitlabRepo(p.get(1)) : null;
        if (r == null) {
            json(resp, 404, new JSONObject().put("message", "404 Project Not Found"));
            return;
        }
        final List<String> rest = p.subList(2, p.size());
        if (m.equals("POST") && rest.equals(Arrays.asList("repository", "branches"))) {
            final String branch = req.getParameter("branch");
            final ObjectId id = req.getParameter("ref") == null ? null : resolve(r, req.getParameter("ref"));
            if (branch == null || id == null) {
                json(resp, 400, new JSONObject().put("message", "Invalid reference name: " + req.getParameter("ref")));
                return;
            }
            final String status = updateRef(r, Constants.R_HEADS + branch, ObjectId.zeroId(), id);
            if (!status.equals(SUCCEEDED)) {
                json(resp, 400, new JSONObject().put("message", status.equals("staleOldObjectId") ? "Branch already exists" : "Branch name is invalid"));
                return;
            }
            json(resp, 201, new JSONObject().put("name", branch).put("commit", new JSONObject().put("id", id.name()))
                    .put("merged", false).put("protected", false).put("default", false)
                    .put("web_url", base + "/" + r.key() + "/-/tree/" + branch));
        } else if (m.equals("DELETE") && rest.size() > 2 && rest.subList(0, 2).equals(Arrays.asList("repository", "branches"))) {
            final String ref = Constants.R_HEADS + String.join("/", rest.subList(2, rest.size()));
            if (refId(r, ref) == null) {
                json(resp, 404, new JSONObject().put("message", "404 Branch Not Found"));
            } else if (!updateRef(r, ref, null, ObjectId.zeroId()).equals(SUCCEEDED)) {
                json(resp, 400, new JSONObject().put("message", "Branch cannot be deleted"));
            } else {
                resp.setStatus(204);
            }
        } else if (m.equals("GET") && rest.equals(Collections.singletonList("merge_requests"))) {
            Instant after = null;
            if (req.getParameter("updated_after") != null) {
                try {
                    after = Instant.parse(req.getParameter("updated_after"));
                } catch (DateTimeParseException e) {
                    json(resp, 400, new JSONObject().put("error", "updated_after is invalid"));
                    return;
                }
            }
            final List<Pull> list = pulls(r);
            list.sort((a, b) -> b.created.compareTo(a.created));
            final JSONArray array = new JSONArray();
            for (Pull pull : list) {
                if (after == null || pull.updated.isAfter(after)) {
                    array.put(gitlabMergeRequest(base, r, pull));
                }
            }
            gitlabPage(req, resp, array);
        } else if (m.equals("POST") && rest.equals(Collections.singletonList("merge_requests"))) {
            final String source = req.getParameter("source_branch");
            final String target = req.getParameter("target_branch");
            final String title = req.getParameter("title");
            if (source == null || target == null || title == null) {
                json(resp, 400, new JSONObject().put("error", "source_branch, target_branch, title are missing"));
                return;
            }
            if (refId(r, Constants.R_HEADS + source) == null || refId(r, Constants.R_HEADS + target) == null) {
                json(resp, 400, new JSONObject().put("message", new JSONArray().put("Source branch or target branch does not exist")));
                return;
            }
            json(resp, 201, gitlabMergeRequest(base, r, addPull(r, title, req.getParameter("description"), source, target)));
        } else {
            notFound(resp);
        }
    }

    /** A project by numeric id or by its path "owner/name". */
    private Repo gitlabRepo(String idOrPath) throws IOException {
        for (Repo r : repos()) {
            if (idOrPath.equals(String.valueOf(id(r))) || idOrPath.equals(r.key())) {
                return r;
            }
        }
        return null;
    }

    private JSONObject gitlabProject(String base, Repo r) throws IOException {
        return new JSONObject().put("id", id(r)).put("name", r.name).put("path", r.name)
                .put("path_with_namespace", r.key()).put("description", JSONObject.NULL)
                .put("default_branch", defaultBranch(r))
                .put("namespace", new JSONObject().put("name", r.owner).put("path", r.owner).put("full_path", r.owner))
                .put("ssh_url_to_repo", sshUrl(base, r)).put("http_url_to_repo", cloneUrl(base, r))
                .put("web_url", base + "/" + r.key()).put("merge_requests_enabled", true);
    }

    private JSONObject gitlabMergeRequest(String base, Repo r, Pull pull) throws IOException {
        // The state is always opened, because merge requests here are never closed or merged,
        // while GitLab also reports closed and merged ones.
        return new JSONObject().put("id", pull.id).put("iid", pull.number).put("project_id", id(r))
                .put("title", pull.title).put("description", pull.body == null ? JSONObject.NULL : pull.body)
                .put("state", "opened").put("source_branch", pull.source).put("target_branch", pull.target)
                .put("created_at", pull.created.toString()).put("updated_at", pull.updated.toString())
                .put("web_url", base + "/" + r.key() + "/-/merge_requests/" + pull.number);
    }

    /** One page (page, per_page) of the array, with X-Next-Page naming the next one (empty on the last). */
    private static void gitlabPage(HttpServletRequest req, HttpServletResponse resp, JSONArray all) throws IOException {
        final int perPage = Math.min(100, intParam(req, "per_page", 20));
        final int page = Math.max(1, intParam(req, "page", 1));
        final JSONArray answer = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.length(), page * perPage); i++) {
            answer.put(all.get(i));
        }
        resp.setHeader("X-Page", String.valueOf(page));
        resp.setHeader("X-Per-Page", String.valueOf(perPage));
        resp.setHeader("X-Next-Page", page * perPage < all.length() ? String.valueOf(page + 1) : "");
        json(resp, 200, answer);
    }

    // ---------------------------------------------------------------- Azure DevOps

    private void azure(HttpServletRequest req, HttpServletResponse resp, String m, List<String> p) throws IOException {
        final String base = base(req);
        if (m.equals("GET") && p.equals(Arrays.asList("_apis", "projectcollections"))) {
            final JSONArray collections = new JSONArray();
            for (String owner : owners()) {
                final String id = uuid("collection:" + owner);
                collections.put(new JSONObject().put("id", id).put("name", owner).put("url", base + "/_apis/projectCollections/" + id));
            }
            json(resp, 200, new JSONObject().put("count", collections.length()).put("value", collections));
            return;
        }
        final String collection = p.get(0);
        final List<String> rest = p.subList(1, p.size());
        if (rest.size() < 3 || !rest.subList(0, 3).equals(Arrays.asList("_apis", "git", "repositories")) || !owners().contains(collection)) {
            notFound(resp);
            return;
        }
        if (m.equals("GET") && rest.size() == 3) {
            final JSONArray repos = new JSONArray();
            for (Repo r : repos()) {
                if (r.owner.equals(collection)) {
                    repos.put(azureRepo(base, r));
                }
            }
            json(resp, 200, new JSONObject().put("count", repos.length()).put("value", repos));
            return;
        }
        Repo r = null;
        for (Repo each : repos()) {
            if (each.owner.equals(collection) && rest.size() == 5 && (rest.get(3).equals(uuid(each.key())) || rest.get(3).equals(each.name))) {
                r = each;
            }
        }
        if (r == null) {
            json(resp, 404, new JSONObject().put("message", "TF401019: The Git repository with name or identifier " + (rest.size() > 3 ? rest.get(3) : "") + " does not exist."));
            return;
        }
        final String what = rest.get(4);
        if (m.equals("POST") && what.equals("refs")) {
            final JSONArray updates = new JSONArray(text(req));
            final JSONArray results = new JSONArray();
            for (int i = 0; i < updates.length(); i++) {
                final JSONObject u = updates.getJSONObject(i);
                final ObjectId oldId = objectId(u.optString("oldObjectId"));
                final ObjectId newId = objectId(u.optString("newObjectId"));
                final String status = oldId == null || newId == null ? "rejectedMissingObject"
                        : updateRef(r, u.optString("name"), oldId, newId);
                results.put(new JSONObject().put("name", u.optString("name")).put("oldObjectId", u.optString("oldObjectId"))
                        .put("newObjectId", u.optString("newObjectId")).put("success", status.equals(SUCCEEDED))
                        .put("updateStatus", status).put("repositoryId", uuid(r.key())));
            }
            json(resp, 200, new JSONObject().put("count", results.length()).put("value", results));
        } else if (m.equals("GET") && what.equals("pullRequests")) {
            // Search criteria such as searchCriteria.status or the source and target ref names are
            // ignored, so every pull request of the repository is listed, unlike Azure DevOps,
            // which filters by them.
            final List<Pull> list = pulls(r);
            list.sort((a, b) -> b.created.compareTo(a.created));
            final int skip = Math.max(0, intParam(req, "$skip", 0));
            final int top = Math.max(0, intParam(req, "$top", 101));
            final JSONArray array = new JSONArray();
            for (int i = skip; i < Math.min(list.size(), skip + top); i++) {
                array.put(azurePull(base, r, list.get(i)));
            }
            json(resp, 200, new JSONObject().put("count", array.length()).put("value", array));
        } else if (m.equals("POST") && what.equals("pullRequests")) {
            final JSONObject body = body(req);
            final String source = body.optString("sourceRefName");
            final String target = body.optString("targetRefName");
            if (refId(r, source) == null || refId(r, target) == null) {
                json(resp, 400, new JSONObject().put("message", "TF401398: The pull request cannot be activated because the source and/or the target branch no longer exists."));
                return;
            }
            final Pull pull = addPull(r, body.optString("title", null), body.optString("description", null),
                    source.substring(Constants.R_HEADS.length()), target.substring(Constants.R_HEADS.length()));
            json(resp, 201, azurePull(base, r, pull));
        } else {
            notFound(resp);
        }
    }

    private JSONObject azureRepo(String base, Repo r) throws IOException {
        final String id = uuid(r.key());
        return new JSONObject().put("id", id).put("name", r.name)
                .put("url", base + "/" + r.owner + "/_apis/git/repositories/" + id)
                .put("project", new JSONObject().put("id", uuid("project:" + r.owner)).put("name", r.owner))
                .put("defaultBranch", Constants.R_HEADS + defaultBranch(r)).put("remoteUrl", cloneUrl(base, r));
    }

    private JSONObject azurePull(String base, Repo r, Pull pull) throws IOException {
        // The status is always active, while Azure DevOps also reports completed and abandoned
        // pull requests.
        return new JSONObject().put("pullRequestId", pull.id).put("status", "active").put("title", pull.title)
                .put("description", pull.body == null ? JSONObject.NULL : pull.body)
                .put("sourceRefName", Constants.R_HEADS + pull.source).put("targetRefName", Constants.R_HEADS + pull.target)
                .put("creationDate", pull.created.toString())
                .put("repository", new JSONObject().put("id", uuid(r.key())).put("name", r.name)
                        .put("url", base + "/" + r.owner + "/_apis/git/repositories/" + uuid(r.key())))
                .put("url", base + "/" + r.owner + "/_apis/git/repositories/" + uuid(r.key()) + "/pullRequests/" + pull.id);
    }

    // ---------------------------------------------------------------- repositories and pull requests

    /** A bare repository {@code <owner>/<name>.git} of the folder. */
    private static final class Repo {
        final String owner;
        final String name;
        final File dir;

        Repo(String owner, String name, File dir) {
            this.owner = owner;
            this.name = name;
            this.dir = dir;
        }

        String key() {
            return owner + "/" + name;
        }
    }

    /** A pull (merge) request, kept in memory. */
    private static final class Pull {
        final int id;
        final int number;
        final String title;
        final String body;
        final String source;
        final String target;
        final Instant created;
        final Instant updated;

        Pull(int id, int number, String title, String body, String source, String target) {
            this.id = id;
            this.number = number;
            this.title = title;
            this.body = body;
            this.source = source;
            this.target = target;
            this.created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            // A pull request is never edited here, so updated always equals created, unlike the
            // real services, which move it on each change; updated_after thus compares against the
            // creation second.
            this.updated = created;
        }
    }

    private List<String> owners() {
        final List<String> owners = new ArrayList<>();
        final File[] dirs = reposDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                owners.add(dir.getName());
            }
        }
        Collections.sort(owners);
        return owners;
    }

    private List<Repo> repos() {
        final List<Repo> repos = new ArrayList<>();
        for (String owner : owners()) {
            final File[] dirs = new File(reposDir, owner).listFiles(f -> f.isDirectory() && f.getName().endsWith(".git"));
            if (dirs == null) {
                continue;
            }
            Arrays.sort(dirs);
            for (File dir : dirs) {
                repos.add(new Repo(owner, dir.getName().substring(0, dir.getName().length() - 4), dir));
            }
        }
        return repos;
    }

    private Repo repo(String owner, String name) {
        for (Repo r : repos()) {
            if (r.owner.equals(owner) && r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    private synchronized int id(Repo r) {
        Integer id = ids.get(r.key());
        if (id == null) {
            id = ids.size() + 1;
            ids.put(r.key(), id);
        }
        return id;
    }

    private synchronized List<Pull> pulls(Repo r) {
        return new ArrayList<>(pulls.getOrDefault(r.key(), Collections.emptyList()));
    }

    private synchronized Pull addPull(Repo r, String title, String body, String source, String target) {
        final List<Pull> list = pulls.computeIfAbsent(r.key(), k -> new ArrayList<>());
        final Pull pull = new Pull(++lastPullId, list.size() + 1, title, body, source, target);
        list.add(pull);
        return pull;
    }

    private static Repository open(Repo r) throws IOException {
        return new FileRepositoryBuilder().setGitDir(r.dir).setMustExist(true).build();
    }

    private static String defaultBranch(Repo r) throws IOException {
        try (Repository repo = open(r)) {
            final String head = repo.getFullBranch();
            return head != null && head.startsWith(Constants.R_HEADS) ? head.substring(Constants.R_HEADS.length()) : head;
        }
    }

    private static ObjectId refId(Repo r, String ref) throws IOException {
        try (Repository repo = open(r)) {
            final Ref found = repo.exactRef(ref);
            return found == null ? null : found.getObjectId();
        }
    }

    private static ObjectId resolve(Repo r, String revision) throws IOException {
        try (Repository repo = open(r)) {
            return repo.resolve(revision);
        }
    }

    /**
     * Sets (or with a zero new id deletes) a ref, if it is at expectedOld (zero: must not exist; null:
     * any). Answers an Azure DevOps update status: succeeded, staleOldObjectId, rejectedMissingObject,
     * invalidRefName or failed.
     */
    private static synchronized String updateRef(Repo r, String ref, ObjectId expectedOld, ObjectId newId) throws IOException {
        if (!Repository.isValidRefName(ref)) {
            return "invalidRefName";
        }
        try (Repository repo = open(r); RevWalk walk = new RevWalk(repo)) {
            final RefUpdate update = repo.updateRef(ref);
            if (expectedOld != null) {
                if (!ObjectId.zeroId().equals(expectedOld) && repo.exactRef(ref) == null) {
                    return "staleOldObjectId";
                }
                update.setExpectedOldObjectId(expectedOld);
            }
            update.setForceUpdate(true);
            final RefUpdate.Result result;
            if (ObjectId.zeroId().equals(newId)) {
                result = update.delete();
            } else {
                try {
                    walk.parseCommit(newId);
                } catch (MissingObjectException | IncorrectObjectTypeException e) {
                    return "rejectedMissingObject";
                }
                update.setNewObjectId(newId);
                result = update.update();
            }
            switch (result) {
                case NEW:
                case FORCED:
                case FAST_FORWARD:
                case NO_CHANGE:
                    return SUCCEEDED;
                case LOCK_FAILURE:
                    return "staleOldObjectId";
                default:
                    return "failed";
            }
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    /**
     * Basic (user name and password; with anyUser, any user name and the password, as for a personal
     * access token), PRIVATE-TOKEN (the password), or a bearer token issued by /oauth/token.
     */
    private boolean authorized(HttpServletRequest req, boolean anyUser) {
        final String privateToken = req.getHeader("PRIVATE-TOKEN");
        // A PRIVATE-TOKEN header is honoured on every path, including the GitHub and Azure DevOps
        // ones, which know no such header.
        if (privateToken != null) {
            return password.equals(privateToken);
        }
        final String auth = req.getHeader("Authorization");
        if (auth == null) {
            return false;
        }
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return accessTokens.contains(auth.substring(7).trim());
        }
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            final String pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            final int colon = pair.indexOf(':');
            return colon >= 0 && password.equals(pair.substring(colon + 1)) && (anyUser || user.equals(pair.substring(0, colon)));
        }
        return false;
    }

    /** The path's segments, each percent-decoded on its own (so an encoded slash stays inside its segment). */
    private static List<String> segments(String rawPath) throws UnsupportedEncodingException {
        final List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
        }
        return segments;
    }

    /** The server's address as the client named it, e.g. http://127.0.0.1:8990. */
    private static String base(HttpServletRequest req) {
        final String url = req.getRequestURL().toString();
        return url.substring(0, url.length() - req.getRequestURI().length());
    }

    private static String cloneUrl(String base, Repo r) {
        return base + "/git/" + r.key() + ".git";
    }

    /** Shown as the repository's SSH address; this server has no SSH. */
    private static String sshUrl(String base, Repo r) {
        final String host = base.replaceFirst("^[a-z]+://", "").replaceFirst(":\\d+$", "");
        return "ssh://git@" + host + "/" + r.key() + ".git";
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Object sha(ObjectId id) {
        return id == null ? JSONObject.NULL : id.name();
    }

    private static ObjectId objectId(String hex) {
        return hex != null && ObjectId.isId(hex) ? ObjectId.fromString(hex) : null;
    }

    private static int intParam(HttpServletRequest req, String name, int dflt) {
        try {
            return req.getParameter(name) == null ? dflt : Integer.parseInt(req.getParameter(name));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String text(HttpServletRequest req) throws IOException {
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }
        final StringBuilder sb = new StringBuilder();
        final char[] buf = new char[4096];
        int n;
        while ((n = req.getReader().read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    private static JSONObject body(HttpServletRequest req) throws IOException {
        final String text = text(req).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void notFound(HttpServletResponse resp) throws IOException {
        json(resp, 404, new JSONObject().put("message", "Not Found"));
    }

    private static void json(HttpServletResponse resp, int status, Object json) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(json.toString());
    }
}

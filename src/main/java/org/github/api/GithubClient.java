/*
 * Talks to the GitHub REST API, on api.github.com or an enterprise server, through Apache
 * HttpClient to list repositories and pull requests, create and delete branches, and open pull
 * requests. Each public method appends a fixed suffix to a repository or server URL and passes the
 * request to callSingleApi or callListApi. Both open a fresh client from createHttpClient and go
 * through runRequest, which adds the shared Basic auth header, checks for one expected status and
 * hands the response to a handler. callListApi follows "next" Link headers page by page until none
 * is left or a stop predicate fires. The nested types turn JSON objects into plain values, and
 * GithubPullRequest parses its date with one static formatter shared by every instance.
 */
package org.github.api;

import com.alnodex.common.util.SslFixer;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.internal.GitHubException;
import com.galdatix.jira.git.utils.ProxyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SimpleTimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.LinkHeaderFieldParser;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GithubClient {

    /**
     * per_page=100 asks for the largest pages, so fewer round trips are needed. callListApi still
     * follows the Link header for any remaining pages.
     */
    private static final String GITHUB_REPOS_API_URL_SUFFIX = "user/repos?per_page=100";
    /**
     * Sorting by update time, newest first, is what lets getPullRequests stop at the first pull
     * request older than its cut-off date.
     */
    private static final String PULLREQUEST_API_URL_SUFFIX = "pulls?per_page=100&state=all&sort=updated&direction=desc";
    private static final String CREATE_BRANCH_API_URL_SUFFIX = "git/refs";
    private static final String DELETE_BRANCH_API_URL_SUFFIX = "git/refs/heads/";
    private static final String ENTERPRIZE_URL_PART = "api/v3/";
    private static final String API_GITHUB_COM = "api.github.com";

    @Nonnull
    private static final DateFormat GITHUB_ISOLIKE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * When true, every client built by createHttpClient gets the verifier and context from
     * SslFixer.
     */
    private final boolean disableSslVerification;
    /**
     * Used, after conversion to milliseconds, for the socket, connect and pool-lease timeouts
     * alike.
     */
    private final int timeoutSeconds;
    @Nullable
    private final Logger log;
    @Nullable
    private final Header authHeader;

    public GithubClient(boolean disableSslVerification, int timeoutSeconds, @Nullable String username, @Nullable String password,
                        @Nullable Logger log) {

        // Every constructor call sets UTC on the static formatter, so instances share it, and the
        // timestamps in the JSON's "Z" form are read as UTC.
        GITHUB_ISOLIKE.setTimeZone(new SimpleTimeZone(0, "Z"));

        this.disableSslVerification = disableSslVerification;
        this.timeoutSeconds = timeoutSeconds;
        this.log = log;

        this.authHeader = calculateAuthHeader(username, password);
    }

    public void deleteBranch(@Nonnull String repoUrl, @Nonnull String branchName) throws IOException, GitPluginException {
        // The branch name is URL-encoded because it becomes a path segment: a "/" in "feature/x"
        // becomes "%2F", so the name stays one segment instead of adding a level.
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + DELETE_BRANCH_API_URL_SUFFIX + URLEncoder.encode(branchName, "UTF-8");

        final HttpDelete request = new HttpDelete(apiUrl);

        // GitHub answers a successful ref deletion with 204 and no body, so no handler is passed
        // and the result is null.
        callSingleApi(request, HttpStatus.SC_NO_CONTENT, null);

    }

    public void createBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String baseSha) throws IOException, GitPluginException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + CREATE_BRANCH_API_URL_SUFFIX;

        final HttpPost request = new HttpPost(apiUrl);
        final JSONObject entityJson = new JSONObject();
        // The ref must be the full ref name. The branch name goes into JSON here, so it is not
        // URL-encoded, unlike in deleteBranch.
        entityJson.put("ref", "refs/heads/" + branchName);
        entityJson.put("sha", baseSha);
        final ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        // Only the 201 status is checked. The created ref in the body is never read.
        callSingleApi(request, HttpStatus.SC_CREATED, null);
    }

    public GithubPullRequest createPullRequest(@Nonnull String repoUrl, @Nonnull final String sourceBranch,
                                               @Nonnull final String targetBranch, @Nullable final String title) throws IOException, GitPluginException {

        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + PULLREQUEST_API_URL_SUFFIX;
        final HttpPost request = new HttpPost(apiUrl);
        final JSONObject entityJson = new JSONObject();
        // With org.json, putting a null value removes the key, so a null title is simply left out
        // of the request body.
        entityJson.put("title", title);
        entityJson.put("base", targetBranch);
        entityJson.put("head", sourceBranch);

        final ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);

        final JSONObject newPullRequest = callSingleApi(request, HttpStatus.SC_CREATED, new ResponseHandler<JSONObject>() {
            @Override
            public JSONObject handle(HttpResponse response) throws IOException {
                // The body must be read inside the handler, since runRequest closes the response
                // once the handler returns.
                return new JSONObject(EntityUtils.toString(response.getEntity()));
            }
        });
        return new GithubPullRequest(newPullRequest);
    }

    public List<GithubPullRequest> getPullRequests(@Nonnull String repoUrl, @Nullable final Date since) throws IOException, GitPluginException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + PULLREQUEST_API_URL_SUFFIX;

        // With no cut-off date there is no predicate, so every page is fetched. Otherwise the list
        // stops at the first pull request updated before "since". For example, with since at
        // 10:00, a pull request updated at 09:59 ends the walk and is itself not added.
        return callListApi(apiUrl, since == null ? null : new Action<GithubPullRequest, Boolean>() {
            public Boolean perform(GithubPullRequest githubPullRequest) {
                return since.after(githubPullRequest.updatedAt);
            }
        }, new Action<JSONObject, GithubPullRequest>() {
            @Override
            public GithubPullRequest perform(JSONObject jsonObject) {
                return new GithubPullRequest(jsonObject);
            }
        });
    }

    public List<GithubRepository> getRepositories(String url) throws IOException, GitPluginException {
        // getApiUrl adds "api/v3/" for enterprise hosts, so the same suffix works for both kinds
        // of server.
        final String apiUrl = getApiUrl(url) + GITHUB_REPOS_API_URL_SUFFIX;

        return callListApi(apiUrl, null, new Action<JSONObject, GithubRepository>() {
            @Override
            public GithubRepository perform(JSONObject jsonObject) {
                // The fields are passed as raw opt() values, and the constructor turns each one
                // into a String.
                return new GithubRepository(jsonObject.opt("id"), jsonObject.opt("name"),
                        jsonObject.opt("url"),
                        jsonObject.opt("html_url"), jsonObject.opt("clone_url"), jsonObject.opt("default_branch"),
                        jsonObject.opt("ssh_url"), jsonObject.opt("description"));
            }
        });
    }

    private <T> T callSingleApi(@Nonnull HttpRequestBase request, int successStatus, ResponseHandler<T> responseHandler) throws IOException, GitPluginException {
        // A new client is made for every call and closed when the call ends, so no connections are
        // kept between public method calls.
        try (final CloseableHttpClient httpClient = createHttpClient()) {
            return runRequest(httpClient, request, successStatus, responseHandler);
        }
    }

    /**
     * Pages are fetched in turn on one client, and items from all pages are added to one list in
     * response order. The handler returns the next page URL, which drives the loop.
     */
    private <T> List<T> callListApi(String url, @Nullable final Action<T, Boolean> shouldStopPred, @Nonnull final Action<JSONObject, T> itemBuilder) throws IOException, GitPluginException {
        try (final CloseableHttpClient httpClient = createHttpClient()) {

            final List<T> list = new LinkedList<T>();

            do {
                // A new request per page is needed, because runRequest adds the auth header to the
                // request it is given.
                final HttpGet httpget = new HttpGet(url);

                url = runRequest(httpClient, httpget, HttpStatus.SC_OK, new ResponseHandler<String>() {
                    @Override
                    public String handle(HttpResponse response) throws IOException {
                        final String body = EntityUtils.toString(response.getEntity());

                        final JSONArray json = new JSONArray(body);

                        for (int i = 0; i < json.length(); i++) {
                            final T item = itemBuilder.perform(json.getJSONObject(i));
                            if (shouldStopPred != null && shouldStopPred.perform(item)) {
                                // Returning null ends the outer loop at once: the rest of this
                                // page and all later pages are skipped, and the item that
                                // triggered the stop is not added.
                                return null;
                            }
                            list.add(item);
                        }

                        final LinkHeaderFieldParser linkParser = new LinkHeaderFieldParser(response.getHeaders("Link"));
                        // Null when the Link header has no "next" relation, which is the normal
                        // end of the walk on the last page.
                        return linkParser.getFirstTargetForRelation("next");
                    }
                });
            } while (url != null);

            return list;
        }
    }

    private <T> T runRequest(@Nonnull CloseableHttpClient httpClient, @Nonnull HttpRequestBase request, int successStatus, @Nullable ResponseHandler<T> responseHandler) throws IOException, GitPluginException {

        if (authHeader != null) {
            // addHeader appends the header rather than replacing it, which is why every caller
            // passes a request that is never reused.
            request.addHeader(authHeader);
        }

        if (log != null) {
            log.info("Execute GitHub API call: {}", request.getURI());
        }

        // Try-with-resources closes the response on every path, including the thrown errors below.
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            if (log != null) {
                log.info(buildLogText(response));
            }

            // Only the exact expected code counts as success. A 200 where 201 or 204 is expected
            // is still treated as an error.
            if (response.getStatusLine().getStatusCode() != successStatus) {
                try {
                    final String body = EntityUtils.toString(response.getEntity());
                    final JSONObject jsonObject = new JSONObject(body);
                    // The error text is GitHub's "message" field plus the "errors" value, if
                    // present, in its JSON text form.
                    String message = jsonObject.optString("message", "");
                    final Object errors = jsonObject.opt("errors");

                    if (errors != null) {
                        message += " " + errors.toString();
                    }

                    // A 422 status is reported as FileNotFoundException instead of
                    // GitHubException, and the next catch passes it on unchanged.
                    if (HttpStatus.SC_UNPROCESSABLE_ENTITY == response.getStatusLine().getStatusCode())
                        throw new FileNotFoundException();

                    throw new GitHubException(message, response.getStatusLine().getStatusCode());
                } catch (FileNotFoundException | GitHubException exception) {
                    throw exception;
                } catch (Throwable ignore) {
                    throw new GitHubException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
                }
            }

            if (responseHandler != null) {
                return responseHandler.handle(response);
            } else {
                return null;
            }
        }
    }

    private String buildLogText(@Nonnull HttpResponse response) {
        final StringBuilder sb = new StringBuilder("Response:\n");
        // Writes a status line in the form "<protocol> <code> <reason>", then one "Name: value"
        // line per response header.
        sb.append(response.getStatusLine().getProtocolVersion()).append(' ').append(response.getStatusLine().getStatusCode())
                .append(' ').append(response.getStatusLine().getReasonPhrase()).append('\n');
        for (Header header : response.getAllHeaders()) {
            sb.append(header.getName()).append(": ").append(header.getValue()).append('\n');
        }
        return sb.toString();
    }

    private CloseableHttpClient createHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(timeoutSeconds * 1000)
                        .setConnectTimeout(timeoutSeconds * 1000)
                        .setConnectionRequestTimeout(timeoutSeconds * 1000)
                        .build());

        if (disableSslVerification) {
            httpClientBuilder.setSSLHostnameVerifier(SslFixer.getNullVerifier());
            httpClientBuilder.setSSLContext(SslFixer.getInsecureSslContext());
        }

        // Applied to every client, so proxy settings are picked up again each time a client is
        // built.
        ProxyManager.setProxyIfNeeded(httpClientBuilder);

        return httpClientBuilder.build();
    }

    @Nullable
    private static Header calculateAuthHeader(String username, String password) {
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            // The value is "Basic " followed by the Base64 of "username:password" in UTF-8, as
            // HTTP Basic authentication requires.
            return new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + toBase64(username + ':' + password));
        }

        return null;
    }

    /**
     * The host decides the API root: for host api.github.com the URL itself, with a slash added,
     * is the API root. Any other host gets "api/v3/" after the slash. Throws MalformedURLException
     * if the URL cannot be parsed.
     */
    private static String getApiUrl(String url) throws MalformedURLException {
        final URL u = new URL(url);
        final String part = API_GITHUB_COM.equals(u.getHost()) ? "" : ENTERPRIZE_URL_PART;

        return StringUtils.appendIfMissing(url, "/") + part;
    }

    private static String toBase64(String content) {
        return Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    private static String objToString(@Nullable Object obj) {
        // JSON null arrives as JSONObject.NULL, not Java null, so it is mapped to null here and
        // not to a text value.
        return JSONObject.NULL.equals(obj) ? null : obj.toString();
    }

    @Nullable
    private static String jsonFieldToString(@Nonnull JSONObject jsonObject, @Nonnull String fieldName) {
        return objToString(jsonObject.opt(fieldName));
    }

    /**
     * Lets each call choose what to pull from the response while it is still open. runRequest
     * skips it, and returns null, when none is given.
     */
    private interface ResponseHandler<T> {
        T handle(HttpResponse response) throws IOException;
    }

    /**
     * A one-argument function. callListApi uses it both to build items from JSON and, with a
     * Boolean result, as a stop predicate.
     */
    public interface Action<T, P> {
        P perform(T element);
    }

    public static class GithubRepository {
        @Nullable
        private final String id;
        @Nullable
        private final String name;
        @Nullable
        private final String apiUrl;
        @Nullable
        private final String htmlUrl;
        @Nullable
        private final String cloneUrl;
        @Nullable
        private final String sshUrl;
        @Nullable
        private final String defaultBranch;
        @Nullable
        private final String description;

        GithubRepository(Object id, Object name, Object apiUrl, Object htmlUrl, Object cloneUrl,
                         Object defaultBranch, Object sshUrl, Object description) {
            // Unlike the other fields, id is converted with toString directly and not through
            // objToString, since the JSON id is numeric.
            this.id = id == null ? null : id.toString();
            this.name = objToString(name);
            this.apiUrl = objToString(apiUrl);
            this.htmlUrl = objToString(htmlUrl);
            this.cloneUrl = objToString(cloneUrl);
            this.sshUrl = objToString(sshUrl);
            this.defaultBranch = objToString(defaultBranch);
            this.description = objToString(description);
        }

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getHtmlUrl() {
            return htmlUrl;
        }

        @Nullable
        public String getCloneUrl() {
            return cloneUrl;
        }

        @Nullable
        public String getApiUrl() {
            return apiUrl;
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getSshUrl() {
            return sshUrl;
        }

        @Nullable
        public String getDefaultBranch() {
            return defaultBranch;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }

    public static class GithubPullRequest {
        @Nullable
        public final String id;
        @Nullable
        public final String number;
        @Nullable
        public final String state;
        @Nullable
        public final String title;
        @Nullable
        public final String body;
        @Nullable
        public final Date updatedAt;
        @Nullable
        public final String mergedAt;
        @Nullable
        public final JSONObject base;
        @Nullable
        public final JSONObject head;
        @Nullable
        public final String url;

        public GithubPullRequest(@Nonnull JSONObject jsonObject) {
            this.id = jsonFieldToString(jsonObject, "id");
            this.number = jsonFieldToString(jsonObject, "number");
            this.state = jsonFieldToString(jsonObject, "state");
            this.title = jsonFieldToString(jsonObject, "title");
            this.body = jsonFieldToString(jsonObject, "body");
            // Kept as the raw timestamp string. Only updatedAt is parsed into a Date.
            this.mergedAt = jsonFieldToString(jsonObject, "merged_at");

            // updatedAt ends up null both when the field is absent or JSON null and when its text
            // does not match the formatter's pattern.
            final String updatedAtStr = jsonFieldToString(jsonObject, "updated_at");
            Date date;
            // SimpleDateFormat is not thread-safe, and pull requests of several repositories are read at once
            try {
                synchronized (GITHUB_ISOLIKE) {
                    date = updatedAtStr == null ? null : GITHUB_ISOLIKE.parse(updatedAtStr);
                }
            } catch (ParseException e) {
                date = null;
            }

            this.updatedAt = date;
            // optJSONObject gives null when "base" or "head" is missing or is not an object. The
            // nested JSON is kept whole.
            this.base = jsonObject.optJSONObject("base");
            this.head = jsonObject.optJSONObject("head");

            // url holds the web page link ("html_url"), not the API URL.
            this.url = jsonFieldToString(jsonObject, "html_url");
        }
    }
}

// Stand-in for the GitLab client library's GitlabAPI: a client of a GitLab server's REST API v4 (/api/v4) over HTTP.
package org.gitlab.api;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.gitlab.api.http.GitlabHTTPRequestor;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabUser;

public class GitlabAPI {

    public static final String API_NAMESPACE = "/api/v4";
    private static final String OAUTH_TOKEN_URL = "/oauth/token";
    private static final String PER_PAGE = "per_page=100";

    private final String hostUrl;
    private final String token;
    private final TokenType tokenType;
    private boolean ignoreCertificateErrors;
    private int connectionTimeout;
    private int requestTimeout;
    private int responseReadTimeout;

    private GitlabAPI(String hostUrl, String token, TokenType tokenType) {
        this.hostUrl = hostUrl.endsWith("/") ? hostUrl.substring(0, hostUrl.length() - 1) : hostUrl;
        this.token = token;
        this.tokenType = tokenType;
    }

    public static GitlabAPI connect(String hostUrl, String token) {
        return new GitlabAPI(hostUrl, token, TokenType.PRIVATE_TOKEN);
    }

    public static GitlabAPI connect(String hostUrl, String token, TokenType tokenType) {
        return new GitlabAPI(hostUrl, token, tokenType);
    }

    /**
     * Logs in with user name and password (OAuth password grant at the server's /oauth/token), then
     * checks the access token by reading the user. Refused credentials throw
     * GitlabWrongCredentialsException.
     */
    public static GitlabAPI create(String hostUrl, String username, String password, int timeoutMillis,
                                   boolean disableSslVerification) throws IOException {
        final GitlabAPI login = connect(hostUrl, null).ignoreCertificateErrors(disableSslVerification)
                .setConnectionTimeout(timeoutMillis).setResponseReadTimeout(timeoutMillis);
        final Map<?, ?> answer;
        try {
            answer = login.dispatch().with("grant_type", "password").with("username", username).with("password", password)
                    .to(new URL(login.hostUrl + OAUTH_TOKEN_URL), Map.class);
        } catch (GitlabAPIException e) {
            if (e.getResponseCode() == 400 || e.getResponseCode() == 401) {
                throw new GitlabWrongCredentialsException(e.getMessage());
            }
            throw e;
        }
        final Object accessToken = answer == null ? null : answer.get("access_token");
        if (accessToken == null) {
            throw new GitlabWrongCredentialsException("No access token in the answer of " + login.hostUrl + OAUTH_TOKEN_URL);
        }
        final GitlabAPI api = connect(hostUrl, accessToken.toString(), TokenType.ACCESS_TOKEN)
                .ignoreCertificateErrors(disableSslVerification).setConnectionTimeout(timeoutMillis)
                .setRequestTimeout(timeoutMillis).setResponseReadTimeout(timeoutMillis);
        api.getUser();
        return api;
    }

    public GitlabAPI ignoreCertificateErrors(boolean ignoreCertificateErrors) {
        this.ignoreCertificateErrors = ignoreCertificateErrors;
        return this;
    }

    public GitlabAPI setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public GitlabAPI setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    public GitlabAPI setResponseReadTimeout(int responseReadTimeout) {
        this.responseReadTimeout = responseReadTimeout;
        return this;
    }

    /** A GET request. */
    public GitlabHTTPRequestor retrieve() {
        return new GitlabHTTPRequestor(this);
    }

    /** A POST request. */
    public GitlabHTTPRequestor dispatch() {
        return new GitlabHTTPRequestor(this).method("POST");
    }

    public GitlabUser getUser() throws IOException {
        return retrieve().to(GitlabUser.USER_URL, GitlabUser.class);
    }

    public List<GitlabProject> getProjects() throws IOException {
        return getProjects(null, Integer.MAX_VALUE);
    }

    public List<GitlabProject> getProjects(int max) throws IOException {
        return getProjects(null, max);
    }

    /** Projects that the query string selects (the /projects filters, e.g. "membership=true"), at most max. */
    public List<GitlabProject> getProjects(String queryParams, int max) throws IOException {
        final StringBuilder tailUrl = new StringBuilder(GitlabProject.URL).append('?');
        if (queryParams != null && !queryParams.trim().isEmpty()) {
            tailUrl.append(queryParams.trim().replaceFirst("^[?&]+", "")).append('&');
        }
        tailUrl.append(PER_PAGE);
        final List<GitlabProject> projects = all(tailUrl.toString(), GitlabProject[].class);
        return projects.size() > max ? projects.subList(0, max) : projects;
    }

    public void createBranch(Serializable projectId, String branchName, String ref) throws IOException {
        dispatch().with("branch", branchName).with("ref", ref).to(projectUrl(projectId) + "/repository/branches", null);
    }

    public void deleteBranch(Serializable projectId, String branchName) throws IOException {
        retrieve().method("DELETE").to(projectUrl(projectId) + "/repository/branches/" + encode(branchName), null);
    }

    public GitlabMergeRequest createMergeRequest(Serializable projectId, String sourceBranch, String targetBranch,
                                                 Integer assigneeId, String title) throws IOException {
        return dispatch().with("source_branch", sourceBranch).with("target_branch", targetBranch)
                .with("assignee_id", assigneeId).with("title", title)
                .to(projectUrl(projectId) + GitlabMergeRequest.URL, GitlabMergeRequest.class);
    }

    public List<GitlabMergeRequest> getMergeRequests(Serializable projectId) throws IOException {
        return all(projectUrl(projectId) + GitlabMergeRequest.URL + "?" + PER_PAGE, GitlabMergeRequest[].class);
    }

    /** Merge requests of the project updated after the given time. */
    public List<GitlabMergeRequest> getMergeRequestsUpdatedSince(Serializable projectId, Date since) throws IOException {
        final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        return all(projectUrl(projectId) + GitlabMergeRequest.URL + "?updated_after=" + encode(iso8601.format(since))
                + "&" + PER_PAGE, GitlabMergeRequest[].class);
    }

    /** The address of an API path on this server. */
    public URL getAPIUrl(String tailUrl) throws IOException {
        return new URL(hostUrl + API_NAMESPACE + (tailUrl.startsWith("/") ? "" : "/") + tailUrl);
    }

    /** A connection with this client's timeouts, certificate setting and token. */
    public HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(responseReadTimeout > 0 ? responseReadTimeout : requestTimeout);
        if (ignoreCertificateErrors && connection instanceof HttpsURLConnection) {
            final HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(trustAll().getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        if (token != null) {
            connection.setRequestProperty(tokenType.getTokenHeaderName(), String.format(tokenType.getTokenHeaderFormat(), token));
        }
        return connection;
    }

    private <T> List<T> all(String tailUrl, Class<T[]> type) throws IOException {
        try {
            return retrieve().getAll(tailUrl, type);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    private static String projectUrl(Serializable projectId) throws IOException {
        return GitlabProject.URL + "/" + encode(String.valueOf(projectId));
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static SSLContext trustAll() throws IOException {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}

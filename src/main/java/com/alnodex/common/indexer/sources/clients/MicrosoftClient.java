/*
 * Calls the Microsoft REST endpoints named in its URLs over Apache HttpClient to create and delete
 * branches, list and open pull requests, and list collections, repositories, the current user's id
 * and that user's accounts. Every public call builds a request and goes through callSingleApi or
 * callListApi, which build a fresh client with createClient and pass each request to runRequest.
 * runRequest lets the optional requestModifier alter the request, rejects any status but the
 * expected one with a RequestException, and hands the still-open response to a handler that parses
 * the JSON body. No state is kept between calls besides the constructor settings.
 */
package com.alnodex.common.indexer.sources.clients;

import com.alnodex.common.util.SslFixer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrosoftClient {
    private static final String GET_USER_ID = "https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=1.0";
    private static final String GET_ACCOUNTS_URL =
            "https://app.vssps.visualstudio.com/_apis/Accounts?memberId={0}&api-version=2.0";

    private static final String NOREF = "0000000000000000000000000000000000000000";
    /**
     * Page size sent as $top; a page whose count is below it ends paging in callListApi.
     */
    private static final int LIST_API_PAGE_SIZE = 100;
    /**
     * Optional hook applied to every HttpClientBuilder before it is built, ahead of the SSL
     * settings below.
     */
    @Nullable
    private final HttpClientBuilderModifier builderModifier;
    /**
     * Optional hook run on every request just before it is executed, including each page of a list
     * call.
     */
    @Nullable
    private final HttpRequestModifier requestModifier;
    private final boolean disableSslVerification;
    private final int timeoutSeconds;

    public MicrosoftClient(@Nullable HttpClientBuilderModifier builderModifier,
                        @Nullable HttpRequestModifier requestModifier, boolean disableSslVerification, int timeoutSeconds) {
        this.builderModifier = builderModifier;
        this.requestModifier = requestModifier;
        this.disableSslVerification = disableSslVerification;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Sends NOREF as the old object id and baseCommitId as the new one in the ref update.
     */
    public void createBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String baseCommitId) throws IOException, RequestException {

        modifyBranch(repoUrl, branchName, NOREF, baseCommitId);
    }

    /**
     * Sends the branch's current commitId as the old object id and NOREF as the new one.
     */
    public void deleteBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String commitId) throws IOException, RequestException {


        modifyBranch(repoUrl, branchName, commitId, NOREF);
    }

    /**
     * Posts a one-element JSON array of ref updates to the repo's refs endpoint; the branch name
     * is prefixed with refs/heads/.
     */
    private void modifyBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String oldCommitId,
                              @Nonnull String newCommitId) throws IOException, RequestException {

        String apiUrl = urlConcat(repoUrl, "/refs?api-version=1.0");
        HttpPost request = new HttpPost(apiUrl);
        request.addHeader(new BasicHeader("Content-Type", "application/json"));
        JSONArray entityJson = new JSONArray();
        JSONObject branchJson = new JSONObject();
        branchJson.put("name", "refs/heads/" + branchName);
        branchJson.put("oldObjectId", oldCommitId);
        branchJson.put("newObjectId", newCommitId);
        entityJson.put(branchJson);

        ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        // A 200 status is not enough: every entry in the response's value array must report
        // success "true" and updateStatus "succeeded", compared case-insensitively, otherwise the
        // entry's JSON is thrown as a RequestException with status 0.
        callSingleApi(request, 200, response -> {
            final JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            final JSONArray values = responseJson.getJSONArray("value");
            final int len = values.length();
            for (int i = 0; i < len; i++) {
                final JSONObject statusJson = values.getJSONObject(i);
                final String success = objToString(statusJson.opt("success"));
                final String status = objToString(statusJson.opt("updateStatus"));
                if (!"true".equalsIgnoreCase(success) || !"succeeded".equalsIgnoreCase(status)) {
                    throw new RequestException(statusJson.toString(), 0);
                }
            }
            return null;
        });
    }

    @Nonnull
    public List<MicrosoftPullRequest> getRepoPullRequests(@Nonnull String repoUrl) throws IOException,
            RequestException, URISyntaxException {
        // status=All asks for pull requests in every state; paging parameters are appended by
        // callListApi.
        String apiUrl = urlConcat(urlEncodeIfNecessary(repoUrl), "/pullRequests?api-version=1.0&status=All");
        return callListApi(apiUrl, MicrosoftPullRequest::new);
    }

    /**
     * Expects status 201; a null title is dropped from the body, since org.json's put with a null
     * value removes the key.
     */
    public MicrosoftPullRequest createPullRequest(@Nonnull String repoUrl, @Nonnull String sourceBranch,
                                               @Nonnull String targetBranch, @Nullable String title) throws IOException,
            URISyntaxException, RequestException {
        String apiUrl = urlConcat(urlEncodeIfNecessary(repoUrl), "/pullRequests?api-version=1.0");

        HttpPost request = new HttpPost(apiUrl);
        request.addHeader(new BasicHeader("Content-Type", "application/json"));

        JSONObject entityJson = new JSONObject();
        entityJson.put("title", title);
        entityJson.put("targetRefName", "refs/heads/" + targetBranch);
        entityJson.put("sourceRefName", "refs/heads/" + sourceBranch);

        ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);

        return callSingleApi(request, 201, response -> {
            return new MicrosoftPullRequest(new JSONObject(EntityUtils.toString(response.getEntity())));
        });
    }

    /**
     * Lists collection names under the source URL; an entry that fails to read is logged and
     * skipped, so the list may be shorter than the response's value array.
     */
    @Nonnull
    public List<String> getCollections(@Nonnull String source, @Nonnull Logger log) throws IOException, RequestException {

        String collectionsUrl = urlConcat(source,  "/_apis/projectcollections?api-version=1.0");
        HttpGet get = new HttpGet(collectionsUrl);
        // The handler always returns a list, possibly empty, so the null check below is only a
        // guard.
        List<String> result = callSingleApi(get, 200, response -> {
            final JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            final JSONArray values = jsonResponse.getJSONArray("value");
            final List<String> collections = new ArrayList<>();
            final int len = values.length();
            for (int i = 0; i < len; i++) {
                try {
                    final JSONObject collectionJson = values.getJSONObject(i);
                    collections.add(collectionJson.getString("name"));
                } catch (Throwable e) {
                    log.error("Can not track collection", e);
                }
            }
            return collections;
        });
        if (result == null) throw new RequestException("result cannot be null here, but it was", 0);
        return result;
    }

    /**
     * Joins the collection path onto the source URL, encodes the result if it is not a valid URI,
     * then appends the repositories endpoint and returns each entry of value as a raw JSON object.
     */
    public List<JSONObject> getCollectionRepositories(@Nonnull String source, @Nonnull String collectionPath,
                                                      @Nonnull Logger log)
            throws IOException, RequestException, URISyntaxException {
        String urlPrefix  = urlConcat(source, collectionPath);
        String repositoriesUrl = urlConcat(urlEncodeIfNecessary(urlPrefix), "/_apis/git/repositories?api-version=1.0");
        HttpGet get = new HttpGet(repositoriesUrl);

        return callSingleApi(get, 200, response -> {
            final JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            final JSONArray values = jsonResponse.getJSONArray("value");
            final List<JSONObject> repositories = new ArrayList<>();
            final int len = values.length();
            for (int i = 0; i < len; i++) {
                    final JSONObject repo = values.getJSONObject(i);
                    repositories.add(repo);
            }
            return repositories;
        });
    }

    /**
     * Reads the id field of the profile of whoever the request authenticates as; what identity
     * that is depends on headers the requestModifier adds.
     */
    @Nonnull
    public String getUserId() throws IOException, RequestException {
        HttpGet get = new HttpGet(GET_USER_ID);
        String userId = callSingleApi(get, 200, response -> {
            final JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            return jsonResponse.getString("id");
        });
        if (userId == null)
            throw new RequestException("Cannot get userId from " + GET_USER_ID, 0);
        return userId;
    }

    /**
     * Fills the user id into the {0} slot of GET_ACCOUNTS_URL; entries without a readable
     * accountName are logged and skipped, other errors propagate.
     */
    @Nonnull
    public List<String> getAccounts(@Nonnull String userId, @Nonnull Logger log) throws IOException, RequestException {
        HttpGet get = new HttpGet(MessageFormat.format(GET_ACCOUNTS_URL, userId));
        List<String> result = callSingleApi(get, 200, response -> {
            final JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            final JSONArray values = jsonResponse.getJSONArray("value");
            final List<String> accounts = new ArrayList<>();
            final int len = values.length();
            for (int i = 0; i < len; i++) {
                try {
                    final JSONObject accountJson = values.getJSONObject(i);
                    accounts.add(accountJson.getString("accountName"));
                } catch (JSONException e) {
                    log.error("Can not track account", e);
                }
            }
            return accounts;
        });
        if (result == null) throw new RequestException("result cannot be null here, but it was", 0);
        return result;
    }

    @Nonnull
    public static String urlEncodeIfNecessary(@Nonnull String repoUrl) throws URISyntaxException,
            UnsupportedEncodingException {
        try {
            URI url = new URI(repoUrl);
            return url.toString();
        } catch (URISyntaxException e) {
            String utf8 = StandardCharsets.UTF_8.name();
            repoUrl = URLDecoder.decode(repoUrl, utf8);
            URI url = new URI(urlEncode(repoUrl));
            return url.toString();
        }
    }

    /**
     * The multi-argument URI constructor quotes characters illegal in a path, and toASCIIString
     * escapes non-ASCII ones; the checked exception is rethrown unchecked with the input as
     * message.
     */
    private static String urlEncode(String input){
        try {
            return new URI(null, null, input, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(input, e);
        }
    }

    /**
     * Opens a client for this single request and closes it on return; returns null when no handler
     * is given or when the handler itself returns null.
     */
    @Nullable
    private <T> T callSingleApi(@Nonnull HttpRequestBase request, int successStatus,
                                @Nullable ResponseHandler<T> responseHandler) throws IOException, RequestException {
        try (CloseableHttpClient httpClient = createClient()) {
            return runRequest(httpClient, request, successStatus, responseHandler);
        }
    }

    /**
     * Fetches every page of a list endpoint into one list using a single client. The skip of each
     * next page is the number of items gathered so far; e.g. 250 items: skip 0 gives count 100,
     * skip 100 gives 100, skip 200 gives 50 and stops. With exactly 100 items a second request
     * returns count 0 and stops.
     */
    @Nonnull
    private <T> List<T> callListApi(@Nonnull String url, @Nonnull Function<JSONObject, T> itemBuilder) throws IOException, URISyntaxException,
            RequestException {
        try (CloseableHttpClient httpClient = createClient()) {
            final List<T> list = new LinkedList<>();
            URI uri = new URI(url);
            Function<Integer, String> urlBuilder;
            // Picks ? or & so the paging parameters join a URL that may already carry a query
            // string.
            if (StringUtils.isBlank(uri.getQuery()))
                urlBuilder = skip -> url + "?$top=" + LIST_API_PAGE_SIZE + "&$skip=" + skip ;
            else
                urlBuilder = skip -> url + "&$top=" + LIST_API_PAGE_SIZE + "&$skip=" + skip ;

            String reqUrl = urlBuilder.apply(0);
            for (;;) {
                HttpGet httpget = new HttpGet(reqUrl);

                // The handler returns the next page URL, or null when the response's count field
                // is below the page size, which ends the loop.
                reqUrl = runRequest(httpClient, httpget, 200, response -> {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(body);
                    int count = json.getInt("count");
                    JSONArray valueJson = json.getJSONArray("value");
                    for (int i = 0; i < valueJson.length(); i++) {
                        list.add(itemBuilder.apply(valueJson.getJSONObject(i)));
                    }
                    return count < LIST_API_PAGE_SIZE ? null : urlBuilder.apply(list.size());
                });
                if (reqUrl == null) {
                    break;
                }
            }
            return list;
        }
    }

    /**
     * Runs one request on the given client; the status must equal successStatus exactly, so, for
     * example, a 204 where 200 is expected is reported as a failure with its status code.
     */
    @Nullable
    private <T> T runRequest(@Nonnull CloseableHttpClient httpClient, @Nonnull HttpRequestBase request, int successStatus,
                             @Nullable ResponseHandler<T> responseHandler) throws IOException,
            RequestException {
        if (requestModifier != null) {
            requestModifier.modifyRequest(request);
        }
        // The response is closed when this block exits, so the handler must read the body before
        // returning.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getStatusLine().getStatusCode() != successStatus)
                throw new RequestException("Microsoft " + request.getURI().toString() + " " + response.getStatusLine().getReasonPhrase(),
                        response.getStatusLine().getStatusCode());
            if (responseHandler != null)
                return responseHandler.handle(response);
            else
                return null;
        }
    }

    /**
     * Builds a client whose socket, connect and pool-lease timeouts all equal timeoutSeconds
     * converted to milliseconds, with response decompression turned off.
     */
    @Nonnull
    private CloseableHttpClient createClient() {
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(timeoutSeconds * 1000).setConnectTimeout(timeoutSeconds * 1000)
                        .setConnectionRequestTimeout(timeoutSeconds * 1000)
                        .setContentCompressionEnabled(false)
                        .build());
        if (builderModifier != null)
            builderModifier.modifyBuilder(builder);

        // Applied after builderModifier, so these SSL settings replace any the modifier made.
        if (disableSslVerification)
            builder.setSSLHostnameVerifier(SslFixer.getNullVerifier()).setSSLContext(SslFixer.getInsecureSslContext());

        return builder.build();
    }

    @Nonnull
    private String urlConcat(String ... part) {
        final StringBuilder sb = new StringBuilder(part[0]);
        for (int i = 1; i < part.length; i++) {
            if (!part[i-1].endsWith("/")) {
                sb.append('/');
            }
            int j;
            // Skips the leading slashes of this part so they do not double the separator.
            for (j = 0; part[i].charAt(j) == '/';)
                j++;
            sb.append(part[i].substring(j));
        }
        return sb.toString();
    }

    /**
     * JSONObject.NULL equals both JSON null and Java null, so a missing key and an explicit null
     * both give null; any other value becomes its string form, e.g. true becomes "true".
     */
    @Nullable
    private static String objToString(@Nullable Object obj) {
        return JSONObject.NULL.equals(obj) ? null : obj.toString();
    }


    /**
     * Pull request fields read from one item of the pull-request JSON.
     */
    public static class MicrosoftPullRequest {
        public final String repoId;

        public final String pullRequestId;
        public final String status;

        public final String sourceRefName;
        public final String targetRefName;

        public final String title;
        public final String description;

        private MicrosoftPullRequest(@Nonnull JSONObject repo) {
            // Only the repository id is mandatory: a missing repository object or id throws
            // JSONException, while the other fields stay null when absent.
            this.repoId = repo.getJSONObject("repository").getString("id");
            this.pullRequestId = objToString(repo.opt("pullRequestId"));
            this.status = objToString(repo.opt("status"));
            this.title = objToString(repo.opt("title"));
            this.description = objToString(repo.opt("description"));

            this.sourceRefName = objToString(repo.opt("sourceRefName"));
            this.targetRefName = objToString(repo.opt("targetRefName"));


        }
    }

    /**
     * Turns a response whose status already matched into a result; it runs while the response is
     * still open.
     */
    private interface ResponseHandler<T> {
        @Nullable
        T handle(HttpResponse response) throws IOException, RequestException;
    }

    public interface HttpClientBuilderModifier {
        void modifyBuilder(@Nonnull HttpClientBuilder builder);
    }

    public interface HttpRequestModifier {
        void modifyRequest(@Nonnull HttpRequestBase request);
    }
}

/*
 * Lists the repositories of a TFS server or VSTS installation and runs branch and pull-request
 * operations against it, through a MicrosoftClient configured once in the constructor. The
 * constructor chooses the authentication: a Basic header built from the PAT, or NT credentials set
 * on the HTTP client. Listing starts from getRepositories. For VSTS, each account of the current
 * user becomes its own source URL. Every source is then walked collection by collection, and each
 * repository JSON is turned into a MicrosoftRepository. Branch and merge-request calls all target
 * the repoUrl given at construction, and client failures are rethrown as
 * WrappedMicrosoftAPIException, or as BranchCreationException when creating a branch.
 */
package com.galdatix.jira.git.integration.microsoft;

import com.alnodex.common.indexer.sources.clients.MicrosoftClient;
import com.alnodex.common.indexer.sources.clients.RequestException;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.external.BranchCreationException;
import com.galdatix.jira.git.exception.external.WrappedMicrosoftAPIException;
import com.galdatix.jira.git.integration.ExternalApi;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.integration.model.MicrosoftRepository;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MicrosoftApi implements ExternalApi {

    private static Logger theLog = Logger.getLogger(BuildProperties.class);

    /**
     * Full ref prefix that buildTrackedRepo strips from defaultBranch, so "refs/heads/main"
     * becomes "main".
     */
    public static final String BRANCH_REF_PREFIX = "refs/heads/";

    /**
     * Base URL used for listing when the type is not VSTS, and the target of every branch and
     * pull-request call.
     */
    private final String repoUrl;
    /**
     * When non-empty, listing is limited to this one collection instead of every collection the
     * server reports.
     */
    private final String configuredCollection;
    private final IntegrationType integrationType;
    private final MicrosoftClient msClient;

    public MicrosoftApi(String repoUrl, ExternalServiceFactory.ExternalServiceProperties properties) {
        this.repoUrl = repoUrl;
        this.configuredCollection = properties.getTfsCollection();
        this.integrationType = properties.getIntegrationType();
        MicrosoftClient.HttpClientBuilderModifier builderModifier = null;
        MicrosoftClient.HttpRequestModifier authModifier = null;
        // VSTS always authenticates with the PAT. Other types use the PAT only when one is set,
        // and otherwise fall back to username and password.
        if (IntegrationType.VSTS == integrationType || StringUtils.isNotEmpty(properties.getPat())) {
            // The PAT is read from properties inside the lambda, so it is fetched on every
            // request. The Basic user part is the literal "all".
            authModifier = request -> request.addHeader(calculateAuthHeader("all", properties.getPat()));
        } else {
            // Only one of the two modifiers is non-null, and MicrosoftClient receives the other as
            // null.
            final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new NTCredentials(properties.getUsername(), properties.getPassword(), null, null));
            builderModifier = builder -> builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        msClient = new MicrosoftClient(builderModifier, authModifier, properties.isDisableSslVerification(), 30);
    }

    @Override
    public Collection<ExternalRepository> getRepositories() throws GitPluginException {
        if (IntegrationType.VSTS == integrationType) {
            return getRepositoriesVSTS();
        } else {
            return getRepositories(repoUrl);
        }
    }

    /**
     * With a configured collection, any failure propagates to the caller. When enumerating, a
     * collection that fails is logged and skipped, so the repositories gathered from the other
     * collections are still returned.
     */
    private Collection<ExternalRepository> getRepositories(String source) throws GitPluginException {
        try {
            List<ExternalRepository> repositories = new ArrayList<>();
            if (!StringUtils.isEmpty(configuredCollection)) {
                getCollectionRepositories(msClient, repositories, source, configuredCollection, theLog);
            } else {
                List<String> collections = getCollections(msClient, source, theLog);
                for (String collection : collections) {
                    try {
                        getCollectionRepositories(msClient, repositories, source, collection, theLog);
                    } catch (Exception e) {
                        // Catching Exception also catches runtime errors, such as a JSONException
                        // from a repository missing "id", so one such repository drops its whole
                        // collection. The exception itself is not logged.
                        theLog.info("Cannot track repositories of collection " + collection);
                    }
                }
            }
            return repositories;
        } catch (URISyntaxException | IOException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    private Collection<ExternalRepository> getRepositoriesVSTS() throws GitPluginException {
        try {
            List<ExternalRepository> repositories = new ArrayList<>();
            String userId = msClient.getUserId();
            List<String> accounts = msClient.getAccounts(userId, theLog);
            for (String account : accounts) {
                String source = "https://" + account + ".visualstudio.com/";
                repositories.addAll(getRepositories(source));
            }
            return repositories;
        } catch (IOException | RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Nonnull
    private List<String> getCollections(@Nonnull MicrosoftClient msClient, @Nonnull String source,
            @Nonnull Logger log) throws IOException, WrappedMicrosoftAPIException {
        try {
            return msClient.getCollections(source, log);
        } catch (RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    /**
     * Adds results to the caller's list rather than returning one. A repository whose URL fails to
     * parse is logged and skipped, while request failures abort the whole collection.
     */
    private void getCollectionRepositories(@Nonnull MicrosoftClient msClient,
            @Nonnull List<ExternalRepository> repositories, @Nonnull String repoUrl, @Nonnull String collectionPath,
            @Nonnull Logger log) throws IOException, GitPluginException, URISyntaxException {
        try {
            List<JSONObject> jsons = msClient.getCollectionRepositories(repoUrl, collectionPath, log);
            for (JSONObject json : jsons) {
                try {
                    ExternalRepository repo = buildTrackedRepo(repoUrl, collectionPath, json);
                    repositories.add(repo);
                } catch (URISyntaxException e) {
                    log.error("Can not track repository", e);
                }
            }
        } catch (RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    /**
     * Returns null unless both parts are non-blank. Otherwise it returns "Basic " plus the Base64
     * of "user:password" encoded as UTF-8.
     */
    private static Header calculateAuthHeader(String username, String password) {
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            return new BasicHeader("Authorization", "Basic " + toBase64(username + ':' + password));
        }
        return null;
    }

    private static String toBase64(String content) {
        return Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8));
    }

    @Nonnull
    private ExternalRepository buildTrackedRepo(String source, String collectionPath, JSONObject repo)
            throws IOException, URISyntaxException {
        // getString throws JSONException when id, name or remoteUrl is absent. That exception is
        // not caught here, so the entire call fails.
        String id = repo.getString("id");
        String name = repo.getString("name");
        String webUrl = repo.getString("remoteUrl");
        // A repository with no "defaultBranch" is treated as having "master".
        String defaultBranch = repo.has("defaultBranch") ? repo.getString("defaultBranch") : "master";
        if (defaultBranch.startsWith(BRANCH_REF_PREFIX)) {
            defaultBranch = defaultBranch.substring(BRANCH_REF_PREFIX.length());
        }
        String origin = MicrosoftClient.urlEncodeIfNecessary(webUrl);
        String apiUrl = repo.optString("url", null);
        if (apiUrl == null) {
            apiUrl = StringUtils.appendIfMissing(source, "/") + StringUtils.appendIfMissing(collectionPath, "/")
                    + "_apis/git/repositories/" + id;
        }

        return new MicrosoftRepository(id, name, origin, defaultBranch, apiUrl);
    }

    @Override
    public void createBranch(String externalRepoUID, String creatingBranchName, String baseSha) {
        try {
            msClient.createBranch(repoUrl, creatingBranchName, baseSha);
        } catch (IOException | RequestException e) {
            // Wraps the failure together with baseSha, so the error records which commit the
            // branch was meant to start from.
            throw new BranchCreationException(e, baseSha);
        }
    }

    @Override
    public void deleteBranch(String externalRepoUID, String branchName, String commitId) {
        try {
            msClient.deleteBranch(repoUrl, branchName, commitId);
        } catch (IOException | RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    public MergeRequest createMergeRequest(String externalRepoUID, String sourceBranch, String targetBranch,
            String assigneeId, String title) {
        try {
            MicrosoftClient.MicrosoftPullRequest mr = msClient.createPullRequest(repoUrl, sourceBranch, targetBranch,
                    title);
            return new MergeRequest(mr);
        } catch (IOException | URISyntaxException | RequestException e) {
            // The endpoints are logged before wrapping, because the wrapped exception carries only
            // the client failure.
            theLog.info("Can not create merge request from "+sourceBranch+" to "+targetBranch);
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    @Nonnull
    public Collection<? extends MergeRequest> getMergeRequests(String externalRepoDesignator) {
        try {
            List<MicrosoftClient.MicrosoftPullRequest> pullRequests = msClient.getRepoPullRequests(repoUrl);
            // Converts each pull request into a MergeRequest in the order the client returns them.
            List<MergeRequest> res = new ArrayList<>(pullRequests.size());
            for (MicrosoftClient.MicrosoftPullRequest req : pullRequests) {
                MergeRequest request = new MergeRequest(req);
                res.add(request);
            }
            return res;
        } catch (IOException | URISyntaxException | RequestException e) {
            theLog.info("Can not get pull request list from TFS server " + repoUrl);
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    @Nonnull
    public Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(String externalRepoDesignator, Date since) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException();
    }
}

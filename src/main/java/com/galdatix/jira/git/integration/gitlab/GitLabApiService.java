/*
 * Builds and hands out GitLab access for one configured connection. It keeps the host,
 * credentials, TLS and scan settings, and creates a CachedGitLabApi from them either eagerly in
 * validate, which surfaces connection and login errors, or lazily on the first scan or getRepoApi.
 * scan copies the listed repositories into a set, and getRepoApi returns an inner per-repository
 * object that shares the outer client and settings. Each per-repository operation reads the
 * repository's stored details from a folder, checks repository and global feature switches, then
 * calls the client with the repository's external id. customizeParams can change hostUrl, which
 * the inner object reads live.
 */
package com.galdatix.jira.git.integration.gitlab;

import com.alnodex.common.integration.GitLabApiPool;
import com.google.common.base.Preconditions;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.MergeRequestsNotEnabledException;
import com.galdatix.jira.git.exception.operations.GitLabPropertiesNotInitializedException;
import com.galdatix.jira.git.exception.operations.OperationIsDisabledException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalRepositoryHelper;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GitLabApiService implements ExternalApiService {

    public static final String PRIVATE_GITLAB_SCAN_QUERY_STRING = "membership=true";
    /**
     * Not final: customizeParams overwrites it with the origin from the properties, which changes
     * what getIntegrationType reports and what any client built afterwards connects to.
     */
    private String hostUrl;
    private final String username;
    private final String passwordOrPat;
    private final boolean disableSslVerification;
    private final boolean loginPasswdAuthRefused;
    private final String scanQueryParams;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nManager i18nManager;
    private final GitLabApiPool gitLabApiPool;
    /**
     * Built by validate, scan or getRepoApi and null until one of them runs; the inner
     * GitLabRepoApi reads this field on every call rather than keeping its own copy.
     */
    private CachedGitLabApi api;

    public GitLabApiService(String hostUrl,
                            String username,
                            String passwordOrPat,
                            boolean disableSslVerification,
                            boolean loginPasswdAuthRefused,
                            String scanQueryParams,
                            GitLabApiPool gitLabApiPool,
                            GlobalSettingsManager globalSettingsManager,
                            I18nManager i18nManager) {
        this.hostUrl = hostUrl;
        this.username = username;
        this.passwordOrPat = passwordOrPat;
        this.disableSslVerification = disableSslVerification;
        this.loginPasswdAuthRefused = loginPasswdAuthRefused;
        this.scanQueryParams = scanQueryParams;
        this.gitLabApiPool = gitLabApiPool;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nManager = i18nManager;
    }

    @Override
    public void validate() throws GitPluginException {
        // Guava throws IllegalArgumentException with these messages before any connection is
        // tried; the password is checked first, so when both are blank the password message is the
        // one reported.
        Preconditions.checkArgument(StringUtils.isNotBlank(passwordOrPat), "Password must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(hostUrl), "Location must not be blank");
        // Replaces any existing client, so calling validate again reconnects with the current
        // settings; connection and credential failures propagate as the constructor's plugin
        // exceptions.
        api = new CachedGitLabApi(hostUrl, username, passwordOrPat, disableSslVerification, loginPasswdAuthRefused, scanQueryParams, gitLabApiPool);
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) throws GitPluginException {
        Set<ExternalRepository> result;
        // Lazy construction lets scan run without a prior validate, and a client already built by
        // validate is reused.
        if (api == null) {
            api = new CachedGitLabApi(hostUrl, username, passwordOrPat, disableSslVerification, loginPasswdAuthRefused, scanQueryParams, gitLabApiPool);
        }
        // Copying into a HashSet forces the lazy transformed view from getRepositories to be
        // evaluated now, and merges entries that are equal under ExternalRepository's equals.
        result = new HashSet<ExternalRepository>(api.getRepositories());
        return result;
    }

    @Override
    public void customizeParams(GProperties props) {
        String origin = props.getOrigin();
        // A blank origin (null, empty or whitespace) defaults to this service's host, and a
        // non-blank one wins. Example: blank origin with hostUrl H gives origin H; origin O gives
        // hostUrl O after the line below.
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(hostUrl);
        }
        props.setEnableFetches(Boolean.TRUE);
        // A client created before this call keeps the host it was built with, because
        // CachedGitLabApi stores its host at construction.
        hostUrl = props.getOrigin();
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        // The client is ensured here because GitLabRepoApi calls api directly without a null
        // check.
        if (api == null) {
            api = new CachedGitLabApi(hostUrl, username, passwordOrPat, disableSslVerification, loginPasswdAuthRefused, scanQueryParams, gitLabApiPool);
        }
        return new GitLabRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.GITLAB.transformToGroupingKey();
    }

    @Override
    public ExternalApiService clone(String userPat) {
        // The copy keeps every setting except the password, which becomes the given personal
        // token; no client is carried over, so the copy builds its own on first use.
        return new GitLabApiService(hostUrl, username, userPat, disableSslVerification, loginPasswdAuthRefused, scanQueryParams, gitLabApiPool, globalSettingsManager, i18nManager);
    }

    /**
     * Per-repository operations tied to a folder that holds the repository's serialized details,
     * sharing the outer service's client, settings and managers.
     */
    private class GitLabRepoApi implements RepoApi {

        private String folderWithExternalRepoProps;

        public GitLabRepoApi(String folderWithExternalRepoProps) {
            this.folderWithExternalRepoProps = folderWithExternalRepoProps;
        }

        @Override
        public String toQueryParam(GitManager manager, String branchName) {
            // The branch name is returned unchanged and the manager is not consulted.
            return branchName;
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) throws GitLabPropertiesNotInitializedException {
            // The details are read again on every call, so changes written to the folder take
            // effect without a new object; a null result gives the not-initialized exception.
            final ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitLabPropertiesNotInitializedException();
            }

            // The global switch is checked only after the repository details load, so an
            // uninitialized repository is reported first.
            if (!globalSettingsManager.getEnabledBranchCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.create-branch-dialog.error.branch-creation-disabled"));
            }
            api.createBranch(externalRepoProps.getExternalId(), creatingBranchName, baseSha);

        }

        @Override
        public void deleteBranch(String branchName, String commitId) throws GitLabPropertiesNotInitializedException {
            final ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitLabPropertiesNotInitializedException();
            }

            // Deletion is gated by the same global branch-creation switch, with its own deletion
            // message.
            if (!globalSettingsManager.getEnabledBranchCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.create-branch-dialog.error.branch-deletion-disabled"));
            }
            api.deleteBranch(externalRepoProps.getExternalId(), branchName, commitId);

        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title) throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            final ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitLabPropertiesNotInitializedException();
            }
            // Checks run in order: stored details, then the repository's own merge-request flag,
            // then the global pull-request switch; the first check that fails decides the
            // exception.
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }

            if (!globalSettingsManager.getEnabledPullReqCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.gitviewer.control-pull-request.error.pullreq-creation-disabled"));
            }
            return api.createMergeRequest(externalRepoProps.getExternalId(), sourceBranchName, targetBranchName, assigneeId, title);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            final ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitLabPropertiesNotInitializedException();
            }
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            // Reading checks only the repository's flag; the global creation switch does not apply
            // here.
            return api.getMergeRequests(externalRepoProps.getExternalId());
        }

        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            final ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitLabPropertiesNotInitializedException();
            }
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            // Same checks as getMergeRequests, with the date passed on to the client.
            return api.getMergeRequestsUpdatedSince(externalRepoProps.getExternalId(), since);
        }

        @Override
        public IntegrationType getIntegrationType() {
            // hostUrl is read from the outer service each time, so a change made by
            // customizeParams shows here; null gives no type. Example: a host starting with the
            // gitlab.com address gives GITLAB, and any other host gives GITLAB_SERVER.
            if (hostUrl == null) {
                return null;
            }
            if (hostUrl.startsWith("https://gitlab.com")) {
                return IntegrationType.GITLAB;
            } else {
                return IntegrationType.GITLAB_SERVER;
            }
        }
    }
}

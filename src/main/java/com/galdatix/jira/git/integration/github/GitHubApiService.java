/*
 * Holds GitHub connection parameters, builds a GitHubApi wrapper from them, and exposes repository
 * scanning plus per-repository operations. The wrapper is created by validate, or on first use by
 * scan or getRepoApi. Every GitHubRepoApi handed out shares that wrapper and the outer hostUrl, so
 * they all see later changes to either. Each repository operation reads the stored repository
 * properties from its folder, checks repository and global settings, and only then calls the
 * wrapper with the repository's API URL.
 */
package com.galdatix.jira.git.integration.github;

import com.google.common.base.Preconditions;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.exception.MergeRequestsNotEnabledException;
import com.galdatix.jira.git.exception.operations.GitHubPropertiesNotInitializedException;
import com.galdatix.jira.git.exception.operations.GitLabPropertiesNotInitializedException;
import com.galdatix.jira.git.exception.operations.OperationIsDisabledException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalRepositoryHelper;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.utils.I18nManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.lib.Ref;

/**
 * Implements high-level JGit plugin logic involving GitHub or GitHub EE API.
 */
public class GitHubApiService implements ExternalApiService {

    /**
     * Not final because customizeParams replaces it with the origin from the properties, and
     * getIntegrationType reads it at call time.
     */
    private String hostUrl;
    private final String username;
    private final String password;
    private final boolean disableSslVerification;
    private final GlobalSettingsManager globalSettingsManager;

    private final I18nManager i18nManager;
    /**
     * Null until validate, scan or getRepoApi builds it; validate always replaces it, while scan
     * and getRepoApi build it only when it is still null.
     */
    private GitHubApi api;

    /**
     * Bound to one folder of stored repository properties; the outer service supplies the API
     * wrapper, settings and messages.
     */
    private class GitHubRepoApi implements RepoApi {

        private String folderWithExternalRepoProps;

        public GitHubRepoApi(String folderWithExternalRepoProps) {
            this.folderWithExternalRepoProps = folderWithExternalRepoProps;
        }

        @Override
        public String toQueryParam(GitManager manager, String branchName) throws GitPluginException {
            try {
                Ref baseRef = manager.getRepository().findRef(branchName);
                if (baseRef == null) {
                    throw new WrongParameterValueException("git.errors.external-service.base-branch-not-exists", branchName);
                }
                // name() gives the full hex SHA-1 of the commit the ref points to.
                return baseRef.getObjectId().name();
            } catch (IOException e) {
                throw new WrongParameterValueException(e.getMessage());
            }
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) throws GitLabPropertiesNotInitializedException {
            // Properties are deserialized on every call rather than cached, so edits to the stored
            // folder take effect on the next operation.
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            if (!globalSettingsManager.getEnabledBranchCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.create-branch-dialog.error.branch-creation-disabled"));
            }
            api.createBranch(externalRepoProps.getApiUrl(), creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) throws GitLabPropertiesNotInitializedException {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            // Deletion is gated by the same branch-creation setting as createBranch; only the
            // message key differs.
            if (!globalSettingsManager.getEnabledBranchCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.create-branch-dialog.error.branch-deletion-disabled"));
            }
            api.deleteBranch(externalRepoProps.getApiUrl(), branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title) throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            // The repository flag is checked before the global setting, so a repository with pull
            // requests off reports MergeRequestsNotEnabledException even when global creation is
            // also disabled.
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            if (!globalSettingsManager.getEnabledPullReqCreation()) {
                throw new OperationIsDisabledException(i18nManager.getText("bbb.gp.gitviewer.control-pull-request.error.pullreq-creation-disabled"));
            }
            return api.createMergeRequest(externalRepoProps.getApiUrl(), sourceBranchName, targetBranchName, assigneeId, title);
        }

        @Override
        public Collection<? extends MergeRequest> getMergeRequests() throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            // Listing is gated only by the repository flag, not by the global pull-request
            // creation setting.
            return api.getMergeRequests(externalRepoProps.getApiUrl());
        }

        @Override
        public Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(Date since) throws GitLabPropertiesNotInitializedException, MergeRequestsNotEnabledException {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            // A null since reaches the client the same way getMergeRequests passes it.
            return api.getMergeRequestsUpdatedSince(externalRepoProps.getApiUrl(), since);
        }

        @Override
        public IntegrationType getIntegrationType() {
            // The match is a case-sensitive prefix test: a host beginning with the public GitHub
            // API address gives GITHUB, and any other non-null host, including the same host over
            // plain http, gives GITHUB_SERVER.
            if (hostUrl == null) {
                return null;
            } else if (hostUrl.startsWith("https://api.github.com")) {
                return IntegrationType.GITHUB;
            } else {
                return IntegrationType.GITHUB_SERVER;
            }
        }
    }

    /**
     * Creates service using provided connection parameters and settings manager.
     *
     * @param hostUrl base URL of GitHub server
     * @param username username to establish connection
     * @param password password to establish connection
     * @param disableSslVerification whether SSL certificate verification is disabled
     * @param globalSettingsManager manager to resolve global settings
     * @param i18nManager internationalization manager
     */
    public GitHubApiService(String hostUrl, String username, String password, boolean disableSslVerification, GlobalSettingsManager globalSettingsManager, I18nManager i18nManager) {
        this.hostUrl = hostUrl;
        this.username = username;
        this.password = password;
        this.disableSslVerification = disableSslVerification;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nManager = i18nManager;
    }

    @Override
    public void validate() throws HttpConnectionException, GitPluginException {
        // All three values must be non-blank before the wrapper is built; Guava throws
        // IllegalArgumentException with the given message otherwise. URL syntax is checked
        // afterwards by the GitHubApi constructor.
        Preconditions.checkArgument(StringUtils.isNotBlank(username), "Username must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(password), "Password must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(hostUrl), "Location must not be blank");

        // Always rebuilds the wrapper, discarding one created earlier by scan or getRepoApi.
        api = new GitHubApi(hostUrl, username, password, this.disableSslVerification);
    }

    /**
     * Obtains access to constructed GitHub/GitHub EE API wrapper (can construct if is not yet) and uses it to get
     * the list of accessible repositories.
     *
     * @param monitor a monitor to publish a progress to
     * @return the list of accessible repositories
     * @throws GitPluginException if any error raised
     */
    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) throws GitPluginException {
        // Same lazy construction as getRepoApi; constructor failures such as a malformed host
        // surface here as GitPluginException.
        if (api == null) {
            api = new GitHubApi(hostUrl, username, password, this.disableSslVerification);
        }

        // Copying into a HashSet materializes the lazy Guava transform view returned by
        // getRepositories and removes entries that are equal as ExternalRepository.
        return new HashSet<>(api.getRepositories());
    }

    @Override
    public void customizeParams(GProperties props) {
        // An existing origin wins; the service host is used only when the origin is blank. For
        // example, with hostUrl A and origin B, props keep B and hostUrl becomes B, while with a
        // blank origin both end up as A.
        String origin = props.getOrigin();
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(hostUrl);
        }
        props.setEnableFetches(Boolean.TRUE);

        // Later calls to getIntegrationType and lazy wrapper construction use this updated host.
        hostUrl = props.getOrigin();
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        // The wrapper must exist before GitHubRepoApi methods run, since they call it without a
        // null check.
        if (api == null) {
            api = new GitHubApi(hostUrl, username, password, this.disableSslVerification);
        }
        return new GitHubRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        // Reports the grouping key derived from GITHUB, not the per-host type computed by
        // getIntegrationType.
        return IntegrationType.GITHUB.transformToGroupingKey();
    }

    @Override
    public ExternalApiService clone(String userPat) {
        // The copy keeps the current host, which customizeParams may already have replaced, and
        // the username, and uses the personal access token as the password; its wrapper starts
        // null and is built on first use.
        return new GitHubApiService(hostUrl, username, userPat, disableSslVerification, globalSettingsManager, i18nManager);
    }
}

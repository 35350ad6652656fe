/*
 * Implements ExternalApiService for Microsoft hosting. It validates settings, scans repositories
 * through a MicrosoftApi built on the configured origin, and hands out per-repository RepoApi
 * objects. Each RepoApi call first deserializes the ExternalRepository stored in its folder, then
 * builds a new MicrosoftApi on that repository's API URL with the service's shared properties, and
 * delegates to it. customizeParams writes the origin back into those shared properties, so it
 * changes what later scans use. clone copies every property but replaces the PAT.
 */
package com.galdatix.jira.git.integration.microsoft;

import com.google.common.base.Preconditions;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.operations.GitHubPropertiesNotInitializedException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalRepositoryHelper;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.lib.Ref;

public class MicrosoftApiService implements ExternalApiService {

    /**
     * Non-static, so it reads the enclosing service's current properties on every call, including
     * any changes made by customizeParams.
     */
    private class MicrosoftRepoApi implements RepoApi {

        private final String folderWithExternalRepoProps;

        MicrosoftRepoApi(String folderWithExternalRepositoryInfo) {
            this.folderWithExternalRepoProps = folderWithExternalRepositoryInfo;
        }

        @Override
        public String toQueryParam(GitManager manager, String branchName) throws GitPluginException {
            try {
                Ref baseRef = manager.getRepository().findRef(branchName);
                if (baseRef == null) {
                    throw new WrongParameterValueException("git.errors.external-service.base-branch-not-exists",
                            branchName);
                }
                return baseRef.getObjectId().name();
            } catch (IOException e) {
                throw new WrongParameterValueException(e.getMessage());
            }
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) {
            // Properties are re-read from the folder on each call, and a missing or unreadable
            // file raises GitHubPropertiesNotInitializedException. apiUrl serves both as the
            // client's base URL and as the repository argument.
            ExternalRepository externalRepoProps = ExternalRepositoryHelper
                    .deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            String apiUrl = externalRepoProps.getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            client.createBranch(apiUrl, creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper
                    .deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            String apiUrl = externalRepoProps.getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            client.deleteBranch(apiUrl, branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId,
                String title) {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper
                    .deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            String apiUrl = externalRepoProps.getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            // Passes the external id, although MicrosoftApi sends the request to the apiUrl given
            // to its constructor.
            return client.createMergeRequest(externalRepoProps.getExternalId(), sourceBranchName, targetBranchName,
                    assigneeId, title);
        }

        @Override
        public Collection<? extends MergeRequest> getMergeRequests() {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper
                    .deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            String apiUrl = externalRepoProps.getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            return client.getMergeRequests(apiUrl);
        }

        @Override
        public Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            // Does not delegate to MicrosoftApi, whose equivalent throws. Callers get null here.
            return null;
        }

        @Override
        public IntegrationType getIntegrationType() {
            // Returns TFS_SERVER whatever integration type is configured.
            return IntegrationType.TFS_SERVER;
        }
    }

    private final ExternalServiceFactory.ExternalServiceProperties properties;

    public MicrosoftApiService(ExternalServiceFactory.ExternalServiceProperties properties) {
        this.properties = properties;
    }

    @Override
    public void validate() throws GitPluginException {
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getUsername()),
                "Username must not be blank");
        if (properties.getIntegrationType() == IntegrationType.VSTS) {
            Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPat()), "PAT must not be blank");
        } else {
            Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPassword()),
                    "Password must not be blank");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getOrigin()),
                "Location must not be blank");
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) throws GitPluginException {
        // Collecting into a HashSet drops repositories that ExternalRepository's equals considers
        // equal, such as repeats across VSTS accounts.
        MicrosoftApi client = new MicrosoftApi(properties.getOrigin(), properties);
        return new HashSet<>(client.getRepositories());
    }

    @Override
    public void customizeParams(GProperties props) {
        String origin = props.getOrigin();
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(properties.getOrigin());
        }
        props.setEnableFetches(Boolean.TRUE);
        properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        return new MicrosoftRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        // Reports the grouping key of TFS_SERVER, not the configured type.
        return IntegrationType.TFS_SERVER.transformToGroupingKey();
    }

    @Override
    public ExternalApiService clone(String userPat) {
        // Creates a new properties object, leaving this service's properties untouched. Every
        // field is carried over except the PAT, which is replaced by userPat.
        ExternalServiceFactory.ExternalServiceProperties newProperties =
                new ExternalServiceFactory.ExternalServiceProperties(properties.getIntegrationType(),
                properties.getOrigin(),
                properties.getUsername(),
                properties.getPassword(),
                userPat,
                properties.isDisableSslVerification(),
                properties.getGitLabScanQueryParams(),
                properties.getTfsCollection());
        return new MicrosoftApiService(newProperties);
    }
}

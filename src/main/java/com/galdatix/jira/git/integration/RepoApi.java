package com.galdatix.jira.git.integration;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.util.Collection;
import java.util.Date;

/**
 * Operations on one hosted repository service: turning a repository folder into a query parameter,
 * creating and deleting branches, creating merge requests, listing all of them or those updated
 * since a given time, and reporting which IntegrationType it serves.
 */
public interface RepoApi {
    String toQueryParam(GitManager gitManager, String folderWithExternalRepositoryInfo) throws GitPluginException;

    void createBranch(String folderWithExternalRepositoryInfo, String branchName);

    void deleteBranch(String folderWithExternalRepositoryInfo, String branchName);

    MergeRequest createMergeRequest(String sourceBranch, String targetBranch, String title, String description);

    Collection<? extends MergeRequest> getMergeRequests();

    Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(Date time);

    IntegrationType getIntegrationType();
}

/*
 * Contract for a remote git hosting API: list repositories, create and delete branches, and create
 * and list merge requests.
 */
package com.galdatix.jira.git.integration;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;

public interface ExternalApi {

    /**
     * Timeout of 30000 ms, that is 30 seconds. It is implicitly public static final as an
     * interface field.
     */
    static final int REQUEST_TIMEOUT_MSEC = 30000;

    public Collection<ExternalRepository> getRepositories() throws HttpConnectionException, GitPluginException;


    public void createBranch(String repoId, String branchName, String sourceBranch);

    public void deleteBranch(String repoId, String branchName, String ref);

    public MergeRequest createMergeRequest(String repoId, String sourceBranch, String targetBranch, String title, String description);

    @Nonnull
    Collection<? extends MergeRequest> getMergeRequests(String repoId);

    @Nonnull
    Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(String repoId, Date since);
}

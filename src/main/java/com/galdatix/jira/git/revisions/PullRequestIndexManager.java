/*
 * Keeps a merge request index for each repository and queries it by issue key, either across the
 * repositories a user may read or for one repository. updatePullReqIndex works on one repository's
 * entries, and remove takes a repository id.
 */
package com.galdatix.jira.git.revisions;

import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Index of the pull (merge) requests of repositories with an external API, searched by the issue
 * keys they mention.
 */
public interface PullRequestIndexManager {

    void updatePullReqIndex(SingleGitManager singleGitManager) throws IOException;

    /**
     * Repositories whose index can't be read are skipped.
     */
    List<MergeRequest> getMergeRequestsForIssue(Set<String> issueKeys, Collection<SingleGitManager> userReadAccessableRepos);

    List<MergeRequest> getMergeRequestsForIssue(SingleGitManager manager, Set<String> issueKeys) throws IOException;

    void remove(Integer repoId);
}

/*
 * Declares the store for per-pull-request TotalInfo summaries keyed by pull request id and
 * revision, including removal of every revision of one pull request at once.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;

import java.io.IOException;

public interface PullRequestInfoIndexManager extends IndexManager {
    /**
     * Index directory name that the implementation passes to its parent manager.
     */
    static final String PULLREQUEST_INDEX_DIRECTORY = "jira-git-pullrequestinfos";

    void setPullRequestInfo(int pullRequestId, String revision, TotalInfo totalInfo) throws IOException, IndexException;

    TotalInfo getTotalInfoByIdAndRevision(int pullRequestId, String revision) throws IndexException, IOException;

    void removePullRequestInfo(int pullRequestId) throws IOException;
}

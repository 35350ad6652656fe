/*
 * Immutable result of CodeReviewService.getData, handed by the tab panel to the issue action that
 * renders the tab.
 */
package com.galdatix.jira.git.comments.reviewtab;

import com.galdatix.jira.git.comments.PullRequestInfoData;

import java.util.List;

public class CodeReviewTabData {
    private final List<PullRequestInfoData> requests;
    /**
     * May be null when no repository that allows review was found.
     */
    private final Integer lastRepoId;
    private final String issueKey;
    /**
     * True exactly when errorMessageWhyCantCreateReview is null, as CodeReviewService sets it.
     */
    private final Boolean isPossibleCreateReview;
    private final String errorMessageWhyCantCreateReview;

    public CodeReviewTabData(List<PullRequestInfoData> requests, Integer lastRepoId, String issueKey, Boolean isPossibleCreateReview, String errorMessageWhyCantCreateReview) {
        this.requests = requests;
        this.lastRepoId = lastRepoId;
        this.issueKey = issueKey;
        this.isPossibleCreateReview = isPossibleCreateReview;
        this.errorMessageWhyCantCreateReview = errorMessageWhyCantCreateReview;
    }

    public List<PullRequestInfoData> getRequests() {
        return requests;
    }

    public Integer getLastRepoId() {
        return lastRepoId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Boolean isPossibleCreateReview() {
        return isPossibleCreateReview;
    }

    public String getErrorMessageWhyCantCreateReview() {
        return errorMessageWhyCantCreateReview;
    }
}

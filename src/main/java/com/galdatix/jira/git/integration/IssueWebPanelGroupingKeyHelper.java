/*
 * Assigns an integration type to a GitLab merge request or GitHub pull request, then reduces any
 * integration type to one of two grouping-key strings, GITLAB's or GITHUB's.
 */
package com.galdatix.jira.git.integration;

import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;

import org.github.api.GithubClient;
import org.gitlab.api.models.GitlabMergeRequest;

public class IssueWebPanelGroupingKeyHelper {

    /**
     * The argument is never read, so any merge request, even null, yields GITLAB.
     */
    public static IntegrationType getGroupingKey(GitlabMergeRequest gitlabMergeRequest) {
        return IntegrationType.GITLAB;
    }

    public static IntegrationType getGroupingKey(GithubClient.GithubPullRequest githubPullRequest) {
        return IntegrationType.GITHUB;
    }

    /**
     * Server and hosted variants share a key: GITLAB_SERVER returns the same string as GITLAB, and
     * TFS_SERVER or VSTS the same as GITHUB.
     */
    public static String transformToGroupingKey(IntegrationType type) throws InternalGitPluginErrorException{
        String MERGE_REQUESTS = IntegrationType.GITLAB.toString();
        String PULL_REQUESTS = IntegrationType.GITHUB.toString();
        // Null is rejected before the switch, which would otherwise throw NullPointerException.
        if (type == null)   {
            throw new InternalGitPluginErrorException("Merge request hasn't type unexpectedly. Remove jira-git-pull-requests index folder. It will be recreated on next reindex.");
        }
        switch (type) {
            case GITLAB_SERVER:
            case GITLAB:
                return MERGE_REQUESTS;
            case GITHUB:
            case GITHUB_SERVER:
            case TFS_SERVER:
            case VSTS:
                return PULL_REQUESTS;
            default:
                throw new InternalGitPluginErrorException("Unexpected IntegrationType " + type.toString() + ". Please contact support@vendor.example.");
        }
    }
}

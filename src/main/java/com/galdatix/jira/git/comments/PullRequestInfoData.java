/*
 * Bundles a pull request with its operations status and totals so they travel as one value; the
 * fields are public and final, and the getters return them unchanged.
 */
package com.galdatix.jira.git.comments;

import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;

public class PullRequestInfoData
{
    public final PullRequestData pullRequest;
    public final OperationsStatusData status;
    public final TotalInfo totalInfo;

    public PullRequestInfoData(PullRequestData pullRequest, OperationsStatusData status, TotalInfo totalInfo)
    {
        this.pullRequest = pullRequest;
        this.status = status;
        this.totalInfo = totalInfo;
    }

    public PullRequestData getPullRequest()
    {
        return pullRequest;
    }

    public OperationsStatusData getStatus()
    {
        return status;
    }

    public TotalInfo getTotalInfo()
    {
        return totalInfo;
    }
}

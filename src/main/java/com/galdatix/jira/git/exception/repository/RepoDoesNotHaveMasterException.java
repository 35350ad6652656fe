/*
 * Reports that a repository's configured main branch does not exist. The repository name and
 * branch are named in the message, and the advice key is fixed.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class RepoDoesNotHaveMasterException extends GitPluginException {
    private final String repoName;
    private final int repoId;
    private final String mainBranch;

    public RepoDoesNotHaveMasterException(String repoName, int repoId, String mainBranch) {
        this.repoName = repoName;
        this.repoId = repoId;
        this.mainBranch = mainBranch;
    }

    @Override
    public String getMessage() {
        // Both values are HTML-escaped and passed in the order name then branch, so a branch named
        // "dev<1>" shows as "dev&lt;1&gt;" and cannot inject markup into the message.
        return getText("git.error.main.branch.does.not.exist", StringEscapeUtils.escapeHtml(repoName), StringEscapeUtils.escapeHtml(mainBranch));
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.main.branch.does.not.exist.advice";
    }
}

/*
 * Reports that a repository lacks its configured main branch, with a message built from the
 * repository and branch names.
 */
package com.galdatix.jira.git.exception;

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
        // Both names are HTML-escaped before being passed to getText, so markup in a name shows as
        // plain text.
        return getText("git.error.main.branch.does.not.exist", StringEscapeUtils.escapeHtml(repoName), StringEscapeUtils.escapeHtml(mainBranch));
    }

    @Override
    protected String getAdviceKey() {
        return "git.error.main.branch.does.not.exist.advice";
    }
}

/*
 * Signals that merge requests are not enabled for a GitLab project, placing the project name into
 * a localized message.
 */
package com.galdatix.jira.git.exception;

public class MergeRequestsNotEnabledException extends GitPluginException {

    /**
     * Stays empty when the exception is built from a wrapped cause, so the message then names no
     * project.
     */
    private String gitlabProjectName = "";

    public MergeRequestsNotEnabledException(String gitlabProjectName) {
        super();
        this.gitlabProjectName = gitlabProjectName;
    }

    public MergeRequestsNotEnabledException(Exception e) {
        super(e);
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.gitlab.merge-requests-not-enabled", this.gitlabProjectName);
    }

    @Override
    protected String getAdviceKey() {
        return null;
    }
}

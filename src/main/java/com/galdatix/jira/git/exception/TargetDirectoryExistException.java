/*
 * Reports that a target directory already exists, and names its absolute path in the localized
 * message.
 */
package com.galdatix.jira.git.exception;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

public class TargetDirectoryExistException extends GitPluginException {
    private File path;

    public TargetDirectoryExistException(File path) {
        this.path = path;
    }

    @Override
    public String getMessage() {
        // A relative path is shown resolved against the working directory, then HTML-escaped so it
        // displays as plain text.
        return getText("git.error.target.directory.exists", StringEscapeUtils.escapeHtml(path.getAbsolutePath()));
    }

    @Override
    protected String getAdviceKey() {
        return "git.error.target.directory.exists.advice";
    }
}

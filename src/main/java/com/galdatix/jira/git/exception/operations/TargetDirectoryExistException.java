/*
 * Reports that a target directory already exists; the message names its absolute path, and the
 * advice comes from a fixed key.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.GitPluginException;

import java.io.File;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class TargetDirectoryExistException extends GitPluginException {

	private File path;

	public TargetDirectoryExistException(File path) {
		this.path = path;
	}

	@Override
	public String getMessage() {
		// The path is turned into its absolute form and HTML-escaped before insertion, so a
		// relative path is shown in full.
		return getText("git.error.target.directory.exists", StringEscapeUtils.escapeHtml(path.getAbsolutePath()));
	}

	@Nonnull
	@Override
	protected String getAdviceKey() {
		return "git.error.target.directory.exists.advice";
	}
}

/*
 * Reports a repository that has no project mapping, naming it by its display name in the message,
 * with a fixed advice key.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class EmptyProjectMappingException extends GitPluginException {
    private final String displayName;

    public EmptyProjectMappingException(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getMessage() {
        // The name is HTML-escaped before insertion, so a name like "a<b" appears as "a&lt;b"
        // instead of markup.
        return getText("git.error.empty.project.mapping", StringEscapeUtils.escapeHtml(displayName));
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.empty.project.mapping.advice";
    }
}

/*
 * Reports a tags filter pattern that was rejected, under the shared update-repository title.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidTagsFilterPatternException extends GitPluginException {
    private String tagsFilter;

    public InvalidTagsFilterPatternException(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        // Returns translated text with the pattern already inserted rather than a bare key, so the
        // value is finished wording that names the filter.
        return getText("git.import.error.invalid.tags.filter.wrong-pattern", tagsFilter);
    }
}

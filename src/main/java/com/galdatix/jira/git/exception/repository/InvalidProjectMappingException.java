/*
 * Reports project ids that could not be mapped, under the shared update-repository title.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class InvalidProjectMappingException extends GitPluginException {
    private Collection<Long> ids;

    public InvalidProjectMappingException(Collection<Long> ids) {
        this.ids = ids;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // The ids are joined with a comma and a space into the advice text, so ids 3 and 7 give
        // "3, 7" in the collection's own iteration order.
        return getText("git.import.error.invalid.project.ids", StringUtils.join(ids, ", "));
    }
}

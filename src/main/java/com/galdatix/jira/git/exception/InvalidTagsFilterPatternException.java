/*
 * Reports a tags filter whose pattern is wrong, putting the raw filter text into the message with
 * no advice key.
 */
package com.galdatix.jira.git.exception;

public class InvalidTagsFilterPatternException extends GitPluginException {

    private String tagsFilter;

    public InvalidTagsFilterPatternException(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.invalid.tags.filter.wrong-pattern", tagsFilter);
    }

    @Override
    protected String getAdviceKey() {
        return null;
    }
}

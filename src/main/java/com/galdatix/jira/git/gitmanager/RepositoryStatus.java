/*
 * Holds one immutable status result, mostly built by GitManagerStatusCalculator. The nested Type
 * pairs each state with an i18n key and a CSS lozenge class for display. buildStatusTitle turns a
 * status into its title text: the error text for ERROR and WARNING, a localised start date with a
 * rounded percentage for INDEXING, and an empty string otherwise.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.revisions.RevisionIndexer;

/**
 * Describes the current status of a git repository: a status type, an error message
 * and an optional i18n key of a details message.
 */
public class RepositoryStatus {

    private final Type type;
    private final GitManager.ErrorMessage errorMessage;
    private final String detailsMessageKey;

    public enum Type {

        UPDATED("git.repository.status.updated", "aui-lozenge-success"),
        INDEXING("git.repository.status.indexing", "aui-lozenge-current"),
        ERROR("git.repository.status.error", "aui-lozenge-error"),
        /**
         * WARNING reuses the ERROR label key but has a different lozenge class.
         */
        WARNING("git.repository.status.error", "aui-lozenge-current"),
        DISABLED("git.repository.status.disabled", "aui-lozenge-complete"),
        NOT_FOUND("git.repository.status.notfound", "aui-lozenge-complete"),
        SCANNING("git.repository.status.scanning", "aui-lozenge-current"),
        /**
         * QUEUED has no lozenge class.
         */
        QUEUED("git.repository.status.queued", "");

        private String key;
        private String cls;

        Type(String key, String cls) {
            this.key = key;
            this.cls = cls;
        }

        public String getKey() {
            return key;
        }

        public String getCls() {
            return cls;
        }
    }

    /**
     * Leaves the details key null.
     */
    public RepositoryStatus(final Type type, final GitManager.ErrorMessage errorMessage) {
      this(type, errorMessage, null);
    }

    public RepositoryStatus(final Type type, final String message, final String detailsMessageKey) {
        this.type = type;
        // Wraps a plain message string in an ErrorMessageImpl.
        this.errorMessage = new AbstractGitManager.ErrorMessageImpl(message);
        this.detailsMessageKey = detailsMessageKey;
    }

    public RepositoryStatus(final Type type, final GitManager.ErrorMessage errorMessage, final String detailsMessageKey) {
        this.type = type;
        this.errorMessage = errorMessage;
        this.detailsMessageKey = detailsMessageKey;
    }

    public Type getType() {
        return type;
    }

    public GitManager.ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public String getDetailsMessageKey() {
        return detailsMessageKey;
    }

    public String buildStatusTitle(final DateTimeFormatter formatter, RevisionIndexer revisionIndexer, I18nHelper i18nHelper) {
        switch (getType()) {
            case ERROR:
            case WARNING:
                return getErrorMessage().getMessage();
            case INDEXING:
                // Rounds the indexer's progress to the nearest whole percent, so 42.6 becomes 43.
                Long pcnt = Math.round(revisionIndexer.getProgress().doubleValue());
                return i18nHelper.getText("git.inprogress.title",
                        formatter.format(revisionIndexer.getStartDate()),
                        pcnt.toString());
            default:
                return "";
        }
    }
}

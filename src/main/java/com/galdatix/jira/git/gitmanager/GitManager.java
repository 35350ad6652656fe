/*
 * Describes one managed repository entry. Kind-specific work is reached through visit with a
 * Visitor, and getRepositories flattens folders and integrations into SingleGitManager entries.
 * The other methods read or change settings, manage the active state and the last error, and give
 * access to link formats and the hosting API. COLLECT_KEYS, TOP_FILTER and DISABLED_FILTER are a
 * Guava Function and Predicates usable with Guava's transform and filter helpers.
 */
package com.galdatix.jira.git.gitmanager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;

/**
 * One managed repository entry: a single git repository, a sub-repository of a tracked folder or
 * integration, or the tracked folder / integration itself. Holds the repository settings, its
 * active state and last error; a visitor tells the kinds apart.
 */
public interface GitManager {

    /**
     * Last error of a repository, as shown in the repository list and its error log.
     */
    public interface ErrorMessage {

        /**
         * Message with its time and, where there is one, the stack trace.
         */
        String getFullMessage();

        /**
         * Only the message text, without the time or stack trace that getFullMessage adds.
         */
        String getMessage();

        RepositoryStatus.Type getErrorType();
    }

    /**
     * Maps a manager to its repository id.
     */
    public static final Function<GitManager, Integer> COLLECT_KEYS = new Function<GitManager, Integer>() {
        @Override
        public Integer apply(GitManager gitManager) {
            // Used with Guava's transform, this turns managers into their ids; a manager with a
            // null id gives a null entry.
            return gitManager.getId();
        }
    };

    /**
     * Keeps the top-level managers: those not placed under a tracked folder or integration.
     */
    public static final Predicate<GitManager> TOP_FILTER = new Predicate<GitManager>() {
        @Override
        public boolean apply(@Nullable GitManager gitManager) {
            // A null element is dereferenced here and throws a NullPointerException, so the
            // filtered collection must not contain nulls.
            return gitManager.getTrackedFolderId() == null;
        }
    };

    /**
     * Keeps the disabled managers.
     */
    public static final Predicate<GitManager> DISABLED_FILTER = new Predicate<GitManager>() {
        @Override
        public boolean apply(@Nullable GitManager gitManager) {
            // isDisabled returns a Boolean that is unboxed here, so a manager whose disabled flag
            // is null makes the predicate throw a NullPointerException.
            return gitManager.isDisabled();
        }
    };

    /**
     * Declared to throw the checked GitPluginException, so every caller must handle it or declare
     * it.
     */
    void visit(Visitor visitor) throws GitPluginException;

    /**
     * The single repositories this manager stands for: itself for a single repository, its
     * sub-repositories for a tracked folder or integration.
     */
    List<SingleGitManager> getRepositories();

    /**
     * The JGit repository, or null when the manager has none of its own.
     */
    Repository getRepository();

    Integer getId();

    GitRepository getEntity();

    /**
     * Validates and stores the given properties, then reloads the entity.
     */
    void update(GProperties properties);

    /**
     * The Info inside the returned CachedRepositoryInfo is never null.
     */
    CachedRepositoryInfo getCachedInfo();

    boolean isActive();

    String getInactiveMessage();

    void activate();

    void activateWithPing();

    void deactivate(String message);

    void deactivateByError(String message);

    void deactivateByException(Throwable ex);

    ErrorMessage getLastError();

    /**
     * The overloads take the error as text, as a Throwable or as a ready ErrorMessage;
     * clearLastError removes it.
     */
    void setLastError(String error);

    void setLastError(Throwable ex);

    void setLastError(ErrorMessage error);

    void clearLastError();

    ViewLinkFormat getViewLinkFormat();

    void setViewLinkFormat(ViewLinkFormat viewLinkFormat);

    @Nonnull
    GitLinkRenderer getLinkRenderer();

    Date getLastIndexedDate();

    void setLastIndexedDate(Date date);

    void resetLastIndexedCommitInfo();

    String getRepositoryHostingUrl();

    String getRepositoryHostingUrl(String key);

    String getRepositoryKey();

    String getRoot();

    String getOrigin();

    String getDisplayName();

    Integer getTrackedFolderId();

    void setTrackedFolderId(Integer trackedFolderId);

    Integer getSshKeyId();

    void setSshKeyId(Integer sshKeyId);

    /**
     * These settings return wrapper types, so null means not set and must be checked before
     * unboxing.
     */
    Boolean getEnableFetches();

    Boolean getSendCommitEmails();

    Integer getMaxMinsToCommitEmail();

    Boolean isRevisionIndexing();

    Integer getRevisionCacheSize();

    String getUsername();

    String getPassword();

    String getPat();

    /**
     * May be null; use getNonEmptyMainBranch where a branch name is required.
     */
    String getMainBranch();

    void setMainBranch(String mainBranch);

    /**
     * The main branch, or "master" when none is set.
     */
    String getNonEmptyMainBranch();

    String getTagsFilter();

    Boolean isRequireUserPat();

    void setRequireUserPat(Boolean isRequireUserPat);

    Boolean isDisabled();

    void setDisabled(Boolean disabled);

    Boolean isHosted();

    void setHosted(Boolean hosted);

    Boolean isSmartCommitsEnabled();

    void setSmartCommitsEnabled(Boolean smartCommitsEnabled);

    Boolean isGitViewerEnabled();

    void setGitViewerEnabled(Boolean gitViewerEnabled);

    Boolean isSourcesDiffViewEnabled();

    void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled);

    Boolean isGlobal();

    void setGlobal(Boolean global);

    Date getInitDate();

    void setInitDate(Date initDate);

    Boolean isCommitsValidationRequired();

    Boolean isDisableSslVerification();

    void setDisableSslVerification(Boolean disableSslVerification);

    Boolean isLimitGitData();

    void setLimitGitData(Boolean limitGitData);

    String getGitLabScanQueryParams();

    void setGitLabScanQueryParams(String queryParams);

    String getTfsCollection();

    void setTfsCollection(String tfsCollection);

    IntegrationType getIntegrationType();

    RepoApi getExternalRepoApi();

    /**
     * @param userPat the user's personal access token; the default credentials when empty
     */
    RepoApi getExternalRepoApi(String userPat);

    /**
     * The integration type when the repository's external API is available, else null.
     */
    IntegrationType isExternalRepoApiSupported();
}

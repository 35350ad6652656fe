/*
 * Applies edited repository settings from a GProperties object to managers. For each manager, the
 * origin is checked, missing flags are filled from the manager, the project mapping is stored and
 * the issue cache is cleared. The revision index is reset when the main branch or the indexing
 * flag changes, and then the manager is updated and an update event is fired. An aggregated
 * manager is updated first, after which several fields are nulled on the same properties object
 * before it goes to each repository, so the object passed in is changed along the way.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.atlassian.core.exception.InfrastructureException;
import com.google.common.base.Objects;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.utils.URIType;

import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateVisitor implements Visitor {

    private final MultipleGitRepositoryManager repositoryManager;
    private final IssueGitDetailsCache issueGitDetailsCache;
    private final EventService eventService;

    /**
     * Shared and mutable: the aggregate visit nulls fields on it and leavePatOrPassword may blank
     * its credentials, so the caller's object changes.
     */
    private final GProperties properties;
    private final Collection<Long> projectIds;

    private final static Logger log = LoggerFactory.getLogger(UpdateVisitor.class);

    public UpdateVisitor(MultipleGitRepositoryManager repositoryManager, IssueGitDetailsCache issueGitDetailsCache,
                         EventService eventService, GProperties properties, Collection<Long> projectIds) {
        this.issueGitDetailsCache = issueGitDetailsCache;
        this.eventService = eventService;
        this.properties = properties;
        this.projectIds = projectIds;
        this.repositoryManager = repositoryManager;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        gitManager.isDisableSslVerification();
        updateRepositoryEntry(gitManager, properties, projectIds);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        updateRepositoryEntry(gitManager, properties, projectIds);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        // For external integrations, the location and web link fields are nulled before the
        // aggregate's own update. The web link fields also stay null for its repositories.
        if (gitManager.getIntegrationType().isExternal()) {
            //For external integrations, clear the location and web link properties
            properties.setRoot(null);
            properties.setOrigin(null);
            properties.setWebLinkType(null);
            properties.setFileAddedFormat(null);
            properties.setFileDeletedFormat(null);
            properties.setFileModifiedFormat(null);
            properties.setChangesetFormat(null);
            properties.setViewFormat(null);
        }

        updateRepositoryEntry(gitManager, properties, projectIds);
        //Clear properties that must not be applied to the individual repositories
        properties.setDisplayName(null);
        properties.setRoot(null);
        properties.setOrigin(null);
        properties.setTrackedFolderId(null);
        properties.setIntegrationType(null);
        properties.setHosted(null);

        // Each repository gets the same properties object and projectIds, so the children share
        // the aggregate's project mapping.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.visit(this);
        }
    }

    /**
     * The origin is checked first: an invalid origin throws InvalidOriginException before the
     * mapping, cache, index resets and PAT blanking.
     */
    private void updateRepositoryEntry(GitManager gitManager, GProperties properties, Collection<Long> projectIds) throws GitPluginException {

        try {
            if (StringUtils.isNotEmpty(properties.getOrigin())) {
                URIType.parseUri(properties.getOrigin());
            }
        } catch (URISyntaxException use) {
            throw new InvalidOriginException(properties.getOrigin(), use);
        }

        /** Missing values fall back to the manager's current settings. */
        final boolean isGitViewerEnabled = Objects.firstNonNull(properties.isGitViewerEnabled(), gitManager.isGitViewerEnabled());
        final boolean isGlobal = Objects.firstNonNull(properties.isGlobal(), gitManager.isGlobal());

        // When a PAT is present, the username and password are blanked first, so the manager's
        // update receives the PAT without them.
        leavePatOrPassword(properties);
        // Uses the manager's current display name, read before gitManager.update applies any new
        // one.
        repositoryManager.updateProjectMapping(
                gitManager.getId(),
                gitManager.getDisplayName(),
                isGitViewerEnabled,
                isGlobal,
                projectIds);

        issueGitDetailsCache.invalidateCache(gitManager.getId());
        // Both reset checks compare the manager's current state with the new properties, so they
        // must run before gitManager.update overwrites that state.
        mayBeResetRepo(gitManager, properties);
        mayBeResetRepoIndex(gitManager, properties);

        gitManager.update(properties);
        gitManager.setDisableSslVerification(properties.isDisableSslVerification());


        eventService.fireEvent(Event.update(gitManager.getId()));
    }

    private void leavePatOrPassword(GProperties properties) {
        if (StringUtils.isNotEmpty(properties.getPat())) {
            properties.setUsername("");
            properties.setPassword("");
        }
    }

    private void mayBeResetRepo(GitManager gitManager, GProperties properties) {
        String newMainBranch = properties.getMainBranch();
        // An empty branch counts as master. With a current branch of master, no branch given means
        // no reset, while develop resets the revision indexes.
        newMainBranch = StringUtils.isEmpty(newMainBranch) ? "master" : newMainBranch;

        if (!gitManager.getNonEmptyMainBranch().equals(newMainBranch)) {
            try {
                repositoryManager.resetRevisionIndexesForARepo(gitManager);
            } catch (Exception e) {
                // Any failure of the reset is rethrown unchecked, which stops the update before
                // gitManager.update and the event.
                throw new InfrastructureException("Could not remove repository index", e);
            }
        }
    }

    /**
     * Package-private. A reset happens only on a real switch, from true to false or from false to
     * true; a null on either side leaves the index alone.
     */
    void mayBeResetRepoIndex(GitManager gitManager, GProperties properties) {

        Boolean isRevisionIndexingBefore = gitManager.isRevisionIndexing();
        Boolean isRevisionIndexingAfter = properties.getRevisionIndexing();

        if (Boolean.TRUE.equals(isRevisionIndexingBefore) && Boolean.FALSE.equals(isRevisionIndexingAfter) ||
                Boolean.FALSE.equals(isRevisionIndexingBefore) && Boolean.TRUE.equals(isRevisionIndexingAfter)) {

            try {
                repositoryManager.resetRevisionIndexesForARepo(gitManager);
            } catch (Exception e) {
                throw new InfrastructureException("Could not remove repository index", e);
            }
        }
    }

}

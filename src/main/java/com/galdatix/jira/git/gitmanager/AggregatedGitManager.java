/*
 * Serves as the base for repository managers that hold no local Git repository of their own and
 * instead stand for a group of sub-repositories kept in a shared registry. Children are found on
 * each call by asking the registry for every single-repository manager and keeping those whose
 * tracked-folder id equals this manager's id, so the registry is the only source of membership.
 * The constructor builds an external API client from the stored entity's properties with defaults
 * filled in, and afterUpdate rebuilds that client from this manager's own getters. Error clearing
 * and the last-indexed date combine this manager's state with its children's, while hosting,
 * repository keys and folder nesting are refused or reported as absent.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.ConfigurationImportException;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.Repository;

public abstract class AggregatedGitManager extends AbstractGitManager implements GitManager {

    /**
     * Shared registry of all managers; children are looked up through it each time rather than
     * stored here.
     */
    protected final GitManagerRegistry registry;
    protected final ExternalServiceFactory externalServiceFactory;
    /**
     * Not final, because afterUpdate replaces it whenever settings change, so a reference held
     * elsewhere can go stale; getExternalApiService returns the current one.
     */
    protected ExternalApiService externalApiService;

    /**
     * Keeps only the single-repository managers whose tracked-folder id equals the given id, which
     * is how children are matched to a parent. The comparison uses Integer.equals, so a manager
     * whose tracked-folder id is null never matches.
     */
    public static class SubRepositoriesFilter implements Predicate<SingleGitManager> {
        private Integer trackedFolderId;

        public SubRepositoriesFilter(Integer trackedFolderId) {
            this.trackedFolderId = trackedFolderId;
        }

        @Override
        public boolean apply(SingleGitManager managedRepository) {
            return trackedFolderId.equals(managedRepository.getTrackedFolderId());
        }
    }

    public AggregatedGitManager(GitRepository entity,
                                GitRepositoryDao dao,
                                ViewLinkFormatDao viewLinkFormatDao,
                                CachedRepositoryInfo cachedInfo,
                                ApplicationProperties applicationProperties,
                                GitManagerRegistry registry,
                                ExternalServiceFactory externalServiceFactory,
                                I18nManager i18nManager) {
        super(entity, dao, viewLinkFormatDao, cachedInfo, applicationProperties, i18nManager);
        this.registry = registry;
        this.externalServiceFactory = externalServiceFactory;

        // Properties are read from the entity and any gaps are filled with defaults before the
        // client is built, so externalApiService is set before any other method of the manager
        // runs.
        GitProperties props = new GitProperties();
        GProperties.Util.fillProperties(props, entity);
        GProperties.Util.fillDefaults(props);
        externalApiService = externalServiceFactory.buildApi(new ExternalServiceFactory.ExternalServiceProperties(props));
    }

    GitManagerRegistry getRegistry() {
        return registry;
    }

    @Override
    public List<SingleGitManager> getRepositories() {
        // Filtered afresh on every call and copied into a new list, so the result reflects the
        // registry at call time and callers may change it without touching the registry. For id 7,
        // a sub-repository with tracked-folder id 7 is included and one with 8 is not.
        return new ArrayList<>(Collections2.filter(
                getRegistry().getSingleGitManagerList(), new SubRepositoriesFilter(getId())));
    }

    @Override
    public void clearLastError() {
        super.clearLastError();
        // The error is cleared on this manager first, then on each child the registry currently
        // reports.
        for (SingleGitManager repo : getRepositories()) {
            repo.clearLastError();
        }
    }

    @Override
    public Repository getRepository() {
        // An aggregate has no local JGit repository, so this returns null and callers must handle
        // that.
        return null;
    }

    @Override
    protected void checkUpdate(GProperties properties) {
        // Rejects imported settings that would make the aggregate hosted, move its root, put it
        // under another folder or switch its integration type; a null value for any of these means
        // unchanged and passes.
        if (Boolean.TRUE.equals(properties.isHosted())) {
            throw new ConfigurationImportException("Can't be hosted");
        }
        if (null != properties.getRoot() && !properties.getRoot().equals(entity.getRoot())) {
            throw new ConfigurationImportException("Root can't be changed");
        }
        if (null != properties.getTrackedFolderId()) {
            throw new ConfigurationImportException("TrackedFolderId can't be set");
        }
        if (null != properties.getIntegrationType() &&
                properties.getIntegrationType() != entity.getIntegrationType()) {
            throw new ConfigurationImportException("Integration type can't be changed");
        }
    }

    @Override
    protected void afterUpdate(GProperties properties) {
        super.afterUpdate(properties);
        // Rebuilt from this manager's getters rather than from the entity, after
        // super.afterUpdate. A new origin or new credentials, token, scan query or collection
        // reach the external API only through this rebuild.
        externalApiService = externalServiceFactory.buildApi(new ExternalServiceFactory.ExternalServiceProperties(this));
    }

    @Override
    public void setLastIndexedDate(Date date) {
        super.setLastIndexedDate(date);
    }

    @Override
    public Date getLastIndexedDate() {
        // Starts from this manager's own date and moves it forward to the latest child date; a
        // null own date is returned without looking at children, and children with no date are
        // skipped. With an own date of day 1 and children dated day 3 and day 2, the result is day
        // 3.
        Date theNearestReindexDate = super.getLastIndexedDate();
        if (null != theNearestReindexDate) {
            for (SingleGitManager subRepo : getRepositories()) {
                Date lastIndexedDate = subRepo.getLastIndexedDate();
                if (null != lastIndexedDate) {
                    if (theNearestReindexDate.before(lastIndexedDate)) {
                        theNearestReindexDate = lastIndexedDate;
                    }
                }
            }
        }
        return theNearestReindexDate;
    }

    @Override
    public String getRepositoryHostingUrl() {
        return null;
    }

    @Override
    public String getRepositoryHostingUrl(String key) {
        return null;
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        // An aggregate cannot itself be placed under a tracked folder, which keeps nesting one
        // level deep.
        throw new UnsupportedOperationException("Folder depth above than 1 not allowed");
    }

    @Override
    public Integer getTrackedFolderId() {
        // Read straight from the entity; checkUpdate refuses to set it through imports.
        return entity.getTrackedFolderId();
    }

    @Override
    public Boolean isHosted() {
        // Fixed to false, matching checkUpdate, which rejects a hosted flag of true.
        return false;
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return false;
    }

    @Override
    public String getRepositoryKey() {
        return null;
    }

    @Override
    public void setHosted(Boolean hosted) {
        throw new UnsupportedOperationException("Hosting not supported");
    }

    /**
     * Left abstract so each concrete aggregate calls the visitor overload for its own type, which
     * lets the registry's collectors sort managers by kind.
     */
    @Override
    public abstract void visit(Visitor visitor) throws GitPluginException;

    /**
     * Returns the client current at call time; afterUpdate may have swapped it for a new one.
     */
    public ExternalApiService getExternalApiService() {
        return externalApiService;
    }
}

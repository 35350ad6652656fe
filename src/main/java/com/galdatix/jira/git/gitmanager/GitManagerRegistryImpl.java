/*
 * Keeps every Git manager in a concurrent map keyed by repository id and builds managers from
 * stored repository records. Loading picks the manager kind from the record: an integration type
 * gives an external-service or tracked-folder aggregate, a tracked-folder id gives a
 * sub-repository that needs its parent record, and otherwise a plain single repository; each new
 * manager is activated before it is stored. init must be called with the SSH factory first, or
 * every load fails and returns null. Lists by kind are gathered by walking all managers with a
 * collector visitor, and resets deactivate and drop a manager, usually clearing its cached
 * revision info as well.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.cache.CacheManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.alnodex.common.git.diff.DiffUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.ao.model.NullGitRepository;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.exception.NotInitializedGitRepositoryException;
import com.galdatix.jira.git.gitmanager.visitors.AggregatedGitManagerCollector;
import com.galdatix.jira.git.gitmanager.visitors.SingleGitManagerCollector;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.ProxyManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class GitManagerRegistryImpl implements GitManagerRegistry {

    private static final Logger log = Logger.getLogger(GitManagerRegistry.class);

    /**
     * Not final: a full reload replaces the whole map at once instead of editing it, so readers
     * see either the old set or the new one.
     */
    private ConcurrentHashMap<Integer, GitManager> managers = new ConcurrentHashMap<>();
    private final GitRepositoryDao repositoryDao;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final CacheManager cacheFactory;
    private final KeyManager keyManager;
    /**
     * Set by init rather than the constructor; loadManager refuses to build any manager while it
     * is null.
     */
    private SshSessionFactoryFactory sshSessionFactoryFactory;
    private final JiraUtils jiraUtils;
    private final ApplicationProperties applicationProperties;
    private final ViewLinkFormatDao viewLinkFormatDao;
    private final ProxyManager proxyManager;
    private final DiffUtils diffUtils;
    private final ExternalServiceFactory externalServiceFactory;
    private final I18nManager i18nManager;
    private final GlobalSettingsManager globalSettingsManager;

    public GitManagerRegistryImpl(final GitRepositoryDao repositoryDao,
        IndexedRevisionsCacheManager indexedRevisionsCacheManager,
        final CacheManager cacheFactory,
        final KeyManager keyManager,
        final JiraUtils jiraUtils,
        final ApplicationProperties applicationProperties,
        final ViewLinkFormatDao viewLinkFormatDao,
        final ProxyManager proxyManager,
        final DiffUtils diffUtils,
        final ExternalServiceFactory externalServiceFactory,
        final I18nManager i18nManager,
        final GlobalSettingsManager  globalSettingsManager) {
        this.repositoryDao = repositoryDao;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.cacheFactory = cacheFactory;
        this.keyManager = keyManager;
        this.jiraUtils = jiraUtils;
        this.applicationProperties = applicationProperties;
        this.viewLinkFormatDao = viewLinkFormatDao;
        this.proxyManager = proxyManager;
        this.diffUtils = diffUtils;
        this.externalServiceFactory = externalServiceFactory;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nManager = i18nManager;
    }

    public void init(SshSessionFactoryFactory sshSessionFactoryFactory) {
        this.sshSessionFactoryFactory = sshSessionFactoryFactory;
    }
    @Deprecated
    @VisibleForTesting
    public Map<Integer, GitManager> loadGitManagersFromDatabase() {

        // Managers are built into a separate map and swapped in only at the end, so a partly
        // loaded set is never visible through managers.
        ConcurrentHashMap<Integer, GitManager> tmpManagers = new ConcurrentHashMap<>();
        List<GitRepository> allRepositories = repositoryDao.getAll();
        // Indexed by id so each record's parent is found without another DAO call; Guava's
        // uniqueIndex throws if two records share an id.
        Map<Integer, GitRepository> allReposById = Maps.uniqueIndex(allRepositories, new Function<GitRepository, Integer>() {
            @Nullable
            @Override
            public Integer apply(@Nullable GitRepository input) {
                return input.getID();
            }
        });
        for (GitRepository repository : allRepositories) {
            // For a top-level record the tracked-folder id is null, the lookup yields null, and
            // loadManager accepts a null parent for records that need none.
            loadManager(repository, allReposById.get(repository.getTrackedFolderId()), tmpManagers);
        }
        managers = tmpManagers;
        // Given the full list of stored records so the revision cache can be matched against what
        // is stored now.
        indexedRevisionsCacheManager.invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(allRepositories);
        return managers;
    }

    public Collection<GitManager> getGitManagerList() {
        // A live view of the current map's values, not a copy: it follows later adds and removes,
        // but a full reload swaps in a new map that this view does not follow.
        return managers.values();
    }

    public Collection<GitManager> getTopManagersList() {
        // Also a live filtered view over the current map, using the filter defined on GitManager.
        return Collections2.filter(managers.values(), GitManager.TOP_FILTER);
    }

    public Collection<SingleGitManager> getSingleGitManagerList() {
        // Each manager calls back into the collector with its own type, so the collector can keep
        // just the single-repository managers.
        SingleGitManagerCollector collector = new SingleGitManagerCollector();
        visit(collector);
        return collector.getResult();
    }

    @Override
    public Collection<AggregatedGitManager> getAggregatedGitManagerList() {
        AggregatedGitManagerCollector collector = new AggregatedGitManagerCollector();
        visit(collector);
        return collector.getResult();
    }

    private void visit(Visitor collector) {
        for (GitManager gitManager : managers.values()) {
            try {
                // A failure on one manager is logged and skipped, so the walk goes on and the
                // result may lack that manager.
                gitManager.visit(collector);
            } catch (GitPluginException e) {
                log.error("Error while iterating managers");
            }
        }
    }

    public void addRepository(GitManager manager) {
        // Replaces any manager already stored under the same id without deactivating it.
        managers.put(manager.getId(), manager);
    }

    public <T extends GitManager> T getGitManager(int id) {
        // Unchecked cast: a caller expecting the wrong type gets a ClassCastException at its own
        // assignment, and an unknown id gives null.
        return (T) managers.get(id);
    }

    public void resetGitManager(int id) {
        // The public reset also drops the cached revision info for the id.
        resetGitManager(id, true);
    }

    private void resetGitManager(int id, boolean resetIndexedRevisionsCacheManager) {
        final GitManager repository = managers.get(id);
        if (repository == null) {
            return;
        }
        // The manager is deactivated with a localized reason before it leaves the map.
        repository.deactivate(i18nManager.getText("git.repository.inactive.reset"));
        managers.remove(id);
        // resetAndLoadGitManager passes false so the cached info survives and the reload reuses it
        // through putIfAbsent.
        if (resetIndexedRevisionsCacheManager) {
            indexedRevisionsCacheManager.remove(id);
        }
    }

    public GitManager loadGitManager(int repoId) throws NoSuchRepoException {
        final GitRepository repository = repositoryDao.getById(repoId);
        // The DAO may return a NullGitRepository placeholder as well as null; both count as a
        // missing repository.
        if (repository == null || repository instanceof NullGitRepository) {
            throw new NoSuchRepoException(repoId);
        }
        GitRepository parentRepository = null;
        if (repository.getTrackedFolderId() != null) {
            parentRepository = repositoryDao.getById(repository.getTrackedFolderId());
            // A missing parent becomes null here, and loadManager then fails for a sub-repository
            // record.
            if (parentRepository instanceof NullGitRepository) {
                parentRepository = null;
            }
        }
        return loadManager(repository, parentRepository, managers);
    }

    public void resetAndLoadGitManager(int repoId) throws NoSuchRepoException {
        // Resetting first empties the slot, so putIfAbsent in loadManager stores the new manager
        // instead of returning the old one.
        resetGitManager(repoId, false);
        loadGitManager(repoId);
    }

    <T extends GitManager> T loadManager(GitRepository repository, GitRepository parentRepository,
                                      ConcurrentHashMap<Integer, GitManager> managersMap) {
        // Every exception, including a missing parent or missing SSH factory, is logged and turned
        // into a null return, so loadGitManager can also return null.
        try {
            if (sshSessionFactoryFactory == null) {
                throw new NotInitializedGitRepositoryException();
            }
            int id = repository.getID();

            // The cache entry is created only when none exists, so a reload keeps the cached info
            // already held for the id.
            indexedRevisionsCacheManager.putIfAbsent(id, new CachedRepositoryInfo(id));

            GitManager manager;
            IntegrationType integrationType = repository.getIntegrationType();
            // The integration type is checked before the tracked-folder id, so a record with both
            // becomes an aggregate.
            if (integrationType != null) {
                if (integrationType.isExternal()) {
                    manager = new ExternalServiceGitManager(repository, repositoryDao, viewLinkFormatDao,
                            indexedRevisionsCacheManager.get(id), applicationProperties, this,
                            externalServiceFactory, i18nManager);
                } else {
                    manager = new TrackedFolderManager(repository, repositoryDao, viewLinkFormatDao,
                            indexedRevisionsCacheManager.get(id), applicationProperties, this,
                            externalServiceFactory, i18nManager);
                }
            } else  if (null != repository.getTrackedFolderId()) {
                if (parentRepository == null) {
                    // The exception carries the parent's id, not this record's.
                    throw new NoSuchRepoException(repository.getTrackedFolderId());
                }
                manager = new SubGitManager(repository, parentRepository,
                        repositoryDao,
                        viewLinkFormatDao,
                        proxyManager,
                        indexedRevisionsCacheManager.get(id),
                        cacheFactory, sshSessionFactoryFactory,
                        applicationProperties, jiraUtils,
                        diffUtils, externalServiceFactory, i18nManager, globalSettingsManager);
            } else {
                manager = new SingleGitManagerImpl(repository, repositoryDao,
                        viewLinkFormatDao,
                        proxyManager,
                        indexedRevisionsCacheManager.get(id),
                        cacheFactory,
                        sshSessionFactoryFactory,
                        applicationProperties,
                        jiraUtils, diffUtils, i18nManager, globalSettingsManager);
            }
            // Activation happens before storing, so a manager that loses the putIfAbsent race has
            // still been activated.
            manager.activate();
            GitManager existent = managersMap.putIfAbsent(id, manager);
            // When another manager already holds the id, that one is returned and the new one is
            // not stored.
            return (null != existent) ? (T) existent : (T) manager;
        } catch (Exception ex) {
            log.error("Can't load gitManager", ex);
            return null;
        }
    }
}

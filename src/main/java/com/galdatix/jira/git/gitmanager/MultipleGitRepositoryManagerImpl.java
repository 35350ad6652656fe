/*
 * Manages the whole lifecycle of the plugin's Git repositories. It creates and persists them,
 * clones or initialises them on disk, updates their settings, maps them to projects and SSH keys,
 * indexes them and removes them. Database rows go through the repository DAO, while live manager
 * objects come from the registry, so most write paths save first and then reload the manager by
 * id. Updates and removals are done by visitor objects that are handed the collaborators they
 * need, and changes are announced through events from the event service factory. setupRepository
 * drives the clone path: it reserves a row, derives the root, clones or initialises, and applies
 * the full update before firing one create event.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.common.apache.B3HttpClientConnectionFactory;
import com.alnodex.common.git.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.dao.RepositoryWatcherDao;
import com.galdatix.jira.git.ao.dao.UserPatDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.async.BigReindexTask;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.cluster.event.DummyEventService;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.exception.InvalidRemoteOperationException;
import com.galdatix.jira.git.exception.UnknownErrorException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.operations.TargetDirectoryExistException;
import com.galdatix.jira.git.exception.params.UnexistentSshKey;
import com.galdatix.jira.git.exception.repository.EmptyProjectMappingException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.exception.repository.NonUniqueRepositoryKeyException;
import com.galdatix.jira.git.gitmanager.visitors.AsyncIndexVisitor;
import com.galdatix.jira.git.gitmanager.visitors.IndexVisitor;
import com.galdatix.jira.git.gitmanager.visitors.RemoveVisitor;
import com.galdatix.jira.git.gitmanager.visitors.SyncIndexVisitor;
import com.galdatix.jira.git.gitmanager.visitors.UpdateProjectMappingVisitor;
import com.galdatix.jira.git.gitmanager.visitors.UpdateVisitor;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.ssh.bean.SshKey;
import com.galdatix.jira.git.ssh.factories.GitPluginSshSessionFactory;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactoryImpl;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.ProxyManager;
import com.galdatix.jira.git.utils.URIType;
import com.galdatix.jira.git.utils.ValidationUtil;
import com.galdatix.jira.git.utils.cache.IntArraySetKey;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;
import com.galdatix.jira.git.weblinks.WebLinkTypeManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.internal.storage.file.BinaryFileRemover;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class MultipleGitRepositoryManagerImpl implements MultipleGitRepositoryManager {

    private static Logger log = Logger.getLogger(MultipleGitRepositoryManagerImpl.class);

    /**
     * Keeps only repositories whose commits may appear on the commit tab: non-null, not disabled
     * and active. It is used through Collections2.filter, which gives a lazy view, so it is
     * evaluated while the result is iterated rather than once up front.
     */
    private static Predicate<SingleGitManager> REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE = new Predicate<SingleGitManager>() {
        @Override
        public boolean apply(SingleGitManager repo) {
            return repo != null && !repo.isDisabled() && repo.isActive();
        }
    };


    /**
     * REPO_PROPERTY below is built from this prefix and reads "jira.plugins.git.repo".
     */
    public static final String APP_PROPERTY_PREFIX = "jira.plugins.git";
    public static final String REPO_PROPERTY = APP_PROPERTY_PREFIX + ".repo";
    public static final String LAST_REPO_ID = "last.repo.id";

    private final ProxyManager proxyManager;

    private final CodeReviewDao reviewCommentsDao;

    /**
     * Holds the loaded manager objects. Every list and lookup method in this class delegates to
     * it, and the constructor initialises it with the SSH session factory factory.
     */
    private final GitManagerRegistry registry;

    private final ProjectMappingManager projectMappingManager;

    private final GitRepositoryDao repositoryDao;

    private final UserPatDao userPatDao;

    private final ViewLinkFormatDao viewLinkFormatDao;

    private final RepositoryWatcherDao repositoryWatcherDao;


    /**
     * Receives the tracked-folder reindex task from addAggregatedManager, together with the async
     * flag that says how it should run.
     */
    private final AsyncProcessor asyncProcessor;

    /**
     * Per-issue Git details cache. It is invalidated for a repository whenever that repository's
     * last indexed revisions are cleared, and it is handed to the update and remove visitors.
     */
    private final IssueGitDetailsCache globalIssueGitDetailsCache;

    /**
     * Supplies the SSH session factories for clones: a common-key factory when no key is
     * associated, otherwise a factory bound to one key.
     */
    private final SshSessionFactoryFactory sshSessionFactoryFactory;

    private final I18nManager i18nManager;

    private final AnalysersHistoryCache analysersHistoryCache;

    private final WebLinkTypeManager webLinkTypeManager;
    /**
     * Yields the event service used to announce create and update events. Removal passes its
     * service into RemoveVisitor instead of firing events here.
     */
    private final EventServiceFactory eventServiceFactory;

    private final JiraHome jiraHome;
    private final KeyManager keyManager;
    private final JiraUtils jiraUtils;
    private final GlobalSettingsManager globalSettingsManager;
    private final ClusterManager clusterManager;
    /**
     * Passed to the tracked-folder BigReindexTask along with whether Jira runs clustered.
     */
    private final ClusterLockManager lockManager;
    /**
     * Protected and non-final, unlike most collaborators. Reads inside this class go through
     * getExternalServiceFactory().
     */
    protected ExternalServiceFactory externalServiceFactory;
    /**
     * Resolved lazily by getRevisionIndexer(). The code that uses it checks for null, so a missing
     * component does not stop revision resets.
     */
    private RevisionIndexer revisionIndexer;
    private IndexedRevisionsCacheManager indexedRevisionsCacheManager;

    /**
     * Volatile, so a change made on another thread is seen by the next addAggregatedManager call,
     * which reads it twice.
     */
    protected volatile boolean isTrackedFoldersAsync = true;

    @VisibleForTesting
    SshSessionFactoryFactory createSshSessionFactoryFactory(KeyManager theKeyManager) {
        return new SshSessionFactoryFactoryImpl(this, theKeyManager);
    }

    /**
     * Each call retries the OSGi lookup until it yields a non-null component; after that the
     * cached instance is returned.
     */
    RevisionIndexer getRevisionIndexer() {
        // looked up lazily from OSGi on first use
        if (revisionIndexer == null) {
            revisionIndexer = ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexer.class);
        }
        return revisionIndexer;
    }

    /**
     * Same lazy lookup as getRevisionIndexer. Only the RemoveVisitor built in removeRepository
     * uses it.
     */
    IndexedRevisionsCacheManager getIndexedRevisionsCacheManager() {
        if (null == indexedRevisionsCacheManager) {
            indexedRevisionsCacheManager = ComponentAccessor.getOSGiComponentInstanceOfType(IndexedRevisionsCacheManager.class);
        }
        return indexedRevisionsCacheManager;
    }

    @VisibleForTesting
    EventServiceFactory getEventServiceFactory() {
        return eventServiceFactory;
    }

    @VisibleForTesting
    public void setRevisionIndexer(RevisionIndexer revisionIndexer) {
        this.revisionIndexer = revisionIndexer;
    }

    @VisibleForTesting
    ExternalServiceFactory getExternalServiceFactory() {
        return externalServiceFactory;
    }

    public MultipleGitRepositoryManagerImpl(JiraHome jiraHome, ProjectMappingManager projectMappingManager,
                                            ProxyManager proxyManager,
                                            GitRepositoryDao repositoryDao, UserPatDao userPatDao,
                                            ViewLinkFormatDao viewLinkFormatDao, CodeReviewDao reviewCommentsDao,
                                            RepositoryWatcherDao repositoryWatcherDao,
                                            IssueGitDetailsCache issueGitDetailsTagsCache,
                                            KeyManager keyManager, EventServiceFactory eventServiceFactory,
                                            GitManagerRegistry registry, ExternalServiceFactory externalServiceFactory,
                                            AsyncProcessor asyncProcessor, I18nManager i18nManager,
                                            JiraUtils jiraUtils, AnalysersHistoryCache analysersHistoryCache,
                                            GlobalSettingsManager globalSettingsManager, ClusterManager clusterManager,
                                            ClusterLockManager lockManager, WebLinkTypeManager webLinkTypeManager) {
        this.jiraHome = jiraHome;
        this.projectMappingManager = projectMappingManager;
        this.proxyManager = proxyManager;
        this.repositoryDao = repositoryDao;
        this.userPatDao = userPatDao;

        this.viewLinkFormatDao = viewLinkFormatDao;
        this.reviewCommentsDao = reviewCommentsDao;
        this.repositoryWatcherDao = repositoryWatcherDao;
        this.registry = registry;
        this.globalIssueGitDetailsCache = issueGitDetailsTagsCache;
        this.keyManager = keyManager;
        this.externalServiceFactory = externalServiceFactory;
        // Must be created before registry.init below, which receives it.
        sshSessionFactoryFactory = createSshSessionFactoryFactory(keyManager);
        this.i18nManager = i18nManager;
        this.analysersHistoryCache = analysersHistoryCache;
        this.webLinkTypeManager = webLinkTypeManager;
        registry.init(sshSessionFactoryFactory);

        this.eventServiceFactory = eventServiceFactory;
        this.asyncProcessor = asyncProcessor;
        this.jiraUtils = jiraUtils;
        this.globalSettingsManager = globalSettingsManager;
        this.clusterManager = clusterManager;
        this.lockManager = lockManager;

        // HttpTransport holds the connection factory statically, so this replaces it for every
        // JGit HTTP transport in the process, not only for this manager.
        HttpTransport.setConnectionFactory(new B3HttpClientConnectionFactory());
    }


    @Deprecated
    @VisibleForTesting
    public Map<Integer, GitManager> loadGitManagersFromDatabase() {
        return registry.loadGitManagersFromDatabase();
    }

    public <T extends GitManager> T createRepository(final GProperties properties, Collection<Long> projectIds) throws GitPluginException {
        // Checked before anything is persisted: a viewer-enabled, non-global repository with no
        // projects is rejected, and no database row is left behind.
        if (properties.isGitViewerEnabled() && !properties.isGlobal() && projectIds.isEmpty()) {
            throw new EmptyProjectMappingException(properties.getDisplayName());
        }

        // After the row exists and the manager is loaded, the SSL flag is applied and the project
        // mapping is stored under the new id.
        final T gitManager = createRepository(properties);
        gitManager.setDisableSslVerification(properties.isDisableSslVerification());
        projectMappingManager.setMappingProjectsForRepository(gitManager.getId(), projectIds);
        return gitManager;
    }

    <T extends GitManager> T createRepository(final GProperties properties) throws NoSuchRepoException {
        // The row is created first because both the event and the registry load are keyed by its
        // generated id. The cast to T is unchecked, so asking for the wrong subtype fails only
        // where the caller uses the result.
        final GitRepository repository = repositoryDao.create(properties);
        getEventServiceFactory().getService().fireEvent(Event.create(repository.getID()));

        return (T) registry.loadGitManager(repository.getID());
    }

    GitManager updateRepository(final Integer id, final GProperties properties) throws NoSuchRepoException, OperationException {
        // Missing property values are filled in before saving. The manager is then reloaded by id
        // so callers see the state that was just stored.
        GProperties.Util.fillDefaults(properties);
        repositoryDao.update(id, properties);
        return registry.loadGitManager(id);
    }

    public GitManager updateRepository(int repoId, GProperties properties, Collection<Long> projectIds) throws GitPluginException {
        return updateRepository(repoId, properties, projectIds, getEventServiceFactory().getService());
    }

    private GitManager updateRepository(int repoId, GProperties properties, Collection<Long> projectIds, EventService eventService) throws GitPluginException {
        // Derives the web link format from the properties and the registered link types, then
        // follows the same path as the explicit-format overload.
        final ViewLinkFormat viewLinkFormat = GProperties.Util.getLinkFormat(properties, webLinkTypeManager);

        return updateRepository(repoId, properties, viewLinkFormat, projectIds, eventService);
    }

    public GitManager updateRepository(int repoId, GProperties properties,
                                       ViewLinkFormat inViewLinkFormat, Collection<Long> projectIds) throws GitPluginException {
        return updateRepository(repoId, properties, inViewLinkFormat, projectIds, getEventServiceFactory().getService());
    }

    private GitManager updateRepository(int repoId, GProperties properties,
                                       ViewLinkFormat inViewLinkFormat, Collection<Long> projectIds, EventService eventService) throws GitPluginException {
        // An unknown id fails with NoSuchRepoException before any change is made.
        GitManager gitManager = getGitManager(repoId);
        if (gitManager == null) {
            throw new NoSuchRepoException(repoId);
        }

        // Order matters. The visitor applies the properties and project mapping first, and the
        // link format and SSH key are set afterwards. An unknown SSH key id therefore throws only
        // after the visitor's changes are already applied.
        gitManager.visit(new UpdateVisitor(this, globalIssueGitDetailsCache, eventService, properties, projectIds));

        setWebLinking(gitManager, inViewLinkFormat);

        setSshKey(gitManager, properties.getSshKeyId());

        return gitManager;
    }

    public void updateProjectMapping(int repoId, String repoName, boolean isGitViewerEnabled, boolean isGlobal, Collection<Long> projectIds) throws GitPluginException {
        // A null list is treated as empty, so a viewer-enabled, non-global repository then fails
        // with EmptyProjectMappingException.
        if(projectIds == null) {
            projectIds = Collections.emptyList();
        }
        if (isGitViewerEnabled && !isGlobal && projectIds.isEmpty()) {
            throw new EmptyProjectMappingException(repoName);
        }

        GitManager repository = getGitManager(repoId);

        repository.visit(
                new UpdateProjectMappingVisitor(projectMappingManager, getEventServiceFactory().getService(), isGitViewerEnabled, isGlobal, projectIds));
    }


    /**
     * A null id clears the association. A non-null id must name an existing key; otherwise
     * UnexistentSshKey is thrown and the manager keeps its previous key.
     */
    private void setSshKey(GitManager gitManager, Integer sshKeyId) throws UnexistentSshKey {
        if (null != sshKeyId) {
            if (keyManager.getKey(sshKeyId) == null) {
                throw new UnexistentSshKey(sshKeyId);
            }
        }
        gitManager.setSshKeyId(sshKeyId);
    }

    private void setWebLinking(GitManager gitManager, ViewLinkFormat inViewLinkFormat) {
        ViewLinkFormat viewLinkFormat = gitManager.getViewLinkFormat();
        // When the manager already has a format, the incoming one is merged into it with
        // fillFormatFromOther; otherwise the incoming format, possibly null, is taken as is.
        viewLinkFormat = (viewLinkFormat != null) ? viewLinkFormat.fillFormatFromOther(inViewLinkFormat) : inViewLinkFormat;
        gitManager.setViewLinkFormat(viewLinkFormat);
    }

    public List<Long> getMappingProjectsForRepository(Integer repositoryId) {
        return projectMappingManager.getMappingProjectsForRepository(repositoryId);
    }

    public Collection<SingleGitManager> getMappingRepositoriesForProject(final Long projectId, final boolean onlyEnabled) {
        final IntArraySetKey mappedRepoIds = projectMappingManager.getMappingRepositoriesForProject(projectId);
        return getMappingRepositoriesForProject(mappedRepoIds, onlyEnabled);
    }

    public Collection<SingleGitManager> getMappingRepositoriesForProject(final Set<Long> projectIds) {
        final IntArraySetKey mappedRepoIds = projectMappingManager.getMappingRepositoriesForProjects(projectIds);
        // This multi-project variant always narrows the result to repositories that pass the
        // commit-tab predicate.
        return getMappingRepositoriesForProject(mappedRepoIds, true);
    }

    /**
     * Global repositories are included for every project; others only if their id is in the mapped
     * set. With onlyEnabled, candidates are first narrowed by the commit-tab predicate. Example:
     * mapped ids {2, 5}, repositories 2, 3 (global), 5 (disabled) and 8 give 2 and 3 with
     * onlyEnabled, and 2, 3 and 5 without it.
     */
    private Collection<SingleGitManager> getMappingRepositoriesForProject(final IntArraySetKey mappedRepoIds, final boolean onlyEnabled) {
        Collection<SingleGitManager> allRepositories;
        if (onlyEnabled) {
            allRepositories = Collections2.filter(getSingleGitManagerList(), REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE);
        } else {
            allRepositories = getSingleGitManagerList();
        }

        final Collection<SingleGitManager> mappedRepositories = new ArrayList<SingleGitManager>();
        for (final SingleGitManager gitManager : allRepositories) {
            if (gitManager.isGlobal() || mappedRepoIds.contains(gitManager.getId())) {
                mappedRepositories.add(gitManager);
            }
        }

        return mappedRepositories;
    }

    /**
     * Groups single repositories by their stored SSH key id. Repositories without a key are left
     * out, so a key id appears only when at least one repository uses it. The returned map is a
     * view over the multimap built here.
     */
    public Map<Integer, Collection<SingleGitManager>> getMappingRepositoriesForSshKeys() {
        ArrayListMultimap<Integer, SingleGitManager> multimap = ArrayListMultimap.create();

        for (SingleGitManager repository : getSingleGitManagerList()) {
            Integer sshKeyId = repository.getSshKeyId();
            if (sshKeyId != null) {
                multimap.put(sshKeyId, repository);
            }
        }

        Map<Integer, Collection<SingleGitManager>> res = multimap.asMap();
        return res;
    }

    /**
     * Groups by the key recorded after cloning rather than by the stored key. Repositories whose
     * id is null are kept under a null key, which ArrayListMultimap permits.
     */
    public Map<Integer, Collection<SingleGitManager>> getOnFlyMappingRepositoriesForSshKeys() {
        ArrayListMultimap<Integer, SingleGitManager> multimap = ArrayListMultimap.create();

        for (SingleGitManager repository : getSingleGitManagerList()) {
            Integer sshKeyId = repository.getOnFlySshKeyId();
            multimap.put(sshKeyId, repository);
        }

        Map<Integer, Collection<SingleGitManager>> res = multimap.asMap();
        return res;
    }

    public Collection<SingleGitManager> getUnmappedRepositoriesBySshKeys() {
        // Runs first so that repositories still pointing at deleted keys are reset to null and are
        // counted here as unmapped.
        fixSshMappingResynchronization();

        Collection<SingleGitManager> res = new ArrayList<SingleGitManager>();
        for (SingleGitManager repository : getSingleGitManagerList()) {
            if (repository.getSshKeyId() == null) {
                res.add(repository);
            }
        }
        return res;
    }

    public Collection<SshKeyEntry> getCommonSshKeys() {

        // Returns the keys that no repository has as its stored key. The key list is copied into a
        // new ArrayList, so removing entries does not touch the key manager's collection.
        Collection<Integer> associatedKeys = getMappingRepositoriesForSshKeys().keySet();
        List<SshKeyEntry> allKeys = new ArrayList<SshKeyEntry>(keyManager.getSshList());

        // delete associated keys
        Iterator<SshKeyEntry> iter = allKeys.iterator();
        while (iter.hasNext()) {
            SshKeyEntry key = iter.next();
            if (associatedKeys.contains(key.getID())) {
                iter.remove();
            }
        }
        return allKeys;
    }

    /**
     * Finds key ids that repositories reference but the key manager no longer has, and clears them
     * on those repositories. Example: repositories use keys 3 and 5 and the existing keys are 5
     * and 7, so the deleted set is {3} and only repositories on key 3 lose their key. No events
     * are fired.
     */
    private void fixSshMappingResynchronization() {
        Set<Integer> existentKeyIds = keyManager.getSshIdsList();
        Map<Integer, Collection<SingleGitManager>> repoMapping = getMappingRepositoriesForSshKeys();
        Set<Integer> deletedKeyIds = new HashSet<Integer>(repoMapping.keySet());
        deletedKeyIds.removeAll(existentKeyIds);
        for (Integer deletedKeyId : deletedKeyIds) {
            for (GitManager gitManager : repoMapping.get(deletedKeyId)) {
                gitManager.setSshKeyId(null);
            }
        }
    }


    /**
     * Makes the given ids the set of repositories linked to the key by diffing against the current
     * mapping. Example: the key is linked to repos 1 and 2 and the request is [2, 4], so repo 1
     * loses the key, repo 4 gains it and repo 2 is untouched. Each change fires an update event,
     * and requested ids with no manager are skipped.
     */
    public void linkSshKeyAndRepositories(Integer sshKeyId, Collection<Integer> repoIds) {
        if (sshKeyId == null) {
            return;
        }

        Map<Integer, Collection<SingleGitManager>> currentRepoMappingForSshKeys = getMappingRepositoriesForSshKeys();
        Collection<SingleGitManager> currentRepoMapping = currentRepoMappingForSshKeys.get(sshKeyId);
        if (currentRepoMapping == null) {
            currentRepoMapping = new ArrayList<SingleGitManager>();
        }

        Collection<Integer> currentRepoIds = new ArrayList<Integer>();
        for (GitManager repo : currentRepoMapping) {
            currentRepoIds.add(repo.getId());
        }

        Collection<Integer> addedMappingForRepoIds = new ArrayList<Integer>(repoIds);
        addedMappingForRepoIds.removeAll(currentRepoIds);

        Collection<Integer> deletedMappingForRepoIds = new ArrayList<Integer>(currentRepoIds);
        deletedMappingForRepoIds.removeAll(repoIds);

        for (Integer repoId : deletedMappingForRepoIds) {
            getGitManager(repoId).setSshKeyId(null);
            getEventServiceFactory().getService().fireEvent(Event.update(repoId));
        }

        for (Integer repoId : addedMappingForRepoIds) {
            GitManager repository = getGitManager(repoId);
            if (repository != null) {
                repository.setSshKeyId(sshKeyId);
                getEventServiceFactory().getService().fireEvent(Event.update(repoId));
            }
        }
    }

    /**
     * Clears the key on each single repository that uses it. Unlike linkSshKeyAndRepositories, it
     * fires no update events.
     */
    public void clearSshMapping(Integer deletedSshKeyId) {
        for (GitManager gitManager : getSingleGitManagerList()) {
            Integer sshKeyId = gitManager.getSshKeyId();
            if (deletedSshKeyId.equals(sshKeyId)) {
                gitManager.setSshKeyId(null);
            }
        }
    }

    /**
     * Turns off the Git viewer for repositories that have no persisted project mapping and are not
     * global. This is the same rule that createRepository and updateProjectMapping enforce on
     * input.
     */
    public void fixGitViewerEnabledProperty() {
        Set<Integer> mappedRepositories = projectMappingManager.getPersistedRepositories();
        for (GitManager manager : getGitManagerList()) {
            if (!mappedRepositories.contains(manager.getId()) && !manager.isGlobal()) {
                manager.setGitViewerEnabled(false);
            }
        }
    }

    public void resetRevisionIndexesIfNeeded() {
        log.debug("clearRevisionIndexesIfNeed()");
        for (SingleGitManager gitManager : getSingleGitManagerList()) {
            // Only an explicit FALSE triggers a reset; a null setting is left alone.
            if (Boolean.FALSE.equals(gitManager.isRevisionIndexing())) {
                log.debug("clear revision index for repo: " + gitManager.getDisplayName());

                // A failure for one repository is logged at debug level and the loop continues
                // with the rest.
                try {
                    resetRevisionIndexesForARepo(gitManager);
                } catch (Exception e) {
                    log.debug("could not remove repository index for repo: " + gitManager.getDisplayName());
                }
            }
        }
        log.debug("clearRevisionIndexesIfNeed() success");
    }

    public void removeRepository(int repoId) {
        removeRepository(repoId, false);
    }

    public void resetRevisionIndexes(int repoId) throws IOException, IndexException, URISyntaxException {
        GitManager original = getGitManager(repoId);
        // An unknown id returns silently. The manager's child repositories are reset first, then
        // the manager itself, which is appended last.
        if (original == null) return;
        List<GitManager> gitManagers = new ArrayList<GitManager>(original.getRepositories());
        gitManagers.add(original);

        for (GitManager singleGitManager : gitManagers) {
            resetRevisionIndexesForARepo(singleGitManager);
        }
    }

    public void resetRevisionIndexesForARepo(@NotNull GitManager gitManager) throws IOException, IndexException, URISyntaxException {
        // The last indexed commit info is cleared first; the indexer's entries are then removed
        // only when an indexer could be obtained.
        clearLastIndexedRevisionsForARepo(gitManager);

        if (getRevisionIndexer() != null) {
            getRevisionIndexer().removeEntries(gitManager.getId());
        }
    }

    /**
     * Resets what the next indexing run treats as already processed: the manager's last commit
     * info, the indexed-branch map and the issue details cache for this repository.
     */
    public void clearLastIndexedRevisionsForARepo(final GitManager gitManager) {
        // reset last commit info
        gitManager.resetLastIndexedCommitInfo();
        log.debug("Cleared last commit info");
        final CachedRepositoryInfo cachedInfo = gitManager.getCachedInfo();
        final CachedRepositoryInfo.Info info = cachedInfo.getInfo();
        // The cached info may not be loaded yet, in which case there is no branch map to clear.
        if(null != info) {
            info.setIndexedBranches(Collections.<String, String>emptyMap());
        }

        // reset cached issue data
        globalIssueGitDetailsCache.invalidateCache(gitManager.getId());
    }

    public Collection<GitManager> getGitManagerList() {
        return registry.getGitManagerList();
    }

    public Collection<GitManager> getTopManagersList() {
        return registry.getTopManagersList();
    }

    public Collection<SingleGitManager> getSingleGitManagerList() {
        return registry.getSingleGitManagerList();
    }

    public Collection<AggregatedGitManager> getAggregatedGitManagerList() {
        return registry.getAggregatedGitManagerList();
    }

    @Deprecated
    @VisibleForTesting
    void addRepository(GitManager manager) {
        registry.addRepository(manager);
    }

    /**
     * Callers in this class that check the result treat null as an unknown id.
     */
    public <T extends GitManager> T getGitManager(int id) {
        return registry.<T>getGitManager(id);
    }

    public String getOriginByRoot(String root) throws IOException {
        return Util.getOriginByRoot(root);
    }


    public void removeRepository(int repoId, boolean includeFiles) {
        final GitManager manager = getGitManager(repoId);
        // An id the registry does not know still has its watcher rows and database row deleted, so
        // leftover persistent data can be removed.
        if (manager == null) {
            log.debug("Couldn't find repository " + repoId);
            repositoryWatcherDao.deleteByRepositoryId(repoId);
            repositoryDao.delete(repositoryDao.getById(repoId));
            return;
        }

        final RevisionIndexer revisionIndexer = getRevisionIndexer();

        try {
            // The visitor receives every collaborator that holds data for the repository, plus the
            // includeFiles flag. A GitPluginException is only logged, so callers get no signal
            // that removal failed.
            manager.visit(new RemoveVisitor(registry, projectMappingManager,
                    getIndexedRevisionsCacheManager(), revisionIndexer,
                    eventServiceFactory.getService(), repositoryDao, viewLinkFormatDao,
                    reviewCommentsDao, repositoryWatcherDao, globalIssueGitDetailsCache, this,
                    userPatDao, asyncProcessor, includeFiles));
        } catch (GitPluginException e) {
            log.error("Can't remove repository", e);
        }
    }

    /**
     * Creates a bare repository in the folder and closes both the Repository and the Git wrapper,
     * leaving only the files on disk.
     */
    private void runInitCommand(File folder) throws GitAPIException {
        InitCommand initCommand = Git.init();
        initCommand.setBare(true);
        initCommand.setDirectory(folder);

        try (Git git = initCommand.call()){
            git.getRepository().close();
        }
    }


    /** Clone command that applies the SSL verification setting to its child commands. */
    private static class SslAwareCommand extends CloneCommand {
        private final boolean disableSslVerification;

        public SslAwareCommand(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        @Override
        protected CloneCommand configure(TransportCommand childCommand) {
            // Runs for each transport command the clone creates, before the superclass
            // configuration. This way a disabled-verification setting is already in the new
            // repository's config when that command connects.
            configureSslVerification(childCommand, disableSslVerification);
            return super.configure(childCommand);
        }
    }

    /**
     * Clones origin as a bare repository with all branches and submodules, then stores the SSH key
     * the factory used on the repository's database row, which must already exist. Credential
     * example: PAT "t" with an empty username and a GitLab integration gives username "oauth2" and
     * password "t". The same without GitLab keeps the empty username with password "t". With no
     * PAT, the given username and password are used.
     */
    void runCloneCommand(Integer repoId, String origin, File local, final String inUsername, final String inPassword,
                         final String pat, final IntegrationType integrationType,
                         final URIType uriType, ProgressMonitor progressMonitor, Integer associatedKey,
                         boolean disavleSslVerification) throws GitAPIException {
        // for GitLab with a PAT and no username, authenticate as "oauth2"..
        final String username = StringUtils.isNotEmpty(pat)
                && StringUtils.isEmpty(inUsername) && IntegrationType.isGitLab(integrationType) ? "oauth2" : inUsername;

        // ..and override password
        final String password = StringUtils.isEmpty(pat) ? inPassword : pat;


        // Applies proxy settings through a static call before the clone opens any connection.
        ProxyManager.setProxyIfNeeded();

        CloneCommand cloneCommand = new SslAwareCommand(disavleSslVerification);
        cloneCommand.setBare(true);
        cloneCommand.setCloneAllBranches(true);
        cloneCommand.setCloneSubmodules(true);
        cloneCommand.setURI(origin);
        cloneCommand.setDirectory(local);
        // The timeout is read from the global settings on each clone, so a changed setting applies
        // to the next clone.
        cloneCommand.setTimeout(globalSettingsManager.getGitOperationsTimeout());
        if (progressMonitor != null) {
            cloneCommand.setProgressMonitor(progressMonitor);
        }
        final GitPluginSshSessionFactory sshFactory;
        // With no associated key the common-key factory is used, otherwise one bound to that key.
        // The choice also decides what getOnFlySshKey reports after the clone.
        if (null == associatedKey) {
            sshFactory = sshSessionFactoryFactory.getCommonKeyFactory();
        } else {
            sshFactory = sshSessionFactoryFactory.getSingleKeyFactory(associatedKey);
        }
        // The callback sets the chosen factory only on SSH transports; other transports are left
        // unchanged.
        cloneCommand.setTransportConfigCallback(new TransportConfigCallback() {
            @Override
            public void configure(final Transport transport) {
                if (transport instanceof SshTransport) {
                    ((SshTransport) transport).setSshSessionFactory(sshFactory);
                }
            }
        });
        // Credentials are attached only for HTTP URIs and only when a username or password is
        // present, so SSH and local clones ignore them.
        if ((StringUtils.isNotEmpty(username) || StringUtils.isNotEmpty(password)) && uriType == URIType.HTTP) {
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(username, password);
            cloneCommand.setCredentialsProvider(credentialsProvider);
        }

        try (Git git = cloneCommand.call()) {
            // closed right away: only the cloned repository on disk is needed
        }

        // Reloads the row by id and stores the key the factory used.
        // getOnFlyMappingRepositoriesForSshKeys later groups repositories by this value.
        GitRepository repository = repositoryDao.getById(repoId);
        repository.setOnFlySshKeyId(sshFactory.getOnFlySshKey());
        repositoryDao.save(repository);
    }
    /**
     * Creates and returns a fully configured repository from properties. The database row is
     * created up front so its id can name the directory. Any Throwable after that deletes the row
     * and is rethrown: GitPluginException unchanged, anything else through Throwables.propagate.
     */
    public SingleGitManager setupRepository(GProperties properties,
            Collection<Long> mappedProjectIds, ProgressMonitor progressMonitor) throws GitPluginException {
        final GitRepository gitRepository = repositoryDao.create();
        try {
            final int repoId = gitRepository.getID();
            URIType uriType = null;

            // Because && binds tighter than ||, the origin is parsed when fetches are explicitly
            // enabled on a non-hosted repository, or whenever an origin is given. uriType stays
            // null for a hosted repository with no origin, for example.
            if ((!Boolean.TRUE.equals(properties.isHosted())) && Boolean.TRUE.equals(properties.getEnableFetches())
                    || !StringUtils.isEmpty(properties.getOrigin())) {
                try {
                    uriType = URIType.parseUri(properties.getOrigin());
                } catch (URISyntaxException use) {
                    throw new InvalidOriginException(properties.getOrigin(), use);
                }
            }

            // Uniqueness is checked against all loaded repositories, since the new one has no
            // manager yet.
            if (!StringUtils.isEmpty(properties.getRepositoryKey())
                    && !isRepositoryKeyUnique(properties.getRepositoryKey(), null)) {
                throw new NonUniqueRepositoryKeyException(properties.getRepositoryKey());
            }

            // A hosted repository is set not to fetch. For others, an unset flag defaults to false
            // for a local origin and true otherwise.
            if (Boolean.TRUE.equals(properties.isHosted())) {
                properties.setEnableFetches(Boolean.FALSE);
            }
            if (null == properties.getEnableFetches()) {
                properties.setEnableFetches(uriType == URIType.LOCAL ? Boolean.FALSE : Boolean.TRUE);
            }

            final String repositoryRoot;
            try {
                // Root derivation when none is given: hosted uses a data-directory path from the
                // repository key and id; a local origin uses the origin directory itself; a remote
                // origin uses a data-directory path from the origin's humanish name and id. Only
                // newly built paths must not exist yet.
                if (StringUtils.isEmpty(properties.getRoot())) {
                    String newRepositoryRoot = null;
                    if (Boolean.TRUE.equals(properties.isHosted())) {
                        newRepositoryRoot = getRepositoryPathForName(properties.getRepositoryKey(), repoId);
                        repositoryRoot = newRepositoryRoot;
                    } else {
                        if (uriType == URIType.LOCAL) {
                            repositoryRoot = properties.getOrigin();
                        } else {
                            newRepositoryRoot = getRepositoryPath(properties.getOrigin(), repoId);
                            repositoryRoot = newRepositoryRoot;
                        }
                    }
                    if(newRepositoryRoot != null) {
                        assertNewRepositoryRootNotExist(newRepositoryRoot);
                    }
                    properties.setRoot(repositoryRoot);
                } else {
                    repositoryRoot = properties.getRoot();
                }

                // A missing display name falls back to the origin's humanish name, or to null for
                // an empty or unparsable origin.
                if (StringUtils.isEmpty(properties.getDisplayName())) {
                    final String displayName = getDefaultDisplayName(properties.getOrigin());
                    properties.setDisplayName(displayName);
                }

            } catch (URISyntaxException use) {
                throw new InvalidOriginException(properties.getOrigin(), use);
            }

            // The key is checked before any files are written, so an unknown key leaves the disk
            // untouched.
            final Integer sshKeyId = properties.getSshKeyId();
            if (null != sshKeyId) {
                final SshKey sshKey = keyManager.getKey(sshKeyId);
                if (sshKey == null) {
                    throw new UnexistentSshKey(sshKeyId);
                }
            }

            File rootPath = new File(repositoryRoot);
            // Recorded before cloning so that cleanup after a failed clone deletes only a
            // directory this call created.
            boolean rootPathExistsBeforeClone = rootPath.exists();

            try {
                // A hosted repository is initialised bare at the root. Its fetch flag was set to
                // false above, so the clone below is skipped for it.
                if (Boolean.TRUE.equals(properties.isHosted())) {
                    runInitCommand(rootPath);
                }


                if (!ValidationUtil.RootValidationUtil.hasRepository(rootPath)
                        && Boolean.TRUE.equals(properties.getEnableFetches())) {
                    try {
                        // When a tracked folder is set, its row supplies the integration type that
                        // decides the GitLab username rule in runCloneCommand.
                        final GitRepository parentRepository = properties.getTrackedFolderId() != null
                                ? repositoryDao.getById(properties.getTrackedFolderId().intValue())
                                : null;

                        runCloneCommand(repoId, properties
                                .getOrigin(), rootPath, properties.getUsername(), properties.getPassword(),
                                properties.getPat(), parentRepository != null ? parentRepository.getIntegrationType() : null,
                                uriType, progressMonitor, properties.getSshKeyId(),
                                Boolean.TRUE.equals(properties.isDisableSslVerification()));
                    } catch (InvalidRemoteException | TransportException ex) {
                        if (!rootPathExistsBeforeClone) {
                            cleanUpRepo(rootPath, null, uriType);
                        }
                        // A timeout shows up two causes deep as an InterruptedIOException. It is
                        // logged with a hint before the exception is wrapped.
                        if (ex.getCause() != null && ex.getCause().getCause() instanceof InterruptedIOException) {
                            log.error("Timeout error: " + ex.getCause().getMessage()
                                    + ". Increasing Git operations timeout value in General Settings may help");
                        }
                        throw new InvalidRemoteOperationException(properties.getOrigin(), ex);
                    } catch (GitPluginException ex) {
                        // Plugin exceptions pass through unchanged after cleanup; every other
                        // exception is wrapped in UnknownErrorException after cleanup.
                        if (!rootPathExistsBeforeClone) {
                            cleanUpRepo(rootPath, null, uriType);
                        }
                        throw ex;
                    } catch (Exception ex) {
                        if (!rootPathExistsBeforeClone) {
                            cleanUpRepo(rootPath, null, uriType);
                        }
                        throw new UnknownErrorException(ex);
                    }
                }
            } catch (GitPluginException ex) {
                // Rethrown as is, so the exception types chosen in the clone catch blocks reach
                // the caller. Only other failures, such as from the init command, get wrapped
                // here.
                throw ex;
            } catch (Exception ex) {
                throw new UnknownErrorException(ex);
            }

            // Validation of the root runs only after init or clone has had its chance to create
            // the repository.
            ValidationUtil.RootValidationUtil.validateLocalRoot(repositoryRoot);

            // The first update fills defaults, saves the properties and loads the manager, which
            // the binary-file pass below needs.
            SingleGitManager singleGitManager = (SingleGitManager)updateRepository(gitRepository.getID(), properties);

            BinaryFileRemover binaryFileRemover = new BinaryFileRemover(singleGitManager, i18nManager, globalSettingsManager, jiraUtils, progressMonitor);
            binaryFileRemover.removeBinaryFiles();

            // The second update applies the project mapping, link format and SSH key through the
            // visitor with a DummyEventService; the create event is then fired explicitly once.
            updateRepository(singleGitManager.getId(), properties, mappedProjectIds, new DummyEventService());
            getEventServiceFactory().getService().fireEvent(Event.create(singleGitManager.getId()));

            return singleGitManager;
        } catch (Throwable ex) {
            repositoryDao.delete(gitRepository);
            if (ex instanceof GitPluginException) {
                throw (GitPluginException)ex;
            }
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Clone-and-index entry point. It builds non-hosted, non-global properties with the root,
     * display name and fetch flag left unset so setupRepository derives them, then indexes the new
     * repository synchronously or asynchronously.
     */
    public SingleGitManager deployRepository(String origin, String username, String password, String pat,
                                             ProgressMonitor progressMonitor, Integer associateKey,
                                             Integer trackedFolderId, boolean disableSslVerification,
                                             boolean async) throws GitPluginException {

        GitProperties properties = new GitProperties();
        properties.setHosted(false);
        properties.setRepositoryKey(null);
        properties.setEnableFetches(null);
        properties.setOrigin(origin);
        properties.setRoot(null);
        properties.setDisplayName(null);
        properties.setPassword(password);
        properties.setPat(pat);
        properties.setUsername(username);
        properties.setSshKeyId(associateKey);
        properties.setGlobal(false);
        properties.setTrackedFolderId(trackedFolderId);
        properties.setDisableSslVerification(disableSslVerification);

        URIType uriType;

        try {
            // Parsed here as well as in setupRepository because indexRepositories needs the URI
            // type to decide whether cleanup may delete the directory.
            uriType = URIType.parseUri(origin);
        } catch (URISyntaxException use) {
            throw new InvalidOriginException(origin, use);
        }

        SingleGitManager singleGitManager = setupRepository(properties, null, progressMonitor);

        indexRepositories(Collections.singletonList(singleGitManager), uriType, async);

        return singleGitManager;
    }


    /**
     * Guards newly derived roots so setupRepository does not clone or initialise into an existing
     * directory.
     */
    private void assertNewRepositoryRootNotExist(String repositoryRoot) {
        File repoPath = new File(repositoryRoot);
        if (repoPath.exists()) {
            throw new TargetDirectoryExistException(repoPath);
        }
    }

    /**
     * All repositories share one visitor. If any visit throws, every repository in the list is
     * removed, with its files unless the URI type is local, and the original throwable is
     * rethrown. Java's precise rethrow lets the Throwable pass under the declared
     * OperationException.
     */
    void indexRepositories(List<SingleGitManager> repositories, URIType uriType, boolean async) throws OperationException {
        try {
            final IndexVisitor indexVisitor = async ? new AsyncIndexVisitor(getRevisionIndexer()) :
                    new SyncIndexVisitor(getRevisionIndexer());

            for (SingleGitManager repository : repositories) {
                repository.visit(indexVisitor);
            }
        } catch (Throwable ex) {
            for (GitManager repository : repositories) {
                cleanUpRepo(new File(repository.getRoot()), repository, uriType);
            }
            throw ex;
        }
    }

    /**
     * Writes only when verification is disabled: http.sslVerify=false is saved into the repository
     * config, so later fetches of that repository skip verification as well. With verification
     * enabled nothing is written. A failed save is only printed, and the clone continues.
     */
    private static void configureSslVerification(TransportCommand childCommand, boolean disableSslVerification) {
        StoredConfig config = childCommand.getRepository().getConfig();
        if (disableSslVerification) {
            config.setBoolean("http", null, "sslVerify", false);
            try {
                config.save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears references to deleted keys before storing the new key on the row. The method is
     * synchronized on this manager.
     */
    private synchronized void associateKey(GitRepository repository, int sshId) {
        fixSshMappingResynchronization();
        repository.setSshKeyId(sshId);
        repositoryDao.save(repository);
    }

    String getRepositoryPath(String origin, final int repoId) throws URISyntaxException {
        final URIish url = new URIish(origin);
        final String repoName = url.getHumanishName();

        return getRepositoryPathForName(repoName, repoId);
    }

    /**
     * Builds <data dir>/git-plugin/<id>_<name> and rejects any name whose normalized path leaves
     * that folder or resolves to the folder itself. Examples with id 5: a/../../etc normalizes to
     * <data dir>/etc and x/.. normalizes to the base, so both are rejected. A null name yields
     * 5_null.
     */
    private String getRepositoryPathForName(final String repoName, final int repoId) {
        final String repoDirName = Long.toString(repoId) + '_' + repoName;
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(jiraHome.getDataDirectory().getAbsolutePath()).append(File.separator).
                append("git-plugin");
        final Path basePath = new File(pathBuilder.toString()).toPath().normalize();
        pathBuilder.append(File.separator).
                append(repoDirName);
        final String repositoryPath = pathBuilder.toString();
        final Path resolvedPath = new File(repositoryPath).toPath().normalize();
        if (!resolvedPath.startsWith(basePath) || resolvedPath.equals(basePath)) {
            throw new IllegalArgumentException("Invalid repository name: " + repoName);
        }
        return repositoryPath;
    }


    /**
     * With a manager, the whole repository is removed and its files deleted unless the URI type is
     * local. Without one, only the directory is deleted, again unless local. A null URI type
     * counts as non-local. Errors are logged and swallowed, so the caller's own exception is still
     * the one thrown.
     */
    private void cleanUpRepo(File repo, GitManager gitManager, URIType uriType) {
        try {
            if (gitManager != null) {
                removeRepository(gitManager.getId(), uriType != URIType.LOCAL);
            } else if (uriType != URIType.LOCAL) {
                log.warn("Going to delete directory " + repo.getAbsolutePath());
                FileUtils.deleteDirectory(repo);
            }
        } catch (Exception ex) {
            log.error("Could not delete folder" + repo.getAbsolutePath(), ex);
        }
    }

    /**
     * Returns null for an empty or unparsable origin instead of throwing.
     */
    public String getDefaultDisplayName(String origin) {
        if (StringUtils.isNotEmpty(origin)) {
            final URIish url;
            try {
                url = new URIish(origin);
            } catch (URISyntaxException e) {
                return null;
            }
            return url.getHumanishName();
        }

        return null;
    }

    public String getRepoNameById(Integer repoId) {
        return getGitManager(repoId).getDisplayName();
    }

    public List<String> getIndexedRepositories() {
        List<String> repoNames = new ArrayList<String>();
        for (GitManager gitManager : getGitManagerList()) {
            if (!gitManager.isDisabled()) {
                repoNames.add(gitManager.getDisplayName());
            }
        }
        return repoNames;
    }

    /**
     * An empty list gives null. While no date has been taken yet, each manager's date is taken
     * even if it is null. Example: dates [null, D1, D2] with D2 later than D1 pass through null,
     * then D1, then D2.
     */
    public Date getMaxReindexDate() {
        Date maxDate = null;
        for (GitManager gitManager : getGitManagerList()) {
            if (maxDate == null || (gitManager.getLastIndexedDate() != null && gitManager.getLastIndexedDate().after(maxDate))) {
                maxDate = gitManager.getLastIndexedDate();
            }
        }
        return maxDate;
    }

    /**
     * Only enabled repositories count; one non-empty last error message is enough to return true.
     */
    public boolean hasErrors() {
        for (GitManager gitManager : getGitManagerList()) {
            if (!gitManager.isDisabled() && StringUtils.isNotEmpty(gitManager.getLastError().getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan returning the first repository whose display name matches exactly.
     */
    public GitManager getRepositoryByName(String name) {
        for (GitManager repository : getGitManagerList()) {
            if (name.equals(repository.getDisplayName())) {
                return repository;
            }
        }
        return null;
    }

    public GitManager getRepositoryByKey(String key) {
        for (GitManager repository : getGitManagerList()) {
            if (key.equals(repository.getRepositoryKey())) {
                return repository;
            }
        }
        return null;
    }

    public GitManager getRepositoryByOrigin(String origin) {
        // A null origin returns null rather than matching repositories that have no origin.
        if (null == origin) return null;
        for (GitManager repository : getGitManagerList()) {
            if (origin.equals(repository.getOrigin())) {
                return repository;
            }
        }
        return null;
    }

    @Override
    public SingleGitManager getRepositoryByRepository(Repository db) {
        // Compares each single manager's JGit Repository with equals; aggregated managers are not
        // searched.
        if (db == null) {
            return null;
        }
        for (SingleGitManager repository : getSingleGitManagerList()) {
            if (db.equals(repository.getRepository())) {
                return repository;
            }
        }
        return null;
    }

    /**
     * Without a repoId, any repository holding the key makes it non-unique; with one, that
     * repository is excluded. Example: repo 4 has key core, so (core, 4) is unique and (core, 7)
     * is not.
     */
    public boolean isRepositoryKeyUnique(String key, Integer repoId) {
        if (repoId == null) {
            return getRepositoryByKey(key) == null;
        }

        for (GitManager repository : getGitManagerList()) {
            if (key.equals(repository.getRepositoryKey()) && !repoId.equals(repository.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the external API client from the aggregated repository's settings and scans with a
     * fresh progress monitor.
     */
    public Set<ExternalRepository> scan(AggregatedGitManager repository) {
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(repository);
        ExternalApiService trackedFolderService = getExternalServiceFactory().buildApi(props);
        return trackedFolderService.scan(new ScanningProgressMonitor());
    }

    private Set<String> extractUris(Collection<ExternalRepository> repos) {
        Set<String> reposUris = new HashSet<>(repos.size());
        for (ExternalRepository repo : repos) {
            reposUris.add(repo.getUri());
        }
        return reposUris;
    }

    @Override
    public AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties inProps) throws HttpConnectionException, GitPluginException {
        // Creates a tracked folder: it normalises the connection properties, validates them
        // against the external service, persists the aggregated repository and schedules its first
        // reindex.
        IntegrationType type = inProps.getIntegrationType();
        // Checked only when assertions are enabled. Otherwise a null type reaches getDisplayName,
        // which falls back to the origin.
        assert (type != null);

        String origin = inProps.getOrigin();
        if (StringUtils.isNotEmpty(inProps.getPat())) { // ignore password
            inProps.setPassword(null);
        }
        final ExternalApiService externalService = getExternalServiceFactory().buildApi(inProps);

        GProperties props = inProps.toGProperties();
        // The folder itself is neither fetched nor hosted and gets no root directory.
        props.setEnableFetches(Boolean.FALSE);
        props.setHosted(Boolean.FALSE);
        props.setRoot(null);
        props.setDisplayName(getDisplayName(type, origin, props.getUsername()));

        // The service may adjust the properties before validate runs. Both happen before
        // createRepository, so a validation failure leaves no database row.
        externalService.customizeParams(props);
        externalService.validate();
        GProperties.Util.fillDefaults(props); // else "disabled" stays unset, which counts as disabled, and nothing syncs

        // createRepository fires the create event and loads the manager from the registry by the
        // new id.
        AggregatedGitManager aggregatedManager = createRepository(props);

        try {
            // The task covers just this folder and takes the async flag from isTrackedFolderAsync,
            // the same value used when scheduling it.
            BigReindexTask bigReindexTask =
                    new BigReindexTask(Collections.<GitManager>singletonList(aggregatedManager), isTrackedFolderAsync(), this, getExternalServiceFactory(),
                            getRevisionIndexer(), analysersHistoryCache, null, i18nManager, lockManager, clusterManager.isClustered());

            asyncProcessor.addTask(bigReindexTask, isTrackedFolderAsync());
        } catch (Throwable ex) {
            // If building or scheduling the task fails, the new folder is removed without deleting
            // files and the throwable is rethrown to the caller.
            log.error("Can't create tracked folder", ex);
            removeRepository(aggregatedManager.getId(), false);
            throw ex;
        }

        return aggregatedManager;
    }

    @Override
    public boolean isTrackedFolderAsync() {
        return isTrackedFoldersAsync;
    }

    /**
     * Example: GITHUB with account dev gives "dev's GitHub". GITLAB with an empty account gives a
     * fixed gitlab.com wildcard label. Any other type, or a null type, gives the origin.
     */
    private String getDisplayName(IntegrationType type, String origin, String account) {
        if (null == type) return origin;

        switch (type) {
            case GITHUB:
                return String.format("%s's GitHub", account);
            case GITLAB:
                return org.apache.commons.lang3.StringUtils.isEmpty(account)
                        ? "https://gitlab.com/*"
                        : String.format("%s's GitLab", account);
            default:
                return origin;
        }
    }



    @VisibleForTesting
    final public AsyncProcessor getAsyncProcessor() {
        return asyncProcessor;
    }
}

/*
 * Deletes Git repositories and the data tied to them when run over a manager tree. A single or sub
 * manager loses its configuration rows, cache entries, optional working files, entity and revision
 * index entries. An aggregated manager first removes each of its repositories that way, then its
 * PATs and its own configuration, and then queues a CleanSubReposTask. Each removeRepository call
 * ends by firing a cluster delete event for that id, and files on disk are touched only when
 * includeFiles is set.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.dao.RepositoryWatcherDao;
import com.galdatix.jira.git.ao.dao.UserPatDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.async.CleanSubReposTask;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerRegistry;
import com.galdatix.jira.git.gitmanager.IndexedRevisionsCacheManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveVisitor implements Visitor {

    private final GitManagerRegistry registry;
    private final ProjectMappingManager projectMappingManager;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final RevisionIndexer revisionIndexer;
    private final EventService eventService;
    private final GitRepositoryDao dao;
    private final ViewLinkFormatDao viewLinkFormatDao;
    private final CodeReviewDao reviewCommentsDao;
    private final RepositoryWatcherDao repositoryWatcherDao;
    private final IssueGitDetailsCache issueGitDetailsCache;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserPatDao userPatDao;
    private final AsyncProcessor asyncProcessor;
    /**
     * When true, the directory at the manager's root is deleted from disk, and the cleanup task is
     * also built with it.
     */
    private final boolean includeFiles;

    private static final Logger log = LoggerFactory.getLogger(RemoveVisitor.class);

    public RemoveVisitor(GitManagerRegistry registry, ProjectMappingManager projectMappingManager,
                         IndexedRevisionsCacheManager indexedRevisionsCacheManager, RevisionIndexer revisionIndexer,
                         EventService eventService, GitRepositoryDao dao, ViewLinkFormatDao viewLinkFormatDao,
                         CodeReviewDao reviewCommentsDao, RepositoryWatcherDao repositoryWatcherDao,
                         IssueGitDetailsCache issueGitDetailsCache, MultipleGitRepositoryManager multipleGitRepositoryManager,
                         UserPatDao userPatDao, AsyncProcessor asyncProcessor, boolean includeFiles) {
        this.registry = registry;
        this.projectMappingManager = projectMappingManager;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.revisionIndexer = revisionIndexer;
        this.eventService = eventService;
        this.dao = dao;
        this.viewLinkFormatDao = viewLinkFormatDao;
        this.reviewCommentsDao = reviewCommentsDao;
        this.repositoryWatcherDao = repositoryWatcherDao;
        this.issueGitDetailsCache = issueGitDetailsCache;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userPatDao = userPatDao;
        this.asyncProcessor = asyncProcessor;
        this.includeFiles = includeFiles;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        // Configuration goes before the revision index entries. removeRevisionIndex runs only for
        // single and sub managers, never for an aggregated manager itself.
        removeRepository(gitManager);
        removeRevisionIndex(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        // Children are removed first, each through its own dispatch. With three repositories, the
        // aggregate triggers three full removals before its own rows are touched.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.visit(this);
        }
        userPatDao.removeByRepoId(gitManager.getId());
        removeRepository(gitManager);
        // The cleanup goes through the AsyncProcessor, so it may still be running after this
        // method returns.
        CleanSubReposTask cleanupTask = new CleanSubReposTask(gitManager, includeFiles, multipleGitRepositoryManager);
        asyncProcessor.addTask(cleanupTask, true);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        // SubGitManager is a subtype of SingleGitManager, so the cast routes it through the same
        // full removal, including the revision index.
        visit((SingleGitManager)gitManager);
    }


    /**
     * Rows and caches keyed by the repository id are cleared first, then the registry and revision
     * cache entries are dropped and the files are deleted. The GitRepository entity goes next, and
     * the delete event is fired last, once the entity is gone.
     */
    private void removeRepository(GitManager gitManager) {
        log.debug("Remove configuration entries");

        reviewCommentsDao.deleteCommentsByRepoId(gitManager.getId());
        projectMappingManager.removeMappingForRepository(gitManager.getId());
        issueGitDetailsCache.invalidateCache(gitManager.getId());

        registry.resetGitManager(gitManager.getId());
        indexedRevisionsCacheManager.remove(gitManager.getId());
        repositoryWatcherDao.deleteByRepositoryId(gitManager.getId());
        viewLinkFormatDao.delete(gitManager.getId());

        removeFiles(gitManager);
        GitRepository entity = gitManager.getEntity();
        dao.delete(entity);

        eventService.fireEvent(Event.delete(gitManager.getId()));
    }

    private void removeRevisionIndex(SingleGitManager manager) {
        log.debug("Attempt to remove indexes && configuration entries for repoid = {}", manager.getId());

        // With no indexer, index entries are left alone and only configuration is removed.
        if (revisionIndexer != null) {
            revisionIndexer.removeEntries(manager.getId());
        }
    }

    private void removeFiles(GitManager manager) {
        try {
            String path = manager.getRoot();
            log.debug("Remove files");
            // Both conditions must hold: includeFiles is true and the root has non-whitespace
            // text. A blank root skips deletion even when files are included.
            if (includeFiles && StringUtils.isNotBlank(path)) {
                log.warn("Going to delete directory " + path);
                FileUtils.deleteDirectory(new File(path));
            }
        } catch (IOException ex) {
            log.error("Could not remove repository files for repoId = " + manager.getId(), ex);
        }
    }
}
